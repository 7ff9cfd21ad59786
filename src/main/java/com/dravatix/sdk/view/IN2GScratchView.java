package com.dravatix.sdk.view;

/**
 * Scratch card control.
 */
public interface IN2GScratchView extends IN2GView {
	/**
	 * The action as the page names it, passed as text.
	 */
	public void setAction(String action);
}
