package com.dravatix.sdk.view;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Sideways scroller of a page; a video control scrolls it back to its start (N2GSurfaceView.initScroll).
 */
public class N2GHorizontalScrollView extends HorizontalScrollView {

	/**
	 * This is the only constructor, so the view must be built in code; layout inflation needs one
	 * that takes an AttributeSet.
	 */
	public N2GHorizontalScrollView(Context context) {
		super(context);
	}
}
