/*
 * Tests the hand-off from the store to the reader and back, against server data in which issue
 * 1004's id is replaced by "11001". The reader is launched directly on the intent the store sent,
 * and its result is passed back to the store by hand. The store must then log the view as "1001 2"
 * and save the last page under 1001 only, not under 11001, whose id also contains 1001. Later
 * opens ask whether to continue and open at the saved page, and with the continue reading setting
 * off they open at page 0.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.start.Device;
import com.dravatix.viewer.N2GViewerActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import storeserver.StoreServer;

/** The hand-off to the reader and back: the last page read, the view log, continuing from that page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ReaderHandOffTest {
	/** The store's data with the newest issue's id holding issue 1001's: "11001". */
	private static final Path DATA = data();

	@Rule
	public final Device device = new Device(DATA);
	@Rule
	public final User user = new User(device);

	/**
	 * Copies the server's default data to a temporary file that is deleted when the JVM exits,
	 * replacing each quoted "1004" with "11001". It runs in a static initializer, so an
	 * IOException is rethrown as an AssertionError.
	 */
	private static Path data() {
		try {
			Path data = Files.createTempFile("store", ".json");
			data.toFile().deleteOnExit();
			return Files.writeString(data, Files.readString(Paths.get(StoreServer.DEFAULT_DATA_FILE)).replace("\"1004\"", "\"11001\""));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps view on issue 1001 in the store: the patch check runs (it has none). */
	private void open(StoreActivity store) {
		User.tap(user.storeRow(store, 3).findViewById(R.id.ib_download));
		user.awaitTasks();
	}

	/** Runs the reader on the intent: the page it opens at. */
	private N2GViewerActivity read(Intent intent) {
		return device.launch(N2GViewerActivity.class, intent);
	}

	/**
	 * Gives the ViewPager's zero-based current item, so index 1 is page p002.xml.
	 */
	private static int page(N2GViewerActivity reader) {
		return ((ViewPager) reader.findViewById(com.dravatix.viewer.R.id.pager_main)).getCurrentItem();
	}

	@Test
	public void readersResultKeepsTheLastPageForThatIssueAndContinuesThere() {
		StoreActivity store = user.toStore();
		user.install(store, 3, "1001");
		open(store);
		Intent opened = User.viewer("1001");
		N2GViewerActivity reader = read(opened);
		assertEquals(0, page(reader));
		((ViewPager) reader.findViewById(com.dravatix.viewer.R.id.pager_main)).setCurrentItem(1, false);
		reader.onBackPressed();
		// The reader was launched directly rather than by the store. Its result code and intent
		// are therefore handed to the store as the result for the intent it opened.
		shadowOf(store).receiveResult(opened, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		user.back(reader);

		assertTrue(device.drive(() -> device.server.getLogs(XMLMaker.LOGGING_TAG_ISSUE_VIEW).size() == 1));
		StoreServer.LogEntry log = device.server.getLogs(XMLMaker.LOGGING_TAG_ISSUE_VIEW).get(0);
		// The log gives the page one-based: index 1 is logged as page 2.
		assertEquals("1001 2", log.issueId + " " + log.pageView);
		assertEquals("p002.xml", User.inDB("1001").getRememberLastView());
		// Issue 11001 contains 1001 in its id, yet its last page stays empty, so the page is
		// stored under the exact id only.
		assertTrue(TextUtils.isEmpty(User.inDB("11001").getRememberLastView()));

		open(store);
		// With a saved page, opening asks whether to continue. OK opens the reader at index 1.
		User.press(user.dialog(R.string.lastpageview), R.string.normal_ok);
		assertEquals(1, page(read(User.viewer("1001"))));
		user.back(device.current);

		DEFINE.setMagazineSaveLastView(false, true); // the continue reading setting off
		open(store);
		// With the setting off there is no dialog, and the reader opens at the first page.
		assertEquals(0, page(read(User.viewer("1001"))));
	}
}
