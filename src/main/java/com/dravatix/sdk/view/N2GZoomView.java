package com.dravatix.sdk.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Zoomable holder of a page's controls. A control that ran out of memory decoding its images at
 * full size tells it so; the page then goes back to its unzoomed scale.
 */
public class N2GZoomView extends FrameLayout {

	public N2GZoomView(Context context) {
		super(context);
	}

	/**
	 * view is not read, so any call resets the scale to 1. A repeated call posts another reset
	 * that changes nothing.
	 */
	public void notiScaleDown(View view) {
		// Controls may call this from their loading thread, so the scale changes on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				setScaleX(1f);
				setScaleY(1f);
			}
		});
	}
}
