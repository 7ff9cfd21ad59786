package com.dravatix.sdk.view;

/**
 * A control whose background is picked by state from picture files of the page.
 */
public interface IN2GSeletor extends IN2GView {
	/**
	 * File names of the page's pictures for the default, down and selected states.
	 */
	public void setSelector(String defaultPic, String downPic, String selectedPic);
}
