package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.ScratchApp;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.windowmanager.adapter.StorageAdapter;
import com.dravatix.viewer.N2GViewerActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import storeserver.StoreServer;

/** What a user does on the store, detail and storage screens, and what they see there (issue 8's tests). */
class Taps {
	/** Where a download is held: within each issue's archive (1.7 KB and more), more than a read (1 KB) before its end. */
	static final int HELD = 500;

	/** The store list's row of the issue at this position, scrolled into view. */
	static View storeRow(Activity store, int position) {
		ListView list = store.findViewById(R.id.list);
		list.setSelection(position);
		ScratchApp.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/**
	 * Taps the download button of the store's row: the storage screen opens and shows the issue's row,
	 * its download held at its first byte; then it gets on to byte HELD and the row shows its progress.
	 * finishDownload lets it go on to its end.
	 */
	static Activity startDownload(StoreServer server, Activity store, int position, String issueId) {
		server.interruptFile("/content/" + issueId + ".zip", 1, false);
		tap(storeRow(store, position), R.id.ib_download);
		Activity storage = ScratchApp.follow(store);
		storageItem(storage, issueId);
		server.interruptFile("/content/" + issueId + ".zip", HELD, false);
		ScratchApp.waitFor(() -> !"0%".equals(storageItem(storage, issueId).tvProgress.getText().toString()));
		return storage;
	}

	/** Taps the storage row of the stopped download, held one byte past what is on disk: it continues. */
	static void continueDownload(StoreServer server, Activity storage, String issueId) {
		server.interruptFile("/content/" + issueId + ".zip", (int) archive(issueId).length() + 1, false);
		storageItem(storage, issueId).container.performClick();
		idle();
	}

	static File archive(String issueId) {
		return new File(DEFINE.DEF_MAGAZINE_DIRECTORY + issueId + ".zip");
	}

	/** Lets the held download go on to its end. */
	static void finishDownload(StoreServer server) {
		server.releaseFile();
		awaitTasks();
	}

	/** Downloads and installs the issue from the store, and closes the storage screen. */
	static void install(StoreServer server, Activity store, int position, String issueId) {
		Activity storage = startDownload(server, store, position, issueId);
		finishDownload(server);
		press(dialog(R.string.download_finished), AlertDialog.BUTTON_NEGATIVE);
		storage.finish();
		idle();
	}

	/** The storage screen's views of this issue as shown now (a row's views are made anew on each layout). */
	static StorageAdapter.ItemStorage storageItem(Activity storage, String issueId) {
		ListView list = storage.findViewById(R.id.storage_list);
		ScratchApp.waitFor(() -> ((StorageAdapter) list.getAdapter()).getPhoneItemView(issueId) != null);
		return ((StorageAdapter) list.getAdapter()).getPhoneItemView(issueId);
	}

	/** The label under the issue's cover in storage (continue or view), "" when hidden. */
	static String label(Activity storage, String issueId) {
		StorageAdapter.ItemStorage item = storageItem(storage, issueId);
		return item.tvDownload.getVisibility() == View.VISIBLE ? item.tvDownload.getText().toString() : "";
	}

	/** The dialog showing now, whose message ends with this text. */
	static AlertDialog dialog(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog shows", dialog instanceof AlertDialog && dialog.isShowing());
		String shown = shadowOf((AlertDialog) dialog).getMessage().toString();
		assertTrue(shown, shown.endsWith(RuntimeEnvironment.getApplication().getString(message)));
		return (AlertDialog) dialog;
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** The reader the app opened since the last look, on this issue: only one. */
	static Intent viewer(Activity from, String issueId) {
		Intent viewer = null;
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (next.getComponent().getClassName().equals(N2GViewerActivity.class.getName())) {
				assertEquals("the reader opens once", null, viewer);
				viewer = next;
			}
		}
		assertEquals(issueId, ((Issue) viewer.getParcelableExtra("issue")).getIssueId());
		return viewer;
	}

	static File content(String issueId, String page) {
		return new File(DEFINE.DEF_MAGAZINE_DIRECTORY + issueId + "/" + page);
	}

	static Issue inDB(String issueId) {
		return IssueHandler.me().getOneIssueFromDB(RuntimeEnvironment.getApplication(), issueId);
	}

	private static final AtomicInteger tasks = new AtomicInteger();

	/**
	 * Runs the app's AsyncTasks one after another on a thread of their own, as AsyncTask.execute does,
	 * counting them for awaitTasks. Call before the app starts; the returned executor is shut down after.
	 */
	static ExecutorService countTasks() {
		ExecutorService serial = Executors.newSingleThreadExecutor();
		tasks.set(0);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			serial.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		return serial;
	}

	/** Waits, without running the main looper, until no AsyncTask runs (so none syncs the lists the screens show); then runs it. */
	static void awaitTasks() {
		long end = System.currentTimeMillis() + 20000;
		while (tasks.get() > 0) {
			assertTrue("tasks end", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
