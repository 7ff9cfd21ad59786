package com.dravatix.sdk.view;

/**
 * Container whose content slides open in a direction when the page is shown.
 */
public interface IN2GAutoSpreadView extends IN2GView {
	public void setDuration(int duration);

	public void setOffset(int offset);

	/**
	 * The direction as the page writes it.
	 */
	public void setDirection(String direction);

	public void setFadeIn(boolean isFadeIn);

	public void setBgVisible(boolean isBgVisible);

	/**
	 * The color as the page writes it, as text.
	 */
	public void setBgColor(String bgColor);
}
