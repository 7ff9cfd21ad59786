/*
 * Robolectric tests that put an audio player view, a stop button and a progress bar on one
 * RelativeLayout page and check how they act on the player's MediaPlayer. ShadowMediaPlayer
 * emulates playback: every source reports a 1000 ms clip with no preparation delay. The AsyncTask
 * that reports progress is captured in progressTasks instead of running, so a test decides when it
 * runs and on which thread. Main-looper work, such as the prepared callback, happens only when
 * idle() is called.
 */
package com.dravatix.sdk.view;

import static com.dravatix.sdk.view.PictureControlsTest.event;
import static com.dravatix.sdk.view.PictureControlsTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The audio player with its stop button and progress bar beside it on a page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioControlsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds each runnable that AsyncTask hands to the overridden executor; none of them runs
	 * unless a test runs it.
	 */
	private final List<Runnable> progressTasks = new ArrayList<>();
	private N2GAudioPlayerView player;
	private N2GStopButton stopButton;
	private N2GPlayProgress progress;

	@Before
	public void setUp() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		String path = folder.getRoot().getPath();
		new File(path, "resources").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(path, "resources/song.mp3"))) {
			// The bytes are never decoded: the media info provider below gives every source the
			// same duration.
			out.write(new byte[64]);
		}
		// The emulated player takes every file it opens for a one-second clip, and fails as a real
		// one does when it is called in a wrong state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// EMULATE makes a call in a wrong player state fail as it does on a device, so a bad call
		// order cannot pass unnoticed.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// The player's progress task runs when the test says so.
		ShadowPausedAsyncTask.overrideExecutor(progressTasks::add);

		RelativeLayout page = new RelativeLayout(context);
		// The player and the stop button get the folder path, under whose resources/ folder
		// song.mp3 was just written.
		player = new N2GAudioPlayerView(context, path);
		player.setSource("song.mp3");
		stopButton = new N2GStopButton(context, path);
		progress = new N2GPlayProgress(context);
		page.addView(player, new RelativeLayout.LayoutParams(40, 40));
		page.addView(stopButton, new RelativeLayout.LayoutParams(40, 40));
		// The bar is 200 px wide, which sets how far along it the touches in the seek test land.
		page.addView(progress, new RelativeLayout.LayoutParams(200, 20));
		layout(page, 300, 100);
	}

	@Test
	public void stopButtonStopsThePlayer() {
		player.start();
		idle(); // the player reports it is prepared
		assertTrue(player.getMediaPlayer().isPlaying());

		stopButton.startOperation();
		stopButton.performClick();
		// Stopping releases the media player and clears the player's reference to it.
		assertNull(player.getMediaPlayer());
		assertTrue(stopButton.isSelected());

		// After a stop the player can start again, with a new media player.
		player.start();
		idle(); // the player reports it is prepared
		assertTrue(player.getMediaPlayer().isPlaying());
	}

	@Test
	public void progressBarFollowsThePlayerAndAUserSeekMovesIt() throws InterruptedException {
		// The bar is started before the player, so it picks up the clip's 1000 ms as its maximum
		// once the player is prepared.
		progress.startOperation();
		player.start();
		idle();
		assertEquals(1000, progress.getMax());
		assertEquals(0, progress.getProgress());

		// A drag ending at x = 100 on the 200 px bar; only a value strictly between 0 and 1000 is
		// asserted, because the bar's own layout sets the exact position.
		progress.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 60, 10));
		progress.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 10));
		progress.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 10));
		idle();
		MediaPlayer mediaPlayer = player.getMediaPlayer();
		int seekedTo = progress.getProgress();
		assertTrue(seekedTo > 0 && seekedTo < 1000);
		// The seek is passed on to the media player, which keeps playing.
		assertEquals(seekedTo, mediaPlayer.getCurrentPosition());
		assertTrue(mediaPlayer.isPlaying());

		// The clock moves 100 ms before the captured task runs on its own thread, so its first
		// report is at least 100 ms past the seek.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		Thread task = new Thread(progressTasks.get(0));
		task.start();
		// Waits until the task has posted work to the main looper or has ended.
		while (shadowOf(Looper.getMainLooper()).isIdle() && task.isAlive()) {
			Thread.sleep(1); // until the task has reported a position
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000)); // past the end: the task ends
		task.join(10000);
		idle();
		// The idle delivers the task's reports to the bar, which must now be at least the seek
		// point plus the 100 ms that passed.
		assertTrue(progress.getProgress() >= seekedTo + 100);
	}

	@Test
	public void aMissingFileNeitherCrashesNorRecurses() {
		// Opening gone.mp3 now throws FileNotFoundException, as a missing file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource("gone.mp3"), new FileNotFoundException("gone.mp3"));
		player.setSource("gone.mp3");
		// With autoplay on, a failed open must not lead to endless retries or a crash.
		player.setAutoPlay(true);

		player.startOperation();
		player.start();
		// A media player still exists after the failure, but it does not play.
		assertFalse(player.getMediaPlayer().isPlaying());
	}

	@Test
	public void aFileThePlayerCannotOpenNeitherCrashesNorPlays() {
		// Every source opened by file descriptor becomes the name "song.mp3 opened", so the
		// exception below is thrown when the player opens its file that way.
		DataSource.setFileDescriptorTransform((fd, offset) -> "song.mp3 opened");
		ShadowMediaPlayer.addException(DataSource.toDataSource("song.mp3 opened"), new IOException("not audio"));
		player.setAutoPlay(true);

		player.startOperation();
		assertFalse(player.getMediaPlayer().isPlaying());
	}

	@Test
	public void matchParentTakesTheSizeThePageGives() {
		// With MATCH_PARENT, the player and the bar take the 300 × 100 page.
		player.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		progress.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		layout((View) player.getParent(), 300, 100);
		assertEquals(300, player.getMeasuredWidth());
		assertEquals(100, player.getMeasuredHeight());
		assertEquals(300, progress.getMeasuredWidth());
		assertEquals(100, progress.getThumb().getIntrinsicHeight()); // stretched to the bar's height
	}

	private static void idle() {
		// Runs every task that is due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
