/*
 * Walks a user through downloading issue 1001 from row 3 of the store, using the User rule on the
 * Device rule's app and server. Each test starts a download, then checks the storage row's label,
 * the files unpacked under the content directory, the archive on disk, the content path in the
 * database, and the server's logs or file requests. The cases are a finished install, a stop
 * followed by a continue, a transfer the server cuts off, and the checks made before a download
 * starts: network, free space and a mobile data notice.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.adapter.StorageAdapter.ItemStorage;
import com.dravatix.start.Device;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** Downloading an issue from the store: install, stop and continue, a download the network cuts off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DownloadTest {
	@Rule
	public final Device device = new Device();
	@Rule
	public final User user = new User(device);

	@Test
	public void downloadShowsProgressInstallsAndOffersTheReader() {
		StorageActivity storage = user.startDownload(user.toStore(), 3, "1001");
		ItemStorage row = user.item(storage, "1001");
		assertEquals(storage.getString(R.string.downloading), row.tvInstallState.getText().toString());
		// The regex matches 10% to 99%, so the transfer is caught midway, neither just begun nor
		// finished.
		assertTrue(row.tvProgress.getText().toString().matches("[1-9]\\d%"));

		user.finishDownload();
		AlertDialog finished = user.dialog(R.string.download_finished);
		assertEquals("Hanlife January The download is finished. Open it now?", shadowOf(finished).getMessage().toString());
		assertEquals(storage.getString(R.string.go_viewer), user.label(storage, "1001"));
		assertTrue(User.content("1001", "p002.xml").isFile());
		assertTrue(User.content("1001", "thumbnails/p001.jpg").isFile());
		// After unpacking, the archive is gone and the database's content path is the issue's
		// directory under DEF_MAGAZINE_DIRECTORY.
		assertFalse(User.archive("1001").exists());
		assertEquals(DEFINE.DEF_MAGAZINE_DIRECTORY + "1001/", User.inDB("1001").getMyContentPath());
		// The test waits until exactly one download log entry has reached the server, then reads
		// its issue id.
		assertTrue(device.drive(() -> device.server.getLogs(XMLMaker.LOGGING_TAG_DOWNLOAD).size() == 1));
		assertEquals("1001", device.server.getLogs(XMLMaker.LOGGING_TAG_DOWNLOAD).get(0).issueId);

		User.press(finished, R.string.normal_ok);
		User.viewer("1001");
	}

	@Test
	public void stoppedDownloadContinuesFromTheBytesOnDisk() {
		StorageActivity storage = user.startDownload(user.toStore(), 3, "1001");
		User.tap(user.item(storage, "1001").container); // stop
		user.finishDownload();
		assertEquals(storage.getString(R.string.download_continue), user.label(storage, "1001"));
		// The bytes kept on disk decide where the continue starts. With N bytes kept, the next
		// request asks for bytes=N- of the same file.
		long onDisk = User.archive("1001").length();
		// At least User.HELD bytes were written, but no page has been unpacked yet.
		assertTrue(onDisk >= User.HELD && !User.content("1001", "p001.xml").exists());

		user.continueDownload(storage, "1001");
		user.finishDownload();
		List<String> asked = device.server.getFileRequests();
		// The last file request is the resumed one, asking for everything from the byte count on
		// disk to the end.
		assertEquals("/content/1001.zip bytes=" + onDisk + "-", asked.get(asked.size() - 1));
		user.dialog(R.string.download_finished);
		assertEquals(storage.getString(R.string.go_viewer), user.label(storage, "1001"));
		assertTrue(User.content("1001", "p002.xml").isFile());
	}

	@Test
	public void downloadCutOffMidwayCanContinueAndFreesTheSlot() {
		// The trailing true leaves the transfer cut off on the server, so the row offers to
		// continue. releaseFile lifts the cut-off below.
		StorageActivity storage = user.startDownload(user.toStore(), 3, "1001", true);
		assertEquals(storage.getString(R.string.download_continue), user.label(storage, "1001"));

		device.server.releaseFile();
		user.continueDownload(storage, "1001"); // no download holds the slot: this one goes on
		user.finishDownload();
		user.dialog(R.string.download_finished);
		assertTrue(User.content("1001", "p002.xml").isFile());
	}

	@Test
	public void downloadNeedsANetworkAndSpaceAndAsksOnMobileData() {
		StoreActivity store = user.toStore();
		View download = user.storeRow(store, 3).findViewById(R.id.ib_download);
		// With network -1 the tap gives the cannot-download notice and nothing more.
		User.network(-1);
		User.tap(download);
		User.press(user.dialog(R.string.cannot_download_progress), R.string.normal_ok);

		User.network(ConnectivityManager.TYPE_WIFI);
		// StatFs reports only 100 blocks, so the tap stops at the size notice and no screen
		// starts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		User.tap(download);
		User.press(user.dialog(R.string.check_filesystem_size), R.string.normal_ok);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// With 1<<20 blocks free, mobile data, and the mobile notice on, the tap asks first. OK
		// then starts StorageActivity with the issue as the download_issue extra.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		User.network(ConnectivityManager.TYPE_MOBILE);
		DEFINE.set3gNetworkNoti(true, false);
		User.tap(download);
		User.press(user.dialog(R.string.not_wifi_network_connected), R.string.normal_ok);
		Intent storage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StorageActivity.class.getName(), storage.getComponent().getClassName());
		assertEquals("1001", ((Issue) storage.getParcelableExtra("download_issue")).getIssueId());
	}
}
