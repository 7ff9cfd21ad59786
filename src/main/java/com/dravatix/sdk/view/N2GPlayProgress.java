/*
 * A seek bar that controls the media player of a sibling N2GAudioPlayerView. User drags seek that
 * player, and a drag pauses playback and resumes it on release only if it was playing.
 * startOperation finds the player by scanning the parent's children; until it is found, every
 * listener callback does nothing. Each measure pass with layout params resizes the bar and
 * rebuilds its progress drawable and its state-dependent thumb at the measured height.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.dravatix.sdk.R;

public class N2GPlayProgress extends SeekBar implements IN2GAudioView, IN2GView, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Null until startOperation finds a sibling player; each callback checks it, together with its
	 * media player, before use.
	 */
	private N2GAudioPlayerView audioPlayerView;
	/**
	 * Written in onStartTrackingTouch and read in onStopTrackingTouch, so a drag resumes playback
	 * only if it interrupted playback.
	 */
	private boolean playingBeforeDrag;

	public N2GPlayProgress(Context context) {
		super(context);
		// The bar is its own change and click listener, so user drags reach onProgressChanged and
		// the tracking callbacks below.
		setOnSeekBarChangeListener(this);
		setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			// Layout params decide the final size; MATCH_PARENT or WRAP_CONTENT keep the size the
			// seek bar measured.
			setMeasuredDimension(params.width < 0 ? getMeasuredWidth() : params.width, params.height < 0 ? getMeasuredHeight() : params.height);
			setMinimumHeight(getMeasuredHeight());
			// This work reruns on every measure pass that has layout params, so the drawables
			// always follow the latest measured height.
			setProgressDrawable(getResources().getDrawable(R.drawable.dravatix_progress));
			Bitmap bitmap_thumb_normal = ((BitmapDrawable) getResources().getDrawable(R.drawable.dravatix_thumb_normal)).getBitmap();
			Bitmap bitmap_thumb_focused = ((BitmapDrawable) getResources().getDrawable(R.drawable.dravatix_thumb_focused)).getBitmap();
			Bitmap bitmap_thumb_pressed = ((BitmapDrawable) getResources().getDrawable(R.drawable.dravatix_thumb_pressed)).getBitmap();
			Bitmap bitmap_thumb_disabled = ((BitmapDrawable) getResources().getDrawable(R.drawable.dravatix_thumb_disabled)).getBitmap();
			// Only the height is scaled: each thumb keeps its own width. For example, a 20x40
			// image in a bar measured 60 high becomes 20x60.
			Bitmap thumb_normal = Bitmap.createScaledBitmap(bitmap_thumb_normal, bitmap_thumb_normal.getWidth(), getMeasuredHeight(), false);
			Bitmap thumb_focused = Bitmap.createScaledBitmap(bitmap_thumb_focused, bitmap_thumb_focused.getWidth(), getMeasuredHeight(), false);
			Bitmap thumb_pressed = Bitmap.createScaledBitmap(bitmap_thumb_pressed, bitmap_thumb_pressed.getWidth(), getMeasuredHeight(), false);
			Bitmap thumb_disabled = Bitmap.createScaledBitmap(bitmap_thumb_disabled, bitmap_thumb_disabled.getWidth(), getMeasuredHeight(), false);

			StateListDrawable stateListDrawable = new StateListDrawable();
			// StateListDrawable picks the first matching entry, so "not pressed" comes last: the
			// selected, pressed and disabled entries each reach their own image.
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), thumb_focused));
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), thumb_pressed));
			stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(getResources(), thumb_disabled));
			stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(getResources(), thumb_normal));

			setThumb(stateListDrawable);
			// With an offset of 0 the thumb is not allowed to extend past the ends of the track.
			setThumbOffset(0);

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user changes seek the player, so calls to setProgress from code (fromUser false)
		// never cause a seek. The progress value goes to seekTo as milliseconds, so the bar's
		// range must use the same unit.
		if (fromUser) {
			if (audioPlayerView != null && audioPlayerView.getMediaPlayer() != null) {
				audioPlayerView.getMediaPlayer().seekTo(progress);
				seekBar.setProgress(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (audioPlayerView != null && audioPlayerView.getMediaPlayer() != null) {
			// Playback pauses for the whole drag and restarts on release only if it was playing
			// before the drag.
			playingBeforeDrag = audioPlayerView.getMediaPlayer().isPlaying();
			audioPlayerView.getMediaPlayer().pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (audioPlayerView != null && audioPlayerView.getMediaPlayer() != null && playingBeforeDrag) {
			audioPlayerView.getMediaPlayer().start();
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
		// The lookup is kept once it succeeds. If it returns null, the next call tries again.
		if (audioPlayerView == null) {
			audioPlayerView = getAudioPlayerView();
		}
	}

	@Override
	public void stopOperation() {
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent parent) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public N2GAudioPlayerView getAudioPlayerView() {
		N2GAudioPlayerView mAudioPlayerView = null;
		// The parent must be a ViewGroup. If several siblings are player views, the last one in
		// child order is returned. With no parent or no match, the result is null.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof N2GAudioPlayerView) {
					mAudioPlayerView = (N2GAudioPlayerView) parent.getChildAt(i);
				}
			}
		}
		return mAudioPlayerView;

	}

	@Override
	public void anotherAudioViewStopOperation() {
	}

	@Override
	public void onClick(View v) {

	}

}
