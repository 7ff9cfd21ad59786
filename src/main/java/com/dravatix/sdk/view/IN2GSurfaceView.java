package com.dravatix.sdk.view;

/**
 * Video control: its settings from the page and the folder its files are under.
 */
public interface IN2GSurfaceView extends IN2GView {
	/**
	 * The folder holding the video's files.
	 */
	public String getPath();

	public void setFullScreen(boolean isFullScreen);

	public boolean isFullScreen();

	public void setController(boolean hasController);

	public boolean hasController();

	public void setAutoPlay(boolean isAutoPlay);

	public boolean isAutoPlay();

	/**
	 * How many times playback repeats, as the page sets it.
	 */
	public void setRepeatCount(int repeatCount);

	public int getRepeatCount();

	public void setFillAfter(boolean isFillAfter);

	public boolean isFillAfter();

	/**
	 * The video file, taken relative to getPath().
	 */
	public void setSource(String source);

	public String getSource();
}
