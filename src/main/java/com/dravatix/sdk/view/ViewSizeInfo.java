package com.dravatix.sdk.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Where a control sits on its page and how large it is, in pixels; kept as the control's tag.
 */
public class ViewSizeInfo {
	public int left;
	public int top;
	public int width;
	public int height;

	public ViewSizeInfo(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Gives the view this size. A view without layout params is also placed at left, top; one that
	 * has them keeps its margins, which a scroll layout changes to pan it.
	 */
	public void applyLayoutParams(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// The margins only place the view when its parent is a RelativeLayout.
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(width, height);
			newParams.leftMargin = left;
			newParams.topMargin = top;
			view.setLayoutParams(newParams);
		} else if (params.width != width || params.height != height) {
			// setLayoutParams runs only on a size change, so margins a scroll layout set stay, and
			// an unchanged size requests no new layout.
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}
}
