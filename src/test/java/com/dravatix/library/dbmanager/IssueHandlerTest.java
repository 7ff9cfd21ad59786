/*
 * Runs the IssueHandler singleton end to end under Robolectric. initalizeIssues fills the issue
 * database from the server, and later calls read it back through getDbList, getOneIssueFromDB and
 * getTotalDBCounter. Cover and preview downloads report through the listeners that listen() sets,
 * and each callback appends a line to the shared calls list, so one string comparison checks both
 * which outcomes fired and their order. The handler from me() keeps its listeners between tests,
 * so tearDown clears all three. Most tests call initalizeIssues first, so the database holds the
 * server's issues before any single issue is looked up.
 */
package com.dravatix.library.dbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.start.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IssueHandler's library calls that the app's screens don't make, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IssueHandlerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each listener callback appends one entry here, and its toString, such as "[cover 1002,
	 * preview 2 1002_2.png]", is what the tests compare.
	 */
	private final List<String> calls = new ArrayList<String>();
	@Rule
	public final Device device = new Device();

	/**
	 * Clears the listeners on the shared handler, so callbacks from a later test cannot land in an
	 * earlier test's calls list.
	 */
	@After
	public void tearDown() {
		IssueHandler.me().setOnReadyListener(null);
		IssueHandler.me().setOnCoverReceiveListener(null);
		IssueHandler.me().setOnPreviewReceiveListener(null);
	}

	@Test
	public void initalizeIssuesFillsTheDatabaseFromTheServer() {
		IssueHandler.me().setOnReadyListener(new IssueHandler.OnInitializeMagazineListener() {
			public void onInitializeDone() { calls.add("done"); }
			public void onInitalizeFailed() { calls.add("failed"); }
		});
		IssueHandler.me().initalizeIssues(app);

		// The check comes straight after the call, so the ready listener must fire before
		// initalizeIssues returns, exactly once, and without a failure.
		assertEquals("[done]", calls.toString());
		List<String> names = new ArrayList<String>();
		for (Issue issue : IssueHandler.me().getDbList()) names.add(issue.getIssueName());
		// getDbList lists the server's four issues newest first, from April back to January.
		assertEquals("[Hanlife April, Hanlife March, Hanlife February, Hanlife January]", names.toString());
		assertEquals(4, IssueHandler.me().getTotalDBCounter(app));
	}

	/**
	 * Turns each outcome into one line of calls. A cover is recorded by its issue id, and a
	 * preview by its number and its bare file name, so the test directory never enters the
	 * expected string.
	 */
	private void listen() {
		IssueHandler.me().setOnCoverReceiveListener(new IssueHandler.OnCoverReceiveListener() {
			public void onCoverReady(Issue ready) { calls.add("cover " + ready.getIssueId()); }
			public void onCoverFailed() { calls.add("cover failed"); }
		});
		IssueHandler.me().setOnPreviewReceiveListener(new IssueHandler.OnPreviewReceiveListener() {
			public void onPreviewReady(int preview, String path) { calls.add("preview " + preview + " " + new File(path).getName()); }
			public void onPreviewFailed(int preview) { calls.add("preview failed"); }
		});
	}

	@Test
	public void coverAndPreviewAreFetchedAndReported() throws Exception {
		IssueHandler.me().initalizeIssues(app);
		Issue issue = IssueHandler.me().getOneIssueFromDB(app, "1002");
		listen();

		// The cover is fetched first and then preview 2. Both report before returning, so their
		// callbacks are already in calls at the next check.
		IssueHandler.me().downloadCover(app, issue);
		IssueHandler.me().downloadPreview(app, issue, IssueHandler.PREVIEW_2);

		assertEquals("[cover 1002, preview 2 1002_2.png]", calls.toString());
		Issue saved = IssueHandler.me().getOneIssueFromDB(app, "1002");
		// the screens read the kept names in the cover directory
		for (String name : new String[] { saved.getMyLargeCoverPath(), saved.getMySmallCoverPath(), saved.getMyPreviewPath2() }) {
			// The record holds bare file names, not full paths, and each one is joined to
			// DEF_MAGAZINE_COVER_DIRECTORY to find the file.
			assertTrue(name, FileManager.isValidCoverPath(name));
			// A length above zero shows that bytes were written, not just an empty file created.
			assertTrue(name, new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + name).length() > 0);
		}

		// The file requests are counted before the repeat call. The second preview request still
		// reports preview 2 but adds no request, so it is answered from the file already on disk.
		int asked = device.server.getFileRequests().size();
		IssueHandler.me().downloadPreview(app, saved, IssueHandler.PREVIEW_2);
		assertEquals("[cover 1002, preview 2 1002_2.png, preview 2 1002_2.png]", calls.toString());
		assertEquals(asked, device.server.getFileRequests().size());
	}

	@Test
	public void coverAndPreviewAnswerWhenCutOffMissingOrAlreadyThere() throws Exception {
		IssueHandler.me().initalizeIssues(app);
		Issue issue = IssueHandler.me().getOneIssueFromDB(app, "1002");
		listen();
		// Both cover files live in the cover directory and are named by issue id and size.
		File large = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "1002_large.png");
		File small = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "1002_small.png");
		// The server cuts off the large cover's transfer, so this first downloadCover reports
		// cover failed.
		device.server.interruptFile("/cover/1002_large.png", 10, true);
		IssueHandler.me().downloadCover(app, issue);
		assertFalse(large.exists()); // no part of it is kept
		// Once the file is released, the next call fetches the covers and reports cover 1002.
		device.server.releaseFile();
		IssueHandler.me().downloadCover(app, issue);
		assertTrue(small.delete()); // the small cover is missing
		// With the small file deleted, the call fetches it again even though the large one is
		// still present.
		IssueHandler.me().downloadCover(app, issue);
		assertTrue(small.isFile());
		Issue lost = IssueHandler.me().getOneIssueFromDB(app, "1002");
		lost.setMyLargeCoverPath(null); // the file is there, its name was not kept
		// Here the file exists but the record names no large cover. The call still reports success
		// and writes the name back into the database.
		IssueHandler.me().downloadCover(app, lost);
		assertEquals(large.getName(), IssueHandler.me().getOneIssueFromDB(app, "1002").getMyLargeCoverPath());

		// Preview 1 is fetched once. It is then asked for again through the record whose preview
		// path is null, and both calls report preview 1 1002_1.png.
		IssueHandler.me().downloadPreview(app, issue, IssueHandler.PREVIEW_1);
		lost.setMyPreviewPath1(null);
		IssueHandler.me().downloadPreview(app, lost, IssueHandler.PREVIEW_1);
		issue.setPreviewUrl3(device.server.getBaseUrl() + "/preview/1002_4.png"); // the server has none
		// A preview URL the server lacks gives preview failed.
		IssueHandler.me().downloadPreview(app, issue, IssueHandler.PREVIEW_3);
		// The expected order is: the failure from the cut-off, three successful cover calls, two
		// preview 1 reports, and the failed preview 3.
		assertEquals("[cover failed, cover 1002, cover 1002, cover 1002, preview 1 1002_1.png, preview 1 1002_1.png, preview failed]", calls.toString());
	}

	@Test
	public void issueListsChangeOnlyOnTheMainThread() throws Exception {
		IssueHandler.me().initalizeIssues(app);
		List<Issue> shown = IssueHandler.me().getDbList();
		Issue first = shown.get(0);
		Thread download = new Thread(() -> IssueHandler.me().synchronizeDBList(app)); // as a finished download does
		download.start();
		download.join();
		// Right after the thread ends, the shown list still holds the same first Issue, so the
		// update was posted rather than applied on that thread.
		assertSame(first, shown.get(0));
		// Idling the main looper runs the posted update. The list then holds new Issue objects,
		// still four of them.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, shown.get(0));
		assertEquals(4, shown.size());
	}

	@Test
	public void pagesCanBeTurnedBackFromTheLast() {
		// Writes 30 issues with orders 0 to 29 straight into the database, then synchronizes the
		// handler's list from it.
		LibraryDBHandler db = LibraryDBHandler.open(app);
		ArrayList<Issue> many = new ArrayList<Issue>();
		for (int i = 0; i < 30; i++) {
			Issue issue = new Issue();
			issue.setIssueId(String.valueOf(i));
			issue.setIssueOrder(i);
			many.add(issue);
		}
		db.updateIssuesInDB(app, many);
		db.close();
		IssueHandler.me().synchronizeDBList(app);
		// Every step returns true. Turning back from the last page to 1 and then 0 must work too,
		// and it leaves the page count at 0.
		assertTrue(IssueHandler.me().setPageCount(app, 1));
		assertTrue(IssueHandler.me().setPageCount(app, 2)); // the last page
		assertTrue(IssueHandler.me().setPageCount(app, 1));
		assertTrue(IssueHandler.me().setPageCount(app, 0));
		assertEquals(0, IssueHandler.me().getPageCount());
	}
}
