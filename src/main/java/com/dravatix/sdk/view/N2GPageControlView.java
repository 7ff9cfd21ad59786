package com.dravatix.sdk.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Page indicator of a paged control: its children are the marks, one per page, and the mark of the
 * page shown is selected. target is the index of the control it follows.
 */
public class N2GPageControlView extends LinearLayout {
	private String target;

	public N2GPageControlView(Context context, String target) {
		super(context);
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	/**
	 * Only the mark at page ends up selected. A page outside 0..childCount-1 leaves every mark
	 * cleared.
	 */
	public void select(int page) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == page);
		}
	}
}
