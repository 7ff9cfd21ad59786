package com.dravatix.sdk.view;

/**
 * Playback controls that the activity shows for a video control.
 */
public interface IN2GVideoController {
	/**
	 * Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
	 */
	public void setVisibility(int visibility);
}
