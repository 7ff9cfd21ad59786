/*
 * Tests LibraryDBHandler on the app's SQLite issue table, opening a handler before each test and
 * closing it after. issue() fills the id, name, order, publish year and month, and marks the
 * download as not stopped. ids() turns a result into a string such as "[e, b, i]", so one
 * comparison checks both membership and order. The tests cover a sync through updateIssuesInDB,
 * the ordered and filtered queries, version updates, deleteDB, and opening a database left at
 * schema version 3.
 */
package com.dravatix.library.dbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dravatix.library.DEFINE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The issue table's rules: a sync keeps local columns and deletes nothing; the queries' bounds and orders. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDBHandlerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private LibraryDBHandler db;

	@Before
	public void setUp() {
		// Each test gets its own handler. The upgrade test closes it and assigns a reopened one to
		// db, so tearDown closes whichever handler is current.
		db = LibraryDBHandler.open(app);
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static Issue issue(String id, int order, String year, String month) {
		Issue issue = new Issue();
		issue.setIssueId(id);
		issue.setIssueName("name " + id);
		issue.setIssueOrder(order);
		issue.setPublishYear(year);
		issue.setPublishMonth(month);
		// N marks the download as not stopped. The query test sets Y to mark a download that has
		// begun.
		issue.setDownloadStopped("N");
		return issue;
	}

	private static String ids(List<Issue> issues) {
		List<String> ids = new ArrayList<String>();
		for (Issue issue : issues) ids.add(issue.getIssueId());
		return ids.toString();
	}

	@Test
	public void syncUpdatesTheServersColumnsKeepsTheLocalOnesAndDeletesNone() {
		Issue downloaded = issue("1", 1, "2023", "12");
		db.updateIssuesInDB(app, new ArrayList<Issue>(Arrays.asList(downloaded, issue("2", 2, "2023", "11"))));
		// These local columns are not in the server list. They are set after the first sync and
		// written with updateIssue.
		downloaded.setMyContentPath("/mag/1/");
		downloaded.setRememberLastView("p003.xml");
		downloaded.setMyContentMajorVersion("1");
		assertTrue(db.updateIssue(downloaded));

		Issue fromServer = issue("1", 2, "2023", "12");
		fromServer.setIssueName("renamed");
		// This sync renames issue 1, changes its order and adds issue 3. Issue 2 is missing from
		// the list but is not removed, and an empty list also returns true.
		assertTrue(db.updateIssuesInDB(app, new ArrayList<Issue>(Arrays.asList(fromServer, issue("3", 1, "2024", "1")))));
		assertTrue(db.updateIssuesInDB(app, new ArrayList<Issue>()));

		Issue kept = db.getIssueFromDB("1");
		// Issue 1 should carry the server's new name and order together with the earlier path,
		// last view and major version. The three rows left are ids 1, 2 and 3.
		assertEquals("renamed 2 /mag/1/ p003.xml 1", kept.getIssueName() + " " + kept.getIssueOrder() + " "
				+ kept.getMyContentPath() + " " + kept.getRememberLastView() + " " + kept.getMyContentMajorVersion());
		assertEquals(3, db.getAllIssueCounter());
	}

	@Test
	public void queriesBoundByOrderPickDownloadsAndSortByDate() {
		Issue begun = issue("b", 3, "2024", "2");
		begun.setDownloadStopped("Y");
		Issue installed = issue("i", 12, "2023", "9");
		installed.setMyContentPath("/mag/i/");
		Issue empty = issue("e", 1, "2023", "10");
		empty.setMyContentPath("");
		db.updateIssuesInDB(app, new ArrayList<Issue>(Arrays.asList(begun, installed, empty, issue("n", 13, "2024", "10"))));

		// The orders are e=1, b=3, i=12 and n=13, and results come in ascending order. A bound of
		// 13 leaves out n, and without a bound n comes last.
		assertEquals("[e, b, i]", ids(db.getAllIssuesFromOrder(13)));
		assertEquals("[e, b, i, n]", ids(db.getAllIssuesFromOrder()));
		// b counts as downloaded because its download was stopped, and i because it has a content
		// path. e's empty path does not count, and n has neither.
		assertEquals("[b, i]", ids(db.getAllIssuesDownloaded()));
		// Newest publish date first: n is 2024-10, b is 2024-2, e is 2023-10 and i is 2023-9.
		assertEquals("[n, b, e, i]", ids(db.getAllIssuesFromDBbyPublishDate()));

		// updateServerVersion sets the server's version name, major and minor, and updateMyVersion
		// sets the installed major and minor. The string reads back all five.
		db.updateServerVersion("i", "2.1", "2", "1");
		db.updateMyVersion("i", "2", "0");
		Issue versions = db.getIssueFromDB("i");
		assertEquals("2.1 2 1 2 0", versions.getContentVersionName() + " " + versions.getContentMajorVersion() + " "
				+ versions.getContentMinorVersion() + " " + versions.getMyContentMajorVersion() + " " + versions.getMyContentMinorVersion());

		// After deleteDB the table is empty, so the count reads zero.
		db.deleteDB();
		assertEquals(0, db.getAllIssueCounter());
	}

	@Test
	public void upgradeFromVersion3KeepsTheIssuesOfMedia20004() {
		Issue downloaded = issue("1", 1, "2023", "12");
		downloaded.setMyContentPath("/mag/1/");
		db.updateIssuesInDB(app, new ArrayList<Issue>(Arrays.asList(downloaded, issue("2", 2, "2023", "11"))));
		db.close();
		// the table of DB version 3: no issue_order, no product_id
		SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("libDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("ALTER TABLE " + LibraryDBHelper.TABLE_NAME_INFO + " DROP COLUMN " + LibraryDBHelper.PRODUCT_ID);
		old.execSQL("ALTER TABLE " + LibraryDBHelper.TABLE_NAME_INFO + " DROP COLUMN " + LibraryDBHelper.ISSUE_ORDER);
		// Stores user version 3, which LibraryDBHandler.open finds on its next open.
		old.setVersion(3);
		old.close();

		// DEF_MEDIA_ID is static and open reads it, so it is set to 20004 only around that call.
		// The finally block restores it even if open throws.
		String media = DEFINE.DEF_MEDIA_ID;
		DEFINE.DEF_MEDIA_ID = "20004";
		try {
			db = LibraryDBHandler.open(app);
		} finally {
			DEFINE.DEF_MEDIA_ID = media;
		}
		// Both rows, and issue 1's local content path, survive the open.
		assertEquals(2, db.getAllIssueCounter());
		assertEquals("/mag/1/", db.getIssueFromDB("1").getMyContentPath());
	}
}
