/*
 * Tests what happens when an installed issue is opened from the store against the test server's
 * patch and version settings. A patch within the same major version is offered in a dialog: Cancel
 * opens the reader on the old content, while a forced patch applies without asking. A patch
 * download that is cut off still opens the reader once, and the retry replaces the partial
 * archive. A newer major version is downloaded again through StorageActivity, from the store row,
 * the detail screen and storage. assertPatched is the check that the two patch tests share.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.start.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import storeserver.StoreServer;

/** Opening an installed issue: a patch of its major version first, a newer major version downloaded again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PatchTest {
	/**
	 * Server path of issue 1002's 1.1 patch archive. interruptFile takes it to cut that download
	 * short.
	 */
	private static final String PATCH = "/patch/1002_1.1.zip";

	@Rule
	public final Device device = new Device();
	@Rule
	public final User user = new User(device);

	/** Taps the store row's view button: the patch check runs. */
	private void open(StoreActivity store, int position) {
		// Taps the row's view button (ib_download), then waits for the background tasks, so the
		// patch dialog or the viewer is ready when this returns.
		User.tap(user.storeRow(store, position).findViewById(R.id.ib_download));
		user.awaitTasks();
	}

	/**
	 * Reads one page file of an installed issue as text. Each page carries a "(content x.y)"
	 * marker, which is how the tests tell versions apart.
	 */
	private static String page(String issueId, String page) throws IOException {
		return Files.readString(User.content(issueId, page).toPath());
	}

	/**
	 * Checks the patched state: p002 now holds 1.1 while p001 keeps 1.0, so the patch replaced
	 * only the pages it carries. The stored version joins major and minor as "1" + "." + "1". The
	 * server holds exactly one patch log for "1002 1.1". The patch zip must be gone from the
	 * folder of the issue's archive.
	 */
	private void assertPatched() throws IOException {
		assertTrue(page("1002", "p002.xml").contains("(content 1.1)"));
		assertTrue(page("1002", "p001.xml").contains("(content 1.0)"));
		Issue installed = User.inDB("1002");
		assertEquals("1.1", installed.getMyContentMajorVersion() + "." + installed.getMyContentMinorVersion());
		// The patch log must reach the server, so the check waits until exactly one entry is there
		// and only then reads it.
		assertTrue(device.drive(() -> device.server.getLogs(XMLMaker.LOGGING_TAG_PATCH).size() == 1));
		StoreServer.LogEntry log = device.server.getLogs(XMLMaker.LOGGING_TAG_PATCH).get(0);
		assertEquals("1002 1.1", log.issueId + " " + log.patchVersionName);
		assertFalse(new File(User.archive("1002").getParent(), "1002_1.1.zip").exists());
	}

	@Test
	public void patchOfTheSameMajorVersionIsAskedForOrForced() throws IOException {
		StoreActivity store = user.toStore();
		user.install(store, 2, "1002");
		open(store, 2);
		AlertDialog asked = user.dialog(R.string.patch_info);
		assertEquals("Hanlife February has an update. Update now?", shadowOf(asked).getMessage().toString());
		User.press(asked, R.string.normal_cancel);
		User.viewer("1002");
		assertTrue(page("1002", "p002.xml").contains("(content 1.0)"));

		// With this server setting the second open shows no dialog: the viewer follows directly,
		// with the patch applied.
		device.server.setPatch("1002", "1.1", true, 2);
		open(store, 2);
		User.viewer("1002");
		assertPatched();
	}

	@Test
	public void failedPatchOpensTheReaderOnceAndItsRetryReplacesThePartialArchive() throws IOException {
		StoreActivity store = user.toStore();
		user.install(store, 2, "1002");
		// The patch download is cut off, so pressing OK leaves page p002 at 1.0 and the reader
		// still opens.
		device.server.interruptFile(PATCH, 100, true);
		open(store, 2);
		User.press(user.dialog(R.string.patch_info), R.string.normal_ok);
		user.awaitTasks();
		User.viewer("1002");
		assertTrue(page("1002", "p002.xml").contains("(content 1.0)"));

		// Once the file is released, the retry completes. assertPatched then also confirms that no
		// leftover 1.1 zip remains.
		device.server.releaseFile();
		open(store, 2);
		User.press(user.dialog(R.string.patch_info), R.string.normal_ok);
		user.awaitTasks();
		User.viewer("1002");
		assertPatched();
	}

	/** The newer major version is offered; OK downloads the issue again, which then holds that version. */
	private Activity downloadsTheNewVersion(String version) throws IOException {
		// Holds back the issue's archive download before OK is pressed, so the storage item is
		// still there to find before user.finishDownload completes it.
		device.server.interruptFile(User.path("1001"), 1, false);
		User.press(user.dialog(R.string.patch_info), R.string.normal_ok);
		// Opened from storage, the flow is already in StorageActivity. From the store or the
		// detail screen, OK starts a new one.
		Activity storage = device.current instanceof StorageActivity ? device.current : device.next(StorageActivity.class);
		user.item(storage, "1001");
		user.finishDownload();
		User.press(user.dialog(R.string.download_finished), R.string.normal_cancel);
		assertTrue(page("1001", "p001.xml").contains("(content " + version + ")"));
		// The major version is the first character of the version string, so "2.0" must give "2".
		// This holds only for one-digit major versions.
		assertEquals(version.substring(0, 1), User.inDB("1001").getMyContentMajorVersion());
		return storage;
	}

	@Test
	public void newerMajorVersionIsDownloadedAgainFromTheStoreTheDetailAndStorage() throws IOException {
		StoreActivity store = user.toStore();
		user.install(store, 3, "1001");
		device.server.setContentVersion("1001", "2.0");
		open(store, 3);
		user.back(downloadsTheNewVersion("2.0"));

		device.server.setContentVersion("1001", "3.0");
		User.tap(user.storeRow(store, 3).findViewById(R.id.img_cover));
		IssueDetailActivity detail = device.next(IssueDetailActivity.class);
		User.tap(detail.findViewById(R.id.ib_detail_download));
		user.awaitTasks();
		user.back(downloadsTheNewVersion("3.0"));

		device.server.setContentVersion("1001", "4.0");
		User.tap(store.findViewById(R.id.btn_first_left));
		StorageActivity storage = device.next(StorageActivity.class);
		User.tap(user.item(storage, "1001").container);
		user.awaitTasks();
		downloadsTheNewVersion("4.0");
	}
}
