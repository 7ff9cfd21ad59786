/*
 * A viewport that pans its first child by moving that child's left and top margins as the finger
 * drags. It clamps the margins so the child's edges never come inside the viewport. When a move
 * cannot pan, it passes the touch to the parent and leaves the event unconsumed. That happens when
 * the content fits, or when at the start of a gesture the content is already at an edge and the
 * drag goes along that axis. The viewport size is copied from the layout params in
 * setLayoutParams. The last raw pointer position is shared by the intercept and touch handlers.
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

public class N2GScrollRelativeLayout extends RelativeLayout implements IN2GView {

	private String index;
	private boolean isHidden;
	private boolean interceptMotion;
	/**
	 * Viewport size taken from whatever the layout params hold; both stay 0 until setLayoutParams
	 * is called.
	 */
	int mWidth;
	int mHeight;
	/**
	 * Last raw screen position. onInterceptTouchEvent records it for each event it sees, so the
	 * first move handled here is measured from where the gesture started, even if a child took the
	 * DOWN.
	 */
	int rawX;
	int rawY;
	private GestureDetector mGestureDetector;
	/**
	 * True until a move has actually panned; reset on DOWN, UP and CANCEL. moveTo uses it to
	 * decide whether pushing against an edge hands the gesture off.
	 */
	private boolean isFirstMotion = true;

	public N2GScrollRelativeLayout(Context context) {
		super(context);
		setClickable(true);
		mGestureDetector = N2GUtils.makeGestureDetector(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewParent parent = getParent();
		if (parent != null) {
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
		rawX = (int) ev.getRawX();
		rawY = (int) ev.getRawY();
		return interceptMotion && result;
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
		N2GUtils.passingTouchEventToParent(getParent());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isFirstMotion = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int newRawX = (int) event.getRawX();
			int newRawY = (int) event.getRawY();
			int dx = newRawX - rawX; 
			int dy = newRawY - rawY;
			rawX = newRawX;
			rawY = newRawY;
			// Moves of exactly 3 px on both axes (such as dx -3, dy 3) pan nothing, but the stored
			// position has already moved on.
			if (Math.abs(dx) == 3 && Math.abs(dy) == 3) {
				break;
			}
			boolean isUsefulMotion = moveTo(dx, dy);
			if (!isUsefulMotion) {
				passingTouchEventToParent(getParent());
				// The gesture detector is skipped for a handed-off move.
				return false;
			}
			isFirstMotion = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isFirstMotion = true;
			break;
		}
		
		mGestureDetector.onTouchEvent(event);
		// Every other event is consumed.
		return true;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// params must not be null.
		mWidth = params.width;
		mHeight = params.height;
	}

	private boolean moveTo(int dx, int dy) {
		// Without a child there is nothing to pan, so the touch goes to the parent.
		if(getChildCount() < 1){
			return false;
		}
		boolean isUseful = true;
		View child = getChildAt(0);// the first child is the scrolled content
		// If the first child is not an IN2GView with RelativeLayout params, nothing moves but the
		// result stays true.
		if (child instanceof IN2GView) {
			ViewGroup.LayoutParams ownParams = child.getLayoutParams();
			if (ownParams != null && ownParams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) ownParams;
				int l = newParams.leftMargin;
				int t = newParams.topMargin;
				int w = newParams.width;
				int h = newParams.height;

				// Content that fits on both axes cannot pan.
				if (w <= mWidth && h <= mHeight) {
					isUseful = false;
				} else {

					// The left margin is kept within [mWidth - w, 0]. With mWidth 300, w 500 and l
					// -150: dx +200 gives 50, clamped to 0, and dx -400 gives -550, clamped to
					// -200.
					int left = l + dx;

					if (w > mWidth) {
						if (dx != 0) {
							if (left > 0) {
								// At the start of a gesture, if the content is already within 5 px
								// of its left edge and the drag is mostly horizontal, pulling it
								// further is treated as not useful.
								if (isFirstMotion && l >= -5 && Math.abs(dx) > Math.abs(dy)) {
									isUseful = false;
								}
								left = 0;
							}

							int right = left + w;
							if (right < mWidth) {
								if (isFirstMotion && l + w >= mWidth - 5 && Math.abs(dx) > Math.abs(dy)) {
									isUseful = false;
								}
								left = mWidth - w;
							}

						}
						l = left;
					} else {
						// Content narrower than the viewport cannot pan sideways, so a mostly
						// horizontal drag is handed off.
						if (Math.abs(dx) > Math.abs(dy)) {
							isUseful = false;
						}
					}

					// The vertical axis follows the same rules with dy, keeping the top margin
					// within [mHeight - h, 0].
					int top = t + dy;
					if (h > mHeight) {

						if (dy != 0) {

							if (top > 0) {
								if (isFirstMotion && t >= -5 && Math.abs(dx) < Math.abs(dy)) {
									isUseful = false;
								}
								top = 0;
							}
							int bottom = top + h;
							if (bottom < mHeight) {
								if (isFirstMotion && t + h >= mHeight - 5 && Math.abs(dx) < Math.abs(dy)) {
									isUseful = false;
								}
								top = mHeight - h;
							}

						}
						t = top;
					} else {
						if (Math.abs(dy) > Math.abs(dx)) {
							isUseful = false;
						}
					}
					// One axis that is not useful cancels the whole move, and neither margin is
					// written.
					if (isUseful) {
						newParams.leftMargin = l;
						newParams.topMargin = t;
						child.setLayoutParams(newParams);
					}
				}
			}
		}

		return isUseful;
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
		// Passing false does not make the view visible again.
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

}
