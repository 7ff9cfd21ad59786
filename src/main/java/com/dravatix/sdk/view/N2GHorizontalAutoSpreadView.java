/*
 * Holds horizontally scrolling content that slides in from one side, optionally fading in, when
 * startOperation runs, and shares drags with its parent views. onTouchEvent stops the parent from
 * intercepting, then hands a gesture to the parent when it is mainly vertical, or mainly
 * horizontal while the content is pinned at a scroll edge, as long as the content has scrolled
 * less than 50 pixels. The superclass only scrolls once the slide-in animation has ended. The
 * duration, offset, direction, fade-in and background setters feed startOperation, and direction
 * must be set before it or before onAnimationEnd runs.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

import com.dravatix.sdk.N2GUtils;

public class N2GHorizontalAutoSpreadView extends HorizontalScrollView implements IN2GAutoSpreadView {

	private String index;
	private boolean isHidden;
	private int duration;
	private int offset;
	private String direction;
	private boolean fadeIn;
	private boolean bgVisible;
	private String bgColor;
	private String restartValue;
	/**
	 * Scroll position when the current gesture began.
	 */
	private int firstScrollX;
	private int firstScrollY;
	/**
	 * True after up or cancel, so a move that arrives without a down re-anchors the gesture.
	 */
	private boolean isFirstMotion;
	private int firstRawX;
	private int firstRawY;
	private GestureDetector mGestureDetector;
	/**
	 * False until the slide-in ends; until then super.onTouchEvent is skipped and the content does
	 * not scroll by touch.
	 */
	private boolean isAnimationEnded;
	private int distanceX;
	private int distanceY;
	/**
	 * Copied from clampedX on each overscroll, so it is true while horizontal scrolling is held at
	 * an edge.
	 */
	private boolean isOverScrollX;
	/**
	 * Starts false, so this view does not intercept children's touches until
	 * requestAllowInterceptTouchEvent is called.
	 */
	private boolean interceptMotion;

	public N2GHorizontalAutoSpreadView(Context context) {
		super(context);

		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);																// fillviewport 항상 true

		try {
			setOverScrollMode(OVER_SCROLL_NEVER);											// scroll 최대, 최소 표시부분 제거
		} catch (Exception | Error e) {}													// Exception 뿐 아니라 Error도 무시한다.

		mGestureDetector = N2GUtils.makeGestureDetector(this);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			// A fixed size in the layout params replaces the measured size; MATCH_PARENT and
			// WRAP_CONTENT are negative and keep it.
			setMeasuredDimension(params.width < 0 ? getMeasuredWidth() : params.width, params.height < 0 ? getMeasuredHeight() : params.height);
		}
	}
	
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Intercepts only when the scroll view would and intercepting has been allowed.
			return super.onInterceptTouchEvent(ev) && interceptMotion;
		}
		
		@Override
		public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			super.requestDisallowInterceptTouchEvent(disallowIntercept);
			
			// A child asking for no interception also turns off this view's own intercepting until
			// it is allowed again.
			if ( disallowIntercept ) {
				interceptMotion = false;
			}
		}
		
		@Override
		public void requestAllowInterceptTouchEvent() {
			interceptMotion = true;
		}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// Multi-finger gestures go to the parent and this view returns false.
		if(ev.getPointerCount()>1){
			passingTouchEventToParent(getParent());
			
		} else{
			ViewGroup parent = (ViewGroup)getParent();
			parent.requestDisallowInterceptTouchEvent(true);	

			int action = ev.getActionMasked();
			switch (action) {	
			case MotionEvent.ACTION_DOWN:
				// Each down stores the start position and scroll and resets the edge and distance
				// state.
				registFirstMotionEvent(ev);
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (isFirstMotion) {
					registFirstMotionEvent(ev);
					break;
				}
				// Finger movement since the start, in raw screen pixels on each axis.
				int absX = Math.abs((int) ev.getRawX() - firstRawX);
				int absY = Math.abs((int) ev.getRawY() - firstRawY);

				int scrollX = getScrollX();
				int scrollY = getScrollY();
				
				int scrollAbsX = Math.abs(scrollX - firstScrollX);
				int scrollAbsY = Math.abs(scrollY - firstScrollY);

				// 처음이동시작을 좌우 이동으로 판단할 조건은 x축과 y축의 처음부터 현재까지
				// 움직인 이동들 중에
				// x축 이동하여 overScroll된 거리가 50을 초과하기 전까지는
				// x축 이동된 거리가 y축 이동된 거리보다 (+50초과하여) 커야된다.
				// y축 이동하여 overScroll된 거리가 50을 초과하기 전까지는
				// y축 이동된 거리가 x축 이동된 거리보다 (+50초과하여) 커야된다.

				// How far the content has scrolled since the gesture began; the 50-pixel limits below
				// hold only until it has scrolled that far.
				distanceX = scrollAbsX;
				distanceY = scrollAbsY;

				// x축으로 overScroll된 상태에서 x축 이동이 우세하면 부모에게 터치 이벤트를 넘긴다.
				if ((distanceX < 50) && (absX > absY + 50) && isOverScrollX) {
					passingTouchEventToParent(getParent());
					return ret;

				}
				
				// y축 이동이 우세하면 부모에게 터치 이벤트를 넘긴다.
				else if (distanceY < 50 && absY > absX + 50){
					passingTouchEventToParent(getParent());
					return ret;
				}				
				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isFirstMotion = true;
				break;
			}
			// The gesture detector sees every single-finger event not handed to the parent.
			mGestureDetector.onTouchEvent(ev);
			// Before the slide-in ends this returns false without the scroll view handling the
			// event.
			ret = isAnimationEnded && super.onTouchEvent(ev);
		}
		return ret;
	}

	private void registFirstMotionEvent(MotionEvent ev) {
		isFirstMotion = false;
		isOverScrollX = false;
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
		// clampedX is true when the horizontal scroll was held at a limit.
		isOverScrollX = clampedX;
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
		if (isHidden) {
			setVisibility(INVISIBLE);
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

		// Each run starts from the left end of the content.
		scrollTo(0, 0);

		// Only the strings black and white pick a colour; any other value, including null, gives a
		// transparent background.
		if ("black".equals(bgColor)) {
			setBackgroundColor(Color.BLACK);
		} else if ("white".equals(bgColor)) {
			setBackgroundColor(Color.WHITE);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		} 

		if (fadeIn) {
			AlphaAnimation ani = new AlphaAnimation(0, 1);
			ani.setDuration(duration);
			ani.setStartOffset(offset);

			startAnimation(ani);
		}

		ViewGroup child = (ViewGroup) getChildAt(0);
		float scrollOffset;

		// Hiding the background starts the slide half a view width further in, e.g. 500 pixels for
		// a 1000-pixel view.
		if (bgVisible) {
			scrollOffset = 0;
		} else {
			scrollOffset = getWidth() / 2;
		}

		Animation ta;
		// With a 1000-pixel view, a 3000-pixel child and a 500 offset, a left slide moves from 500
		// to -2000, ending with the content's right end at the view's right edge.
		if (direction.equals("left")) {
			ta = new TranslateAnimation(Animation.ABSOLUTE, getWidth() - scrollOffset, Animation.ABSOLUTE,
					getWidth() - child.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		} else {
			// Any other direction slides in from the left and ends at 0.
			ta = new TranslateAnimation(Animation.ABSOLUTE, -getWidth() + scrollOffset, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
		}

		AnimationSet as = new AnimationSet(true);
		as.setDuration(duration);
		as.setStartOffset(offset);
		as.addAnimation(ta);

		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimationEnded = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationEnded = true;
			}
		});

		// A delay of 0 starts the slide on the child at once.
		LayoutAnimationController lac = new LayoutAnimationController(as, 0);
		setLayoutAnimation(lac);

		startLayoutAnimation();

	}


	@Override
	public void stopOperation() {
		// Returns the content to its left end.
		scrollTo(0, 0);
	}
	
	@Override
	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public void setFadeIn(boolean isFadeIn) {
		this.fadeIn = isFadeIn;
	}

	@Override
	public void setBgVisible(boolean isBgVisible) {
		this.bgVisible = isBgVisible;
	}

	@Override
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	
	
	
	@Override
	public void onAnimationEnd() {
		if(direction.equals("left")){
			// After a leftward slide, the scroll position is moved to match where the content
			// ended up: its right end at the view's right edge.
			scrollTo(getChildAt(0).getWidth() - getWidth(), 0);
		}
	}
	
	
	

}
