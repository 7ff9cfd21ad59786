/*
 * Robolectric tests that drive the storage screen through a User rule built on the Device rule.
 * Issues are installed or begun from the store, the storage list is read back as text, edit mode
 * is toggled, and rows are deleted through confirmation dialogs. The first test checks what each
 * deletion removes from disk and the databases. The second keeps one download running and checks
 * that continuing another download, or entering edit mode on either storage screen, only brings up
 * a dialog until that download finishes.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.dravatix.hanlife.phone.R;
import com.dravatix.start.Device;
import com.dravatix.viewer.BookmarkDBHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The storage screen: the installed and begun issues, deleting them in edit mode, one download at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StorageTest {
	@Rule
	public final Device device = new Device();
	/**
	 * Declared after device because its initializer takes the device field, which must already be
	 * set.
	 */
	@Rule
	public final User user = new User(device);

	/** Starts the issue's download from the store and stops it part way: its row reads continue. */
	private void begin(StoreActivity store, int position, String issueId) {
		StorageActivity storage = user.startDownload(store, position, issueId);
		// Tapping the row of the running download stops it, so finishDownload's release and task
		// wait leave a partial archive and no running task before going back.
		User.tap(user.item(storage, issueId).container);
		user.finishDownload();
		user.back(storage);
	}

	@Test
	public void storageListsInstalledAndBegunIssuesAndDeletesThemInEditMode() {
		StoreActivity store = user.toStore();
		user.install(store, 3, "1001");
		begin(store, 2, "1002");
		SQLiteDatabase bookmarks = BookmarkDBHandler.open(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues bookmark = new ContentValues();
		bookmark.put("issue_id", "1001");
		bookmark.put("page", "p002.xml");
		bookmarks.insert("bookmark", null, bookmark);

		User.tap(store.findViewById(R.id.btn_first_left));
		StorageActivity storage = device.next(StorageActivity.class);
		View list = storage.findViewById(R.id.storage_list);
		// Continue belongs to the begun issue 1002 and View to the installed 1001, as the text
		// left after deleting 1002 shows.
		assertEquals("* Continue | View\n", Device.text(list));
		View edit = storage.findViewById(R.id.btn_second_right);
		User.tap(edit);
		assertTrue(edit.isSelected());
		assertEquals(View.VISIBLE, user.item(storage, "1001").ivDelete.getVisibility());
		assertEquals(View.VISIBLE, user.item(storage, "1002").ivDelete.getVisibility());

		// In edit mode a row tap asks to delete instead of continuing the download.
		User.tap(user.item(storage, "1002").container);
		AlertDialog warning = user.dialog(R.string.delete_warning);
		assertEquals("Hanlife February Delete this issue?", shadowOf(warning).getMessage().toString());
		User.press(warning, R.string.normal_ok);
		assertFalse(edit.isSelected());
		assertTrue(device.drive(() -> "* View\n".equals(Device.text(list))));
		// For a begun issue, only its partial archive has to go.
		assertFalse(User.archive("1002").exists());

		User.tap(edit);
		User.tap(user.item(storage, "1001").container);
		User.press(user.dialog(R.string.delete_warning), R.string.normal_ok);
		assertTrue(device.drive(() -> "".equals(Device.text(list))));
		// For an installed issue, the unpacked folder, the database's content path and its
		// bookmark are all cleared.
		assertFalse(User.content("1001", "").exists());
		assertNull(User.inDB("1001").getMyContentPath());
		assertEquals(0, DatabaseUtils.queryNumEntries(bookmarks, "bookmark"));
	}

	@Test
	public void oneDownloadRunsAtATimeAndEditWaitsForIt() {
		StoreActivity store = user.toStore();
		begin(store, 2, "1002");
		// Issue 1001's download is left running, held at byte HELD.
		StorageActivity storage = user.startDownload(store, 3, "1001");

		// Continuing the stopped 1002 is refused because a download is already running.
		User.tap(user.item(storage, "1002").container);
		User.press(user.dialog(R.string.total_download_count_overed), R.string.normal_ok);
		View edit = storage.findViewById(R.id.btn_second_right);
		User.tap(edit);
		User.press(user.dialog(R.string.download_ongoing_body), R.string.normal_ok);
		assertFalse(edit.isSelected());
		// another storage screen, opened from the store with no issue to download, waits for it too
		User.tap(store.findViewById(R.id.btn_first_left));
		View again = device.next(StorageActivity.class).findViewById(R.id.btn_second_right);
		User.tap(again);
		// Here the button is checked before the dialog is dismissed, so the tap itself never
		// selects it.
		assertFalse(again.isSelected());
		User.press(user.dialog(R.string.download_ongoing_body), R.string.normal_ok);

		user.finishDownload();
		user.dialog(R.string.download_finished);
		// The refused tap neither started nor dropped 1002, which still reads Continue once 1001
		// has finished.
		assertEquals("Continue", user.label(storage, "1002"));
	}
}
