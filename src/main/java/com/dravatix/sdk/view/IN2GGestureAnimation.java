package com.dravatix.sdk.view;

/**
 * Frames stepped through by dragging; the frames are numbered files as for IN2GAdapterView.
 */
public interface IN2GGestureAnimation extends IN2GAdapterView {
	public void setVerticalDirection(boolean isVerticalDirection);

	public boolean isVerticalDirection();

	public void setRotation(boolean isRotated);

	public boolean isRotated();

	/**
	 * The frame shown before any drag, counted as in IN2GAdapterView.
	 */
	public void setStartFrame(int index);

	public int getStartFrame();

	public void clearImageCache();
}
