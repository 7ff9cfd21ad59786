package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.ScratchApp;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.adapter.StorageAdapter.ItemStorage;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

/** Downloading an issue from the store: install, stop and continue, a download the network cuts off. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final ScratchApp app = new ScratchApp();
	private StoreServer server;
	private Activity store;
	private ExecutorService tasks;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		tasks = Taps.countTasks();
		store = app.start();
		server = app.server;
	}

	@After
	public void tearDown() {
		tasks.shutdownNow();
		app.stop();
	}

	@Test
	public void downloadShowsProgressInstallsAndOffersTheReader() {
		Activity storage = Taps.startDownload(server, store, 3, "1001");
		ItemStorage row = Taps.storageItem(storage, "1001");
		assertEquals(storage.getString(R.string.downloading), row.tvInstallState.getText().toString());
		assertTrue(row.tvProgress.getText().toString().matches("[1-9]\\d%"));

		Taps.finishDownload(server);
		AlertDialog finished = Taps.dialog(R.string.download_finished);
		assertEquals(storage.getString(R.string.go_viewer), Taps.label(storage, "1001"));
		assertTrue(Taps.content("1001", "p002.xml").isFile());
		assertTrue(Taps.content("1001", "thumbnails/p001.jpg").isFile());
		assertFalse(Taps.archive("1001").exists());
		assertEquals(DEFINE.DEF_MAGAZINE_DIRECTORY + "1001/", Taps.inDB("1001").getMyContentPath());
		ScratchApp.waitFor(() -> server.getLogs(XMLMaker.LOGGING_TAG_DOWNLOAD).size() == 1);
		assertEquals("1001", server.getLogs(XMLMaker.LOGGING_TAG_DOWNLOAD).get(0).issueId);

		Taps.press(finished, AlertDialog.BUTTON_POSITIVE);
		Taps.viewer(storage, "1001");
	}

	@Test
	public void stoppedDownloadContinuesFromTheBytesOnDisk() {
		Activity storage = Taps.startDownload(server, store, 3, "1001");
		Taps.storageItem(storage, "1001").container.performClick(); // stop
		Taps.finishDownload(server);
		assertEquals(storage.getString(R.string.download_continue), Taps.label(storage, "1001"));
		long onDisk = Taps.archive("1001").length();
		assertTrue(onDisk >= Taps.HELD && !Taps.content("1001", "p001.xml").exists());

		Taps.continueDownload(server, storage, "1001");
		Taps.finishDownload(server);
		List<String> asked = server.getFileRequests();
		assertEquals(asked.toString(), "/content/1001.zip bytes=" + onDisk + "-", asked.get(asked.size() - 1));
		Taps.dialog(R.string.download_finished);
		assertEquals(storage.getString(R.string.go_viewer), Taps.label(storage, "1001"));
		assertTrue(Taps.content("1001", "p002.xml").isFile());
	}

	@Test
	public void downloadCutOffMidwayCanContinueAndFreesTheSlot() {
		server.interruptFile("/content/1001.zip", Taps.HELD, true);
		Taps.tap(Taps.storeRow(store, 3), R.id.ib_download);
		Activity storage = ScratchApp.follow(store);
		Taps.awaitTasks();
		assertEquals(storage.getString(R.string.download_continue), Taps.label(storage, "1001"));

		server.releaseFile();
		Taps.continueDownload(server, storage, "1001"); // no other download runs: this one can go on
		Taps.finishDownload(server);
		Taps.dialog(R.string.download_finished);
		assertTrue(Taps.content("1001", "p002.xml").isFile());
	}
}
