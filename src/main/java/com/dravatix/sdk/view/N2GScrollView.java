/*
 * A vertical scroll view that shares single-finger drags with its parent. onTouchEvent records
 * where each drag started. On later moves it compares how far the finger travelled with how far
 * the content actually scrolled. Clearly sideways drags, and vertical drags made while scrolling
 * is pinned at an edge, go to N2GUtils.passingTouchEventToParent. The interceptMotion flag decides
 * whether onInterceptTouchEvent may take events from children:
 * requestDisallowInterceptTouchEvent(true) clears it and requestAllowInterceptTouchEvent sets it.
 * onOverScrolled supplies the edge state that the move check reads.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.dravatix.sdk.N2GUtils;

public class N2GScrollView extends ScrollView implements IN2GView {
	private boolean isHidden;
	private String index;

	private int distanceX, distanceY;
	private int firstRawX, firstRawY;
	private int firstScrollX, firstScrollY;
	private boolean isOverScrollY;
	/**
	 * Set true on UP or CANCEL, so a MOVE that arrives without a fresh DOWN starts a new baseline
	 * instead of measuring against an old one.
	 */
	private boolean isFirstMotion;

	private GestureDetector mGestureDetector;

	public N2GScrollView(Context context) {
		super(context);
		try {
			setOverScrollMode(OVER_SCROLL_NEVER);
		} catch (Exception e) {

		} catch (Error e) {

		}
		setVerticalScrollBarEnabled(false);
		setFillViewport(true);
		mGestureDetector = N2GUtils.makeGestureDetector(this);
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		// Only hiding changes visibility; setHidden(false) records the flag but leaves the view as
		// it is.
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

	private boolean interceptMotion;//down,move,up是否拦截

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Super is still called so ScrollView keeps tracking the drag. Events are taken from
		// children only when ScrollView wants them and interceptMotion is also set.
		boolean flag = super.onInterceptTouchEvent(ev);
		return interceptMotion && flag;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		if (disallowIntercept) {
			interceptMotion = false;
		}
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
		interceptMotion = true;
	}

	@Override
	public void passingTouchEventToParent(ViewParent viewParent) {
		N2GUtils.passingTouchEventToParent(viewParent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		// With two or more pointers the event goes to the parent and false is returned, so this
		// view neither scrolls nor feeds its gesture detector. With one pointer the parent is
		// first told not to intercept, which keeps the drag here until the checks below hand it
		// back.
		if (event.getPointerCount() > 1) {
			// 如果是多点操作则所有的touch事件均交由父容器控制
			passingTouchEventToParent(this.getParent());
		} else {
			((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);

			final int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				registFirstMotionEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isFirstMotion = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (isFirstMotion) {
					registFirstMotionEvent(event);
				} else {
					int absDiffRawX = Math.abs((int) event.getRawX() - firstRawX);
					int absDiffRawY = Math.abs((int) event.getRawY() - firstRawY);

					int secondScrollX = getScrollX();
					int secondScrollY = getScrollY();
					int absDiffScrollX = Math.abs(secondScrollX - firstScrollX);
					int absDiffScrollY = Math.abs(secondScrollY - firstScrollY);

					distanceX = absDiffScrollX;
					distanceY = absDiffScrollY;

					// Sideways hand-off happens when the content scrolled under 50 px and
					// horizontal finger travel beats vertical by more than 50. For example, 120 px
					// across and 20 px down gives 120 > 70, so the parent gets the drag.
					if (distanceX < 50 && absDiffRawX > absDiffRawY + 50) {
						passingTouchEventToParent(getParent());
						return false;
					}
					// Vertical hand-off also needs isOverScrollY, so a vertical drag leaves this
					// view only once scrolling is clamped at the top or bottom. For example, 100
					// px up and 10 px across at the bottom edge passes, since 100 > 60.
					if (distanceY < 50 && absDiffRawY > absDiffRawX + 50 && isOverScrollY) {
						passingTouchEventToParent(getParent());
						return false;
					}
				}
				break;
			}
			// 交由gestureDetector以及scroll自己处理
			mGestureDetector.onTouchEvent(event);
			flag = super.onTouchEvent(event);
		}
		return flag;
	}

	/**
	 * Baseline for one drag: the finger position in screen coordinates and the current scroll
	 * offset, with edge state and distances reset.
	 */
	private void registFirstMotionEvent(MotionEvent ev) {
		isFirstMotion = false;
		isOverScrollY = false;

		distanceX = 0;
		distanceY = 0;

		firstRawX = (int) ev.getRawX();
		firstRawY = (int) ev.getRawY();
		firstScrollX = getScrollX();
		firstScrollY = getScrollY();
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// Keeps only the latest clamp state; each new baseline clears it again.
		isOverScrollY = clampedY;
	}
}
