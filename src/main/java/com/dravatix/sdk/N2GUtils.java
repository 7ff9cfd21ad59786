package com.dravatix.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.dravatix.sdk.view.IN2GView;
import com.dravatix.sdk.view.N2GZoomView;
import com.dravatix.sdk.view.OnTabListener;

/**
 * Helpers shared by the controls of com.dravatix.sdk.view.
 */
public class N2GUtils {

	/**
	 * Taps on the view reach its OnTabListener: the view itself when it is one, else its Context
	 * (e.g. the reader activity) when that is one.
	 */
	public static GestureDetector makeGestureDetector(final View view) {
		return new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The listener is looked up on each tap, not kept, and the view itself wins over
				// its Context.
				OnTabListener listener = findOnTabListener(view);
				if (listener != null) {
					listener.onTab();
					return true;
				}
				// Returning false leaves the tap unconsumed by this detector.
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				OnTabListener listener = findOnTabListener(view);
				if (listener != null) {
					listener.onDoubleTab();
					return true;
				}
				return false;
			}
		});
	}

	private static OnTabListener findOnTabListener(View view) {
		if (view instanceof OnTabListener) {
			return (OnTabListener) view;
		}
		if (view.getContext() instanceof OnTabListener) {
			return (OnTabListener) view.getContext();
		}
		return null;
	}

	/**
	 * Hands the rest of a gesture to the containers above: they may intercept touches again, and
	 * the nearest IN2GView among them is told so through requestAllowInterceptTouchEvent.
	 */
	public static void passingTouchEventToParent(ViewParent parent) {
		if (parent == null) {
			return;
		}
		// Clears the disallow flag a control set on its ancestors when its touch began, so that
		// they (up to the reader's pager) see the following events in onInterceptTouchEvent.
		parent.requestDisallowInterceptTouchEvent(false);
		// The loop stops at the nearest IN2GView, so IN2GViews higher up are not told.
		for (ViewParent p = parent; p != null; p = p.getParent()) {
			if (p instanceof IN2GView) {
				((IN2GView) p).requestAllowInterceptTouchEvent();
				return;
			}
		}
	}

	/**
	 * Decodes a picture of the page from basePath + "/resources/" + fileName, where the controls
	 * keep their files; null when it cannot be read.
	 */
	public static Bitmap getBitmap(String basePath, String fileName) {
		// Decodes the picture at full size; a missing or unreadable file yields null.
		return BitmapFactory.decodeFile(basePath + "/resources/" + fileName);
	}

	/**
	 * The search starts at parent itself and returns the nearest N2GZoomView above, or null.
	 */
	public static N2GZoomView findN2GZoomView(ViewParent parent) {
		for (ViewParent p = parent; p != null; p = p.getParent()) {
			if (p instanceof N2GZoomView) {
				return (N2GZoomView) p;
			}
		}
		return null;
	}
}
