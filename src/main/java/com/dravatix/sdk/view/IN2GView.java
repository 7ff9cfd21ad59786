package com.dravatix.sdk.view;

import android.view.ViewParent;

/**
 * What every control of an interactive page offers: hiding, its index on the page, starting and
 * stopping when the page is shown or left, and the hand-off of a touch gesture to its containers.
 */
public interface IN2GView {
	public boolean isHidden();

	public void setHidden(boolean isHidden);

	/**
	 * The control's index on the page, kept as text.
	 */
	public String getIndex();

	public void setIndex(String index);

	public void startOperation();

	public void stopOperation();

	/**
	 * A child hands the rest of its gesture to this container: it may intercept touches again.
	 */
	public void requestAllowInterceptTouchEvent();

	/**
	 * A control hands its gesture on through this, as N2GUtils.passingTouchEventToParent does.
	 */
	public void passingTouchEventToParent(ViewParent parent);
}
