/*
 * Declares two no-argument callbacks, onTab and onDoubleTab.
 */
package com.dravatix.sdk.view;

public interface OnTabListener {
	public void onTab();
	public void onDoubleTab();
}
