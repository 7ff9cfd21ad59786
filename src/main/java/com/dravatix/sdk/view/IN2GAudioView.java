package com.dravatix.sdk.view;

/**
 * A control that works with the audio player placed beside it in the same container.
 */
public interface IN2GAudioView extends IN2GView {
	/**
	 * The player this control drives, found in the same container.
	 */
	public N2GAudioPlayerView getAudioPlayerView();

	/** Stops the other audio controls beside this one. */
	public void anotherAudioViewStopOperation();
}
