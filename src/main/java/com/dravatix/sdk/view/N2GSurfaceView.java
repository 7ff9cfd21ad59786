/*
 * A video view driven by the SDK's operation calls. setSource uses a network URI for http or rtsp
 * strings and otherwise a file under mPath/resources. startOperation plays only when auto-play is
 * set, and stopOperation rewinds to the start. start() shows the view and installs listeners that
 * replay the clip repeatCount times and then hide it unless fill-after is set. When a controller
 * is wanted, it is requested from an IN2GActivity context on attach, and touches then go to the
 * controller path instead of the gesture detector.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.VideoView;

import com.dravatix.sdk.N2GUtils;

import java.io.File;

public class N2GSurfaceView extends VideoView implements IN2GSurfaceView, SurfaceHolder.Callback {
	private String mPath;

	private String index;
	private boolean isHidden;
	private boolean isAutoPlay;
	private boolean isFullscreen;
	private boolean hasController;
	private IN2GVideoController mController;
	private boolean isFillAfter;
	/**
	 * Extra plays after the first; a negative value means 100.
	 */
	private int repeatCount = 0;
	private String source;

	/**
	 * Replays left for the current start(); the completion and error listeners share it.
	 */
	int count;

	/**
	 * Screen position of the last DOWN, used to detect a drag.
	 */
	private int pointX, pointY;

	public N2GSurfaceView(Context context, String path) {
		super(context);
		getHolder().addCallback(this);
		mPath = path;
		setBackgroundColor(Color.TRANSPARENT);
		setClickable(true);
		mGestureDetector = N2GUtils.makeGestureDetector(this);
	}

	/**
	 * local storage path
	 * 
	 * @return
	 */
	@Override
	public String getPath() {
		return mPath;
	}

	private GestureDetector mGestureDetector;


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewParent viewParent = this.getParent();
		// Inside another IN2GView the size from the layout params is forced, overriding
		// VideoView's own aspect-ratio measuring. Elsewhere the measured size stands.
		if (viewParent != null && viewParent instanceof IN2GView) {
			ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
			setMeasuredDimension(layoutParams.width, layoutParams.height);
		}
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

	@Override
	public String getIndex() {
		return index;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The controller is fetched once, and only when one is wanted and the context is an
		// IN2GActivity. Its visibility follows isHidden at attach time, so setController and
		// setHidden must run before the view is attached.
		if (hasController && mController == null && getContext() instanceof IN2GActivity) {
			mController = ((IN2GActivity) getContext()).getVideoController(getContext(), this);
			if (isHidden) {
				mController.setVisibility(View.GONE);
			} else {
				mController.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public void startOperation() {
		try {
			// Without auto-play nothing starts here; exceptions from start are printed and
			// dropped.
			if (isAutoPlay) {
				start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化滑动视图
	 */
	public void initScroll() {
		try {
			// Walks up from the direct parent, resetting each N2GScrollView and
			// N2GHorizontalScrollView to 0,0. It stops at the first N2GZoomView, so scroll views
			// above it keep their offsets, and any exception ends the walk silently.
			ViewParent cParent = getParent();
			do {
				if (cParent instanceof N2GScrollView) {
					N2GScrollView sv = (N2GScrollView) cParent;
					sv.scrollTo(0, 0);
				} else if (cParent instanceof N2GHorizontalScrollView) {
					N2GHorizontalScrollView sv = (N2GHorizontalScrollView) cParent;
					sv.scrollTo(0, 0);
				} else if (cParent instanceof N2GZoomView) {
					break;
				}
				cParent = cParent.getParent();
			} while (cParent != null);
		} catch (Exception e) {

		}
	}

	@Override
	public void start() {
		setVisibility(View.VISIBLE);
		requestFocus();
		super.start();

		// Worked example: repeatCount 2 plays the clip three times. Completions restart it at
		// count 2 and then 1, and the third completion, at count 0, hides the view unless
		// isFillAfter. With count 0, this call installs no listeners.
		count = repeatCount;
		if (repeatCount < 0) {
			count = 100;
		}
		if (count != 0) {
			setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// An error sets the remaining replays to zero, so a following completion hides
					// the view instead of restarting. Returning false leaves the error to
					// VideoView's own handling.
					count = 0;
					return false;
				}
			});
			setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (count > 0) {
						mp.start();
						count--;
					} else {
						if (!isFillAfter) {
							setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}

	@Override
	public void stopOperation() {
		// Rewinding after the pause makes the next start play from the beginning.
		pause();
		seekTo(0);
		if (isHidden) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent viewParent) {
		N2GUtils.passingTouchEventToParent(viewParent);
	}

	@Override
	public void setFullScreen(boolean isFullScreen) {
		this.isFullscreen = isFullScreen;
	}

	@Override
	public boolean isFullScreen() {
		return isFullscreen;
	}

	@Override
	public void setController(boolean hasController) {
		this.hasController = hasController;
	}

	@Override
	public boolean hasController() {
		return hasController;
	}

	@Override
	public void setAutoPlay(boolean isAutoPlay) {
		this.isAutoPlay = isAutoPlay;
	}

	@Override
	public boolean isAutoPlay() {
		return isAutoPlay;
	}

	@Override
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	@Override
	public int getRepeatCount() {
		return repeatCount;
	}

	@Override
	public void setFillAfter(boolean isFillAfter) {
		this.isFillAfter = isFillAfter;
	}

	@Override
	public boolean isFillAfter() {
		return isFillAfter;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
		// Only strings beginning with http or rtsp are treated as URIs. Everything else, including
		// null, is resolved as a file under mPath/resources.
		if (source != null && (source.startsWith("http") || source.startsWith("rtsp"))) {
			setVideoURI(Uri.parse(source));
		} else {
			String path = mPath + "/resources/" + source;
			File file = new File(path);
			try {
				// setReadable(true, false) grants read access to all users, not only the owner.
				// Failures are ignored and the path is set either way.
				file.setReadable(true, false);
			} catch (Exception e) {

			} catch (Error e) {

			}
			setVideoPath(path);
		}
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		if (event.getPointerCount() > 1) {
			// 如果是多点操作则所有的touch事件均交由父容器控制
			passingTouchEventToParent(this.getParent());
		} else {
			// getAction is compared unmasked; with a single pointer down this equals the masked
			// action.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pointX = (int) event.getRawX();
				pointY = (int) event.getRawY();
				// With a controller the DOWN is consumed at once, skipping the gesture detector
				// and VideoView, so the rest of the gesture still comes to this view.
				if (hasController)
					return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				int diffX = x - pointX;
				int diffY = y - pointY;
				// Moving more than 30 px on either axis from the DOWN point hands the gesture to
				// the parent, yet the event still reaches VideoView below.
				if (Math.abs(diffX) > 30 || Math.abs(diffY) > 30) {
					passingTouchEventToParent(this.getParent());
				}
			}
			// The gesture detector sees events only when there is no controller.
			if (!hasController)
				mGestureDetector.onTouchEvent(event);
			flag = super.onTouchEvent(event);
		}
		return flag;
	}

}
