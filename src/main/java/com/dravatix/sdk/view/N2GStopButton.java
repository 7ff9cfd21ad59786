/*
 * A button that stops audio among its siblings. A click toggles its selected state and calls
 * stopOperation on each sibling that implements IN2GAudioView, skipping N2GStopButton instances.
 * It then stops the N2GAudioPlayerView it located in startOperation. Its look comes from a
 * state-list background of up to three images loaded from mPath, and stopOperation resets it to
 * unselected. The index and hidden parts of IN2GView do nothing.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.dravatix.sdk.N2GUtils;

public class N2GStopButton extends Button implements IN2GAudioView, IN2GView, IN2GSeletor, View.OnClickListener {
	private N2GAudioPlayerView audioPlayerView;
	/**
	 * Base path for N2GUtils.getBitmap; when it is null, setSelector leaves the background
	 * unchanged.
	 */
	private String mPath;

	public N2GStopButton(Context context) {
		this(context, null);
	}

	public N2GStopButton(Context context, String path) {
		super(context);
		mPath = path;
		setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if (layoutParams != null) {
			// Takes the size from the layout params; MATCH_PARENT or WRAP_CONTENT keep the size
			// the button measured.
			setMeasuredDimension(layoutParams.width < 0 ? getMeasuredWidth() : layoutParams.width, layoutParams.height < 0 ? getMeasuredHeight() : layoutParams.height);
		}
	}

	@Override
	public void setSelector(String defaultPic, String downPic, String selectedPic) {
		// States are added as pressed, unselected, then selected. Any image passed as null is
		// skipped, and that state then falls through to the next matching entry or to no drawable.
		StateListDrawable selector = new StateListDrawable();
		if (mPath != null) {
			if (downPic != null) {
				Bitmap downBitmap = N2GUtils.getBitmap(mPath, downPic);
				selector.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), downBitmap));
			}
			if (defaultPic != null) {
				Bitmap defaultBitmap = N2GUtils.getBitmap(mPath, defaultPic);
				// The pressed state is added first; StateListDrawable takes the first state that
				// matches, so a pressed button that is not selected shows downPic, not this image.
				selector.addState(new int[] { -android.R.attr.state_selected }, new BitmapDrawable(getResources(), defaultBitmap));
			}
			if (selectedPic != null) {
				Bitmap selectedBitmap = N2GUtils.getBitmap(mPath, selectedPic);
				selector.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), selectedBitmap));
			}
			setBackgroundDrawable(selector);
		}
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void setHidden(boolean isHidden) {

	}

	@Override
	public String getIndex() {
		return null;
	}

	@Override
	public void setIndex(String index) {

	}

	@Override
	public void startOperation() {
		// The player is looked up once and cached. Until this runs the field stays null, so a
		// click cannot stop playback.
		if (audioPlayerView == null) {
			audioPlayerView = getAudioPlayerView();
		}
	}

	@Override
	public void stopOperation() {
		setSelected(false);
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent viewParent) {
		N2GUtils.passingTouchEventToParent(viewParent);
	}

	@Override
	public void onClick(View v) {
		// The toggle happens before the stops, and the sibling loop skips stop buttons, so this
		// button's selected state flips on every click.
		v.setSelected(!v.isSelected());
		anotherAudioViewStopOperation();
		if (audioPlayerView != null) {
			audioPlayerView.stop();
		}
	}

	@Override
	public void anotherAudioViewStopOperation() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null && parent.getChildCount() > 0) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View view = parent.getChildAt(i);
				// Stop buttons, this one included, are skipped so the loop does not unselect them.
				// Other audio views are cast to IN2GView to reach stopOperation.
				if (view instanceof N2GStopButton) {
					// donothing
				} else if (view instanceof IN2GAudioView) {
					((IN2GView) view).stopOperation();
				}
			}
		}
	}

	@Override
	public N2GAudioPlayerView getAudioPlayerView() {
		N2GAudioPlayerView audioPlayerView = null;
		ViewGroup viewGroup = (ViewGroup) getParent();
		if (viewGroup != null && viewGroup.getChildCount() > 0) {
			// The loop does not break, so with several players the last one in child order is
			// returned. The result is null when there is no parent or it holds no player.
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof N2GAudioPlayerView) {
					audioPlayerView = (N2GAudioPlayerView) viewGroup.getChildAt(i);
				}
			}
		}
		return audioPlayerView;
	}
}
