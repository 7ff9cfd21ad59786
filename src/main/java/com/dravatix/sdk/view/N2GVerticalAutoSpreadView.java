/*
 * A vertical scroll view whose content slides in when startOperation runs. It resets the scroll,
 * sets a black, white or transparent background, optionally fades in, then runs a layout
 * animation. That animation moves the child from partly or fully outside the view to its resting
 * place. Touch handling matches N2GScrollView, except that scrolling stays disabled until the
 * animation listener marks the slide finished. Direction, duration and offset must be set before
 * startOperation reads them.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.dravatix.sdk.N2GUtils;

public class N2GVerticalAutoSpreadView extends ScrollView implements IN2GAutoSpreadView {
	private boolean isHidden;
	private String index;
	private String direction;
    private boolean fadeIn;
	private String bgColor;
	private boolean bgVisible;
	/**
	 * Milliseconds for both the fade and the slide.
	 */
	private int duration;
	/**
	 * Delay in milliseconds before the slide starts; the fade does not use it.
	 */
	private int offset;
	private String restartValue;

	private int distanceX, distanceY;
	private int firstRawX, firstRawY;
	private int firstScrollX, firstScrollY;
	private boolean isOverScrollY;
	private boolean isFirstMotion;
	private GestureDetector mGestureDetector;

	public N2GVerticalAutoSpreadView(final Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		try {
			setOverScrollMode(OVER_SCROLL_NEVER);
		} catch (Exception e) {

		} catch (Error e) {

		}
		mGestureDetector = N2GUtils.makeGestureDetector(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if (layoutParams != null) {
			// Takes the size from the layout params; MATCH_PARENT or WRAP_CONTENT keep the size
			// the scroll view measured.
			setMeasuredDimension(layoutParams.width < 0 ? getMeasuredWidth() : layoutParams.width, layoutParams.height < 0 ? getMeasuredHeight() : layoutParams.height);
		}
	}

	/**
	 * Same gate as in N2GScrollView: cleared when a child disallows interception, set by
	 * requestAllowInterceptTouchEvent.
	 */
	private boolean interceptMotion;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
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
		// Multi-touch goes to the parent and returns false. With one pointer the parent is then
		// told not to intercept.
		if (event.getPointerCount() > 1) {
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

					// Horizontal finger travel must beat vertical by more than 50 px while the
					// content scrolled less than 50. For example, 90 across and 30 down gives 90 >
					// 80.
					if (distanceX < 50 && absDiffRawX > absDiffRawY + 50) {
						passingTouchEventToParent(getParent());
						return false;
					}
					// A vertical drag leaves only while onOverScrolled reports scrolling clamped
					// at an edge.
					if (distanceY < 50 && absDiffRawY > absDiffRawX + 50 && isOverScrollY) {
						passingTouchEventToParent(getParent());
						return false;
					}
				}
				break;
			}
			// 交由gestureDetector以及scroll自己处理
			mGestureDetector.onTouchEvent(event);
			// scrolling is only handled once the spread animation has finished
			flag = isAnimationEnded && super.onTouchEvent(event);
		}
		// Until the first slide ends this is false, so even a DOWN is not consumed and the view
		// does not claim the gesture.
		return flag;
	}

	/**
	 * Records the screen position and scroll offset that later moves are measured against.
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
		isOverScrollY = clampedY;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		if (isHidden) {
			setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True only after the spread animation has ended; it gates scrolling.
	 */
	private boolean isAnimationEnded;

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
		// Reset first so the slide starts from the top of the content.
		scrollTo(0, 0);
		
		//背景色专用
		if ("black".equals(bgColor)) {
			setBackgroundColor(Color.BLACK);
		} else if ("white".equals(bgColor)) {
			setBackgroundColor(Color.WHITE);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The fade uses duration but not offset, so it starts at once while the slide may wait.
		if (fadeIn) {
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(duration);
            startAnimation(aa);
        }

		ViewGroup viewGroup = (ViewGroup) getChildAt(0);
		// The slide's start offset: with bgVisible true level is 0, so the content starts fully
		// outside the view. Otherwise it is half the height, so the content starts halfway in;
		// integer division drops an odd pixel.
		float level = bgVisible ? 0 : getHeight() / 2;
		TranslateAnimation ta;
		// Example for down, with height 800, child height 2000 and bgVisible false: level is 400,
		// and the child moves from Y 400 to 800 - 2000 = -1200, ending with its bottom at this
		// view's bottom. direction must not be null here.
		if (direction.equals("down")) {
			ta = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, getHeight() - level,
					TranslateAnimation.ABSOLUTE, getHeight() - viewGroup.getHeight());
		} else {
			// Otherwise the child comes from above. With the same sizes it starts at -800 + 400 =
			// -400 and ends at 0, with its top aligned.
			ta = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -getHeight() + level,
					TranslateAnimation.ABSOLUTE, 0);
		}
		// The set carries duration and offset and shares its interpolator with the translation.
		// Its listener is what enables scrolling.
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
		// With zero delay between children, each child of this view gets the same slide. The view
		// must already be laid out, because a height of 0 makes every offset 0.
		LayoutAnimationController layoutAnimationController = new LayoutAnimationController(as, 0);
		setLayoutAnimation(layoutAnimationController);
		// startLayoutAnimation runs the animation on the next layout pass.
		startLayoutAnimation();
	}

	@Override
	public void onAnimationEnd() {
		if (direction.equals("down")) {
			// Scrolls to where the slide left the content: its bottom at this view's bottom.
			scrollTo(0, getChildAt(0).getHeight() - getHeight());
		}
	}

	@Override
	public void stopOperation() {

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
	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	@Override
	public void setBgVisible(boolean bgVisible) {
		this.bgVisible = bgVisible;
	}

	@Override
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

}
