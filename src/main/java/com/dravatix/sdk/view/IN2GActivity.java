package com.dravatix.sdk.view;

import android.content.Context;

/**
 * An activity that hosts video controls and gives each one its playback controller.
 */
public interface IN2GActivity {
	/**
	 * Called with the video control that needs playback controls.
	 */
	public IN2GVideoController getVideoController(Context context, N2GSurfaceView surfaceView);
}
