package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.windowmanager.adapter.StorageAdapter;
import com.dravatix.start.Device;
import com.dravatix.viewer.N2GViewerActivity;
import com.jalrorel.lib.LogoActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a user does on the store, detail and storage screens of a Device, and what they see there
 * (issue 8's tests). As a rule: the device is on Wi-Fi, and the app's AsyncTasks run one after
 * another on a thread of their own, as AsyncTask.execute runs them, counted for awaitTasks.
 */
class User extends ExternalResource {
	/** Where a download is held: within each issue's archive (1.7 KB and more), more than a read (1 KB) before its end. */
	static final int HELD = 500;

	private final Device device;
	/**
	 * AsyncTasks handed to the serial executor that have not yet ended. awaitTasks reads this
	 * count.
	 */
	private final AtomicInteger tasks = new AtomicInteger();
	private ExecutorService serial;
	private ActivityController<StoreActivity> store;

	User(Device device) {
		this.device = device;
	}

	@Override
	protected void before() {
		network(ConnectivityManager.TYPE_WIFI);
		serial = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the task is queued, so awaitTasks never sees zero between a task's
			// submission and its start.
			tasks.incrementAndGet();
			serial.execute(() -> {
				try {
					task.run();
				} finally {
					// A task that throws still leaves the count. Otherwise awaitTasks would run
					// into its 30-second limit.
					tasks.decrementAndGet();
				}
			});
		});
	}

	@Override
	protected void after() {
		// Stops the serial thread so tasks left over do not run on into the next test.
		serial.shutdownNow();
		// A static, so it would otherwise carry over into the next test.
		DEFINE.DEF_CHECK_APP = false;
	}

	/** The device's network: a connected one of this type, or none (-1). */
	static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A negative type leaves no active network at all.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the app and drives it to the store. */
	StoreActivity toStore() {
		device.launch(LogoActivity.class, null);
		assertTrue(device.drive(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		// The store is built from the very intent the logo screen sent. Holding its controller
		// lets back() move it through its lifecycle.
		store = Robolectric.buildActivity(StoreActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		device.current = store.get();
		return store.get();
	}

	/** Leaves the screen opened from the store (back): the store shows again. */
	void back(Activity screen) {
		screen.finish();
		// The store goes through stop, restart and resume, as it would when the screen on top of
		// it finishes.
		store.pause().stop().restart().start().resume();
		device.current = store.get();
	}

	/** The store list's row of the issue at this position, as drawn. */
	View storeRow(Activity store, int position) {
		ListView list = store.findViewById(R.id.list);
		// Waits for layout and for the row to be among the drawn children. Child indexes count
		// from the first visible row: first visible 1, position 3 gives child 2.
		assertTrue(device.drive(() -> !list.isLayoutRequested() && position <= list.getLastVisiblePosition()));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(View view) {
		view.performClick();
		// Runs what the click posted to the main looper.
		idle();
	}

	/**
	 * Taps the download button of the store's row: the storage screen opens and shows the issue's row,
	 * its download held at its first byte (the row must be drawn to take the download's news); then
	 * it gets on to byte HELD and the row shows its progress. finishDownload lets it go on to its end.
	 */
	StorageActivity startDownload(Activity store, int position, String issueId) {
		return startDownload(store, position, issueId, false);
	}

	/** As startDownload; with cut, the network drops at byte HELD instead: the connection is reset there. */
	StorageActivity startDownload(Activity store, int position, String issueId, boolean cut) {
		// Held at byte 1 before the tap, so the download cannot run ahead of the row that has to
		// catch its news.
		device.server.interruptFile(path(issueId), 1, false);
		tap(storeRow(store, position).findViewById(R.id.ib_download));
		StorageActivity storage = device.next(StorageActivity.class);
		item(storage, issueId);
		device.server.interruptFile(path(issueId), HELD, cut);
		if (cut) {
			// The connection resets at HELD and the task ends. Waiting for the tasks lets that
			// failure reach the screen.
			awaitTasks();
		} else {
			// Progress leaving 0% shows the bytes up to HELD have reached the row.
			assertTrue(device.drive(() -> !"0%".equals(item(storage, issueId).tvProgress.getText().toString())));
		}
		return storage;
	}

	/** Taps the storage row of the stopped download, held one byte past what is on disk: it continues. */
	void continueDownload(Activity storage, String issueId) {
		// The download resumes from what is on disk and is held just after its first new byte.
		// With 700 bytes on disk it is held at 701.
		device.server.interruptFile(path(issueId), (int) archive(issueId).length() + 1, false);
		tap(item(storage, issueId).container);
	}

	/** Lets the held download go on to its end. */
	void finishDownload() {
		device.server.releaseFile();
		awaitTasks();
	}

	/** Downloads and installs the issue from the store, and leaves the storage screen. */
	void install(Activity store, int position, String issueId) {
		Activity storage = startDownload(store, position, issueId);
		finishDownload();
		press(dialog(R.string.download_finished), R.string.normal_cancel);
		back(storage);
	}

	/** The storage screen's views of this issue as shown now (a row's views are made anew on each layout). */
	StorageAdapter.ItemStorage item(Activity storage, String issueId) {
		StorageAdapter adapter = (StorageAdapter) ((ListView) storage.findViewById(R.id.storage_list)).getAdapter();
		// The adapter makes a row's view only once the list lays it out, so the device is driven
		// until the view exists.
		assertTrue(device.drive(() -> adapter.getPhoneItemView(issueId) != null));
		return adapter.getPhoneItemView(issueId);
	}

	/** The label under the issue's cover in storage (continue or view), "" when hidden. */
	String label(Activity storage, String issueId) {
		StorageAdapter.ItemStorage item = item(storage, issueId);
		return item.tvDownload.getVisibility() == View.VISIBLE ? item.tvDownload.getText().toString() : "";
	}

	/** The dialog that shows, whose message ends with this text. */
	AlertDialog dialog(int message) {
		AlertDialog dialog = (AlertDialog) device.dialog();
		String shown = shadowOf(dialog).getMessage().toString();
		// Only the end is checked, because some messages put the issue's title before the text.
		assertTrue(shown, shown.endsWith(RuntimeEnvironment.getApplication().getString(message)));
		return dialog;
	}

	/** Taps the dialog's button with this label. */
	static void press(AlertDialog dialog, int label) {
		String text = RuntimeEnvironment.getApplication().getString(label);
		// The label may sit on any of the three buttons; the first one whose text matches is
		// tapped.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			if (dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
				tap(dialog.getButton(which));
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** The reader the app opened since the last look, on this issue: only one. */
	static Intent viewer(String issueId) {
		Intent viewer = null;
		// Drains every activity started since the last look, so one left over cannot count against
		// a later call.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (next.getComponent().getClassName().equals(N2GViewerActivity.class.getName())) {
				assertEquals("the reader opens once", null, viewer);
				viewer = next;
			}
		}
		assertEquals(issueId, ((Issue) viewer.getParcelableExtra("issue")).getIssueId());
		return viewer;
	}

	static String path(String issueId) {
		return "/content/" + issueId + ".zip";
	}

	static File archive(String issueId) {
		return new File(DEFINE.DEF_MAGAZINE_DIRECTORY + issueId + ".zip");
	}

	static File content(String issueId, String page) {
		return new File(DEFINE.DEF_MAGAZINE_DIRECTORY + issueId + "/" + page);
	}

	static Issue inDB(String issueId) {
		return IssueHandler.me().getOneIssueFromDB(RuntimeEnvironment.getApplication(), issueId);
	}

	/**
	 * Waits, without running the main looper, until no AsyncTask runs (so none syncs the lists the
	 * screens show while they draw them); then runs the main looper; again while that starts tasks.
	 */
	void awaitTasks() {
		// One 30-second limit over all the rounds, not one limit per round.
		long end = System.currentTimeMillis() + 30000;
		do {
			// Polls without running the main looper, so no screen redraws while a task changes the
			// lists it shows.
			while (tasks.get() > 0) {
				assertTrue("the app's tasks end", System.currentTimeMillis() < end);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			idle();
		} while (tasks.get() > 0); // a task's end may start another
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
