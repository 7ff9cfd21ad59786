package com.dravatix.library.dbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
	private final List<String> calls = new ArrayList<String>();
	@Rule
	public final Device device = new Device();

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

		assertEquals("[done]", calls.toString());
		List<String> names = new ArrayList<String>();
		for (Issue issue : IssueHandler.me().getDbList()) names.add(issue.getIssueName());
		assertEquals("[Hanlife April, Hanlife March, Hanlife February, Hanlife January]", names.toString());
		assertEquals(4, IssueHandler.me().getTotalDBCounter(app));
	}

	@Test
	public void coverAndPreviewAreFetchedAndReported() throws Exception {
		IssueHandler.me().initalizeIssues(app);
		Issue issue = IssueHandler.me().getOneIssueFromDB(app, "1002");
		IssueHandler.me().setOnCoverReceiveListener(new IssueHandler.OnCoverReceiveListener() {
			public void onCoverReady(Issue ready) { calls.add("cover " + ready.getIssueId()); }
			public void onCoverFailed() { calls.add("cover failed"); }
		});
		IssueHandler.me().setOnPreviewReceiveListener(new IssueHandler.OnPreviewReceiveListener() {
			public void onPreviewReady(int preview, String path) { calls.add("preview " + preview + " " + new File(path).getName()); }
			public void onPreviewFailed(int preview) { calls.add("preview failed"); }
		});

		IssueHandler.me().downloadCover(app, issue);
		IssueHandler.me().downloadPreview(app, issue, IssueHandler.PREVIEW_2);

		assertEquals("[cover 1002, preview 2 1002_2.png]", calls.toString());
		Issue saved = IssueHandler.me().getOneIssueFromDB(app, "1002");
		// the screens read the kept names in the cover directory
		for (String name : new String[] { saved.getMyLargeCoverPath(), saved.getMySmallCoverPath(), saved.getMyPreviewPath2() }) {
			assertTrue(name, FileManager.isValidCoverPath(name));
			assertTrue(name, new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + name).length() > 0);
		}

		int asked = device.server.getFileRequests().size();
		IssueHandler.me().downloadPreview(app, saved, IssueHandler.PREVIEW_2);
		assertEquals("[cover 1002, preview 2 1002_2.png, preview 2 1002_2.png]", calls.toString());
		assertEquals(asked, device.server.getFileRequests().size());
	}
}
