/*
 * An ImageView that plays one audio source and can drive a sibling N2GPlayProgress bar. setSource
 * stores the source, and setMediaPlayer lazily builds a MediaPlayer fed from
 * mPath/resources/source when that file exists, or from the source string itself otherwise. Its
 * prepared listener starts playback and launches a background task that pushes the position to the
 * bar. start, and startOperation when autoPlay is set, prepare the player. stop releases
 * everything, so the next start rebuilds it.
 */
package com.dravatix.sdk.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class N2GAudioPlayerView extends ImageView implements IN2GView {
	private MediaPlayer mPlayer;
	private String mPath;
	private boolean autoPlay = false;
	private String source;
	private N2GPlayProgress mPlayProgress;
	private MediaPlayerHandler mHandler;

	public N2GAudioPlayerView(Context p_context) {
		this(p_context, null);
	}

	public N2GAudioPlayerView(Context p_context, String path) {
		super(p_context);

		mPath = path;
	}

	/**
	 * The layout params width and height become the measured size as given, replacing the size
	 * measured by ImageView; MATCH_PARENT and WRAP_CONTENT keep the size ImageView measured.
	 */
	protected void onMeasure(int p_widthMeasureSpec, int p_heightMeasureSpec) {
		super.onMeasure(p_widthMeasureSpec, p_heightMeasureSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null)
			setMeasuredDimension(params.width < 0 ? getMeasuredWidth() : params.width, params.height < 0 ? getMeasuredHeight() : params.height);
	}

	private void setMediaPlayerData(String p_source) {
		// With mPath "/sdcard/app" and source "a.mp3", the file checked is
		// "/sdcard/app/resources/a.mp3".
		File file = new File(mPath + "/resources/" + p_source);
		
		if (file.exists()) {
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(file);
				
				FileDescriptor fd = fis.getFD();
				
				// MediaPlayer lets the caller close the descriptor once this returns, which is why
				// the stream is closed in finally.
				mPlayer.setDataSource(fd);
			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
			
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		else {
			// When no local file matches, the source string is handed to the player unchanged, as
			// a path or URI.
			try {mPlayer.setDataSource(p_source);} catch (Exception e) {e.printStackTrace();}
		}
	}

	public void setSource(String p_source) {
		// A source is stored unless both it and mPath are null.
		if ((mPath != null) || (p_source != null)) {
			source = p_source;
		}
	}

	public void setMediaPlayer() {
		// Skipped while a player exists; stop nulls mPlayer so the next call builds a fresh one.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();

			setMediaPlayerData(source);

			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer p_mp) {
					p_mp.start();
					
					if (null != mPlayProgress) {
						mPlayProgress.setProgress(0);
						// The bar's range becomes the duration in milliseconds, so progress values
						// map directly to player positions.
						mPlayProgress.setMax(mPlayer.getDuration());
					}

					// An AsyncTask runs only once, so stop and pause drop used handlers and
					// replacements are created.
					if (mHandler != null)
						mHandler.execute();
				}
			});

			if (mHandler == null) {
				if (mPlayProgress == null) {
					// Pick up a progress bar placed next to this view
					ViewGroup parent = (ViewGroup) getParent();
					if (parent != null) {
						// Every child is checked and the last N2GPlayProgress found wins.
						for (int i = 0; i < parent.getChildCount(); i++) {
							if (parent.getChildAt(i) instanceof N2GPlayProgress)
								mPlayProgress = (N2GPlayProgress) parent.getChildAt(i);
						}
					}
				}

				// Without a progress bar no handler is made and playback runs unpolled.
				if (mPlayProgress != null)
					mHandler = new MediaPlayerHandler(mPlayer, mPlayProgress);
			}
		}
	}

	/**
	 * Hiding and indexing are not supported: getters return fixed values and setters do nothing.
	 */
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

	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	@Override
	public void requestAllowInterceptTouchEvent() {
	}

	@Override
	public void passingTouchEventToParent(ViewParent ignore) {
	}

	@Override
	public void startOperation() {
		setMediaPlayer();

		// Without autoPlay the player is built but not prepared until start() is called.
		if (isAutoPlay()) {
			if (mPlayer != null) {
				try {mPlayer.prepare();}
				catch (Exception ioe) {ioe.printStackTrace();}
			}
		}
	}

	@Override
	public void stopOperation() {
		stop();
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void start() {
		// Stopping first means each start plays from a newly built player, at position zero.
		stop();

		setMediaPlayer();

		if (mPlayer != null) {
			try {
				mPlayer.prepare();
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		if (mPlayer != null) {
			if (mPlayProgress != null) {
				mPlayProgress.setProgress(0);
			}

			if (mHandler != null) {
				mHandler.cancel(true);
			}

			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}

			// After release the player cannot be reused, so both references are cleared.
			mPlayer.release();
			mPlayer = null;
			mHandler = null;
		}
	}

	// Polls the player's position and pushes it to the progress bar
	private class MediaPlayerHandler extends AsyncTask<Void, Integer, Void> {
		/**
		 * Weak references keep the task from holding the player or bar alive.
		 */
		private WeakReference<MediaPlayer> weakMediaPlayer;
		private WeakReference<N2GPlayProgress> weakPlayProgress;

		public MediaPlayerHandler(MediaPlayer player, N2GPlayProgress playProgress) {
			weakMediaPlayer = new WeakReference<MediaPlayer>(player);
			weakPlayProgress = new WeakReference<N2GPlayProgress>(playProgress);
		}

		@Override
		protected Void doInBackground(Void... p_arg0) {
			if ((!isCancelled()) && (weakMediaPlayer != null)) {
				MediaPlayer mPlayer = weakMediaPlayer.get();

				if (mPlayer != null) {
					// Polls until the position reaches the duration or the task is cancelled.
					while (!isCancelled() && mPlayer.getCurrentPosition() < mPlayer.getDuration()) {
						publishProgress(mPlayer.getCurrentPosition());
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... p_values) {
			// Runs on the UI thread, so the bar can be updated here.
			if ((!isCancelled()) && (weakPlayProgress != null)) {
				N2GPlayProgress mProgress = weakPlayProgress.get();

				if (mProgress != null)
					mProgress.setProgress(p_values[0]);
			}
		}
	}

	public void pause() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				// Pausing cancels the poller, which stops pushing positions.
				mPlayer.pause();
				if (mHandler != null)
					mHandler.cancel(true);
			}

			else if (!mPlayer.isPlaying()) {
				mPlayer.start();

				// Resuming replaces the cancelled task with a new one, but only if a handler
				// existed before pausing.
				if (mHandler != null) {
					mHandler = null;

					if (mPlayProgress != null) {
						mHandler = new MediaPlayerHandler(mPlayer, mPlayProgress);
						mHandler.execute();
					}
				}
			}
		}
	}
}
