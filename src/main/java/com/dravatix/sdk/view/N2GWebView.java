package com.dravatix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dravatix.sdk.N2GUtils;

/**
 * WebView that shows a page of the reader. When passHorizontalTouchEvent is set, a single-finger
 * drag that is mostly sideways goes to the parent (the reader's page pager), as the other controls
 * hand their drags on; otherwise the page handles its touches as a WebView does.
 */
public class N2GWebView extends WebView {
	/** Set from the app's resource pass_webview_horizontal_touch at start. */
	public static boolean passHorizontalTouchEvent = false;

	private final int touchSlop;
	/**
	 * These are raw screen coordinates, so a drag is measured the same way even if the view itself
	 * moves during it.
	 */
	private int rawX, rawY;

	public N2GWebView(Context context) {
		this(context, null);
	}

	public N2GWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a second finger down the check is skipped, so pinch zoom stays with the WebView.
		if (passHorizontalTouchEvent && event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				rawX = (int) event.getRawX();
				rawY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int absX = Math.abs((int) event.getRawX() - rawX);
				int absY = Math.abs((int) event.getRawY() - rawY);
				// Measured from the DOWN point, e.g. 40 px sideways against 10 px down.
				if (absX > touchSlop && absX > absY) {
					N2GUtils.passingTouchEventToParent(getParent());
					// Returning false without calling super keeps this MOVE from scrolling the
					// WebView.
					return false;
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
