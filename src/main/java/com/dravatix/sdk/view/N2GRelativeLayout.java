/*
 * A RelativeLayout that takes its measured size straight from its layout params when its parent is
 * a RelativeLayout. When it sits in an N2GScrollRelativeLayout with no tag of its own, it first
 * builds its size from the ViewSizeInfo tags of its children. It intercepts child touches only
 * after requestAllowInterceptTouchEvent, and a child's disallow request turns that off again.
 * Multi-pointer and move events are handed to the parent through N2GUtils and are not consumed.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.dravatix.sdk.N2GUtils;

public class N2GRelativeLayout extends RelativeLayout implements IN2GView {

	private String index;
	private boolean isHidden;
	/**
	 * Gate for onInterceptTouchEvent. It is set only by requestAllowInterceptTouchEvent and
	 * cleared when a child asks for no interception.
	 */
	private boolean interceptMotion;
	private GestureDetector mDetector;
	private String restartValue;

	public N2GRelativeLayout(Context context) {
		super(context);
		mDetector = N2GUtils.makeGestureDetector(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewParent parent = getParent();
		if (parent != null) {
			if (parent instanceof N2GScrollRelativeLayout) {
				int count = getChildCount();
				// Every child tag must be null or a ViewSizeInfo. The size grows from origin (0,0)
				// to the farthest right and bottom edges. For example, children at left 10, width
				// 100 and at top 80, height 40 give width 110 and height 120.
				if (getTag() == null && count > 0) {
					ViewSizeInfo newInfo = new ViewSizeInfo(0, 0, 0, 0);
					for (int i = 0; i < count; i++) {
						View child = getChildAt(i);
						ViewSizeInfo info = (ViewSizeInfo) child.getTag();
						if (info != null) {
							int r = info.left + info.width;
							if (newInfo.width < r)
								newInfo.width = r;
							int b = info.top + info.height;
							if (newInfo.height < b)
								newInfo.height = b;
						}
					}
					newInfo.applyLayoutParams(this);
				}
			}
			// N2GScrollRelativeLayout is a RelativeLayout too, so this also runs after the branch
			// above. The params are used as-is, so they must hold exact pixel sizes.
			if (parent instanceof RelativeLayout) {
				ViewGroup.LayoutParams params = getLayoutParams();
				if (params != null) {
					setMeasuredDimension(params.width, params.height);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		// Interception happens only when both the base class and the flag agree.
		return interceptMotion && result;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		// Passing false does not turn interception back on; only requestAllowInterceptTouchEvent
		// does.
		if (disallowIntercept) {
			interceptMotion = false;
		}
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
		interceptMotion = true;
		N2GUtils.passingTouchEventToParent(getParent());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// With more than one pointer, the gesture detector never sees the event, and it is left
		// unconsumed for the parent.
		if (event.getPointerCount() > 1) {
			passingTouchEventToParent(getParent());
			return false;
		}else {
			// The detector gets every single-pointer event, moves included, before moves are
			// passed up.
			mDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				passingTouchEventToParent(getParent());
				return false;
			} else {
				return super.onTouchEvent(event);
			}
		} 

	}

	@Override
	public void passingTouchEventToParent(ViewParent parent) {
		N2GUtils.passingTouchEventToParent(parent);
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		// Passing false only records the flag; it does not make the view visible again.
		if (isHidden) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public void startOperation() {

	}

	@Override
	public void stopOperation() {

	}
	
	public void setRestartValue(String value){
		// The value is only stored here and read back through getRestartValue.
		this.restartValue = value;
	}

	public String getRestartValue(){
		return restartValue;
	}
}
