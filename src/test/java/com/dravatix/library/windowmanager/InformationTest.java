/*
 * Drives the information screens from the store, using FromTheStart's launch helpers and the User
 * rule. One test follows the information screen's three entries to their detail modes. Another
 * checks that the settings boxes show the stored preferences, that the push box starts C2DM
 * register or unregister services, and that changes carry into the next settings screen. The last
 * checks the storage figure and delete all, which is refused while a download runs and works once
 * it finishes.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.dbmanager.IssueHandler;
import com.jalrorel.lib.LogoActivity;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the store shows its four issues
public class InformationTest extends FromTheStart {
	@Rule
	public final User user = new User(device);

	@Test
	public void theNewestVersionShowsAndEachEntryOpensItsMode() {
		// The server announces 1.2.0 without the force flag, and the information screen shows it
		// as the newest version.
		device.server.setAppVersion("1.2.0", false);
		device.launch(LogoActivity.class, null);
		// the update notice; Cancel goes on to the store
		User.press((AlertDialog) device.dialog(), R.string.normal_cancel);
		device.next(StoreActivity.class).findViewById(R.id.btn_first_right).performClick();
		InformationActivity info = device.next(InformationActivity.class);
		assertEquals("Newest version 1.2.0", ((TextView) info.findViewById(R.id.tv_newest_version)).getText().toString());

		int[] entries = { R.id.relative_setting, R.id.relative_info, R.id.relative_billing };
		String[] modes = { "setting", "info", "billing" };
		// Entry i opens InformationDetailActivity with mode i. Only setting has the push box, and
		// only billing has the purchase button.
		for (int i = 0; i < entries.length; i++) {
			info.findViewById(entries[i]).performClick();
			InformationDetailActivity detail = device.next(InformationDetailActivity.class);
			assertEquals(modes[i], detail.getIntent().getStringExtra("mode"));
			// each mode shows its own layout
			assertEquals(i == 0, detail.findViewById(R.id.cb_push) != null);
			assertEquals(i == 2, detail.findViewById(R.id.btn_subscription_purchase) != null);
		}
	}

	private static List<Boolean> boxes(InformationDetailActivity settings) {
		return Arrays.asList(((CheckBox) settings.findViewById(R.id.cb_push)).isChecked(),
				((CheckBox) settings.findViewById(R.id.cb_connect)).isChecked(),
				((CheckBox) settings.findViewById(R.id.cb_continue)).isChecked());
	}

	/**
	 * Drains the queue of started services and returns the last one's action, so earlier starts
	 * cannot hide the latest.
	 */
	private String lastServiceAction() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) last = i;
		return last.getAction();
	}

	@Test
	public void theBoxesShowTheStoredValuesKeepAChangeAndPushRegistersOrUnregisters() {
		// Push and save-last-view are stored as off. Nothing is stored for connect, and that box
		// shows checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("push_noti_on", false).putBoolean("magazine_save_last_view_on", false).commit();
		InformationDetailActivity settings = detail(R.id.relative_setting);
		assertEquals(Arrays.asList(false, true, false), boxes(settings));

		// Checking push starts the register service, and unchecking it starts the unregister
		// service. After that, connect is turned off and continue on.
		settings.findViewById(R.id.cb_push).performClick();
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastServiceAction());
		settings.findViewById(R.id.cb_push).performClick();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastServiceAction());
		settings.findViewById(R.id.cb_connect).performClick();
		settings.findViewById(R.id.cb_continue).performClick();

		// the next settings screen reads what was kept
		settings.findViewById(R.id.btn_first_left).performClick();
		assertTrue(settings.isFinishing());
		// Push ended unchecked after its two clicks, so the boxes read false, false, true.
		assertEquals(Arrays.asList(false, false, true), boxes(device.launch(InformationDetailActivity.class, settings.getIntent())));
	}

	private String used(InformationDetailActivity settings) {
		return ((TextView) settings.findViewById(R.id.tv_total_space)).getText().toString();
	}

	@Test
	public void theStorageUsedShowsAndDeleteAllRemovesTheDownloadsButNotWhileOneRuns() throws Exception {
		StorageActivity storage = user.startDownload(user.toStore(), 3, "1001");
		InformationDetailActivity settings = detail(storage, R.id.relative_setting);
		// While the download of 1001 runs, delete all shows the cannot-delete notice and removes
		// nothing.
		settings.findViewById(R.id.ib_delete_all).performClick();
		assertEquals(app.getString(R.string.cannot_delete_all), message((AlertDialog) device.dialog()));

		user.finishDownload();
		assertTrue(User.content("1001", "p001.xml").exists());
		// 23.4 MB of content
		try (RandomAccessFile big = new RandomAccessFile(User.content("1001", "big.bin"), "rw")) {
			// A file of 23,456,789 bytes is added to the content, and the figure shows it as
			// 0.02Gb.
			big.setLength(23_456_789);
		}
		settings = device.launch(InformationDetailActivity.class, settings.getIntent());
		assertEquals("Storage used : 0.02Gb", used(settings));
		settings.findViewById(R.id.ib_delete_all).performClick();
		AlertDialog confirm = (AlertDialog) device.dialog();
		assertEquals(app.getString(R.string.delete_all_message), message(confirm));
		User.press(confirm, R.string.normal_ok);
		// After OK the figure reads 0.0Gb, the page files are gone, the content path is null, and
		// no issue counts as downloaded.
		assertEquals("Storage used : 0.0Gb", used(settings));
		assertFalse(User.content("1001", "p001.xml").exists());
		assertNull(User.inDB("1001").getMyContentPath());
		assertTrue(IssueHandler.me().getDbListWithDownloadedIssues().isEmpty());
	}
}
