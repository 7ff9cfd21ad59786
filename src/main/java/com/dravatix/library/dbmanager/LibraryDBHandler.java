package com.dravatix.library.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dravatix.library.DEFINE;

import java.util.ArrayList;

/**
 * The app's issue table, opened on LibraryDBHelper (its schema, upgrade, positional reads and
 * column values). Callers open, use and close it under the Object.class monitor.
 */
public class LibraryDBHandler {

	// the columns only the device writes; a sync from the server keeps them
	private static final String[] LOCAL_COLUMNS = {
		LibraryDBHelper.DOWNLOAD_STOPPED, LibraryDBHelper.REMEMBER_LAST_VIEW,
		LibraryDBHelper.MY_CONTENT_PATH, LibraryDBHelper.MY_LARGE_COVER_PATH, LibraryDBHelper.MY_SMALL_COVER_PATH,
		LibraryDBHelper.MY_PREVIEW_PATH1, LibraryDBHelper.MY_PREVIEW_PATH2, LibraryDBHelper.MY_PREVIEW_PATH3,
		LibraryDBHelper.MY_CONTENT_MAJOR_VERSION, LibraryDBHelper.MY_CONTENT_MINOR_VERSION };

	/**
	 * The issue id is bound as an argument, never spliced into the SQL.
	 */
	private static final String WHERE_ISSUE_ID = LibraryDBHelper.ISSUE_ID + "=?";
	private static final String BY_ORDER = LibraryDBHelper.ISSUE_ORDER;

	private LibraryDBHelper helper;
	private SQLiteDatabase db;

	private LibraryDBHandler(Context context) {
		helper = new LibraryDBHelper(context);
		// The database is opened for writing here, and every method uses it until close().
		db = helper.getWritableDatabase();
	}

	public static LibraryDBHandler open(Context context) {
		return new LibraryDBHandler(context);
	}

	public void close() {
		helper.close();
	}

	// empties the issue table (another login's issues)
	public void deleteDB() {
		db.delete(LibraryDBHelper.TABLE_NAME_INFO, null, null);
	}

	/**
	 * Inserts the issues the table lacks and updates the server's columns of the ones it holds,
	 * keeping their local columns. Deletes none.
	 */
	public boolean updateIssuesInDB(Context context, ArrayList<Issue> issueList) {
		// One transaction covers the whole list: either every issue is written or none is.
		db.beginTransaction();
		try {
			for (Issue issue : issueList) {
				ContentValues values = helper.getIssueValues(issue);
				for (String column : LOCAL_COLUMNS) {
					values.remove(column);
				}
				// When no row has this id, the issue is new and is inserted with all its columns,
				// local ones included.
				if (db.update(LibraryDBHelper.TABLE_NAME_INFO, values, WHERE_ISSUE_ID, new String[] { issue.getIssueId() }) == 0) {
					helper.insertIssueToDB(db, issue);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "LibraryDBHandler:updateIssuesInDB");
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	// writes every column of the issue
	public boolean updateIssue(Issue issue) {
		// Unlike updateIssuesInDB, this overwrites the local columns too. Returns false when no
		// row has the id.
		return update(issue.getIssueId(), helper.getIssueValues(issue));
	}

	public Issue getIssueFromDB(String issueId) {
		ArrayList<Issue> list = query(WHERE_ISSUE_ID, new String[] { issueId }, null);
		// Returns null when no row has the id, and the first match when several do.
		return list.size() > 0 ? list.get(0) : null;
	}

	public ArrayList<Issue> getAllIssuesFromOrder() {
		return query(null, null, BY_ORDER);
	}

	// the issues whose issue_order is below maxOrder
	public ArrayList<Issue> getAllIssuesFromOrder(int maxOrder) {
		// The cast makes the comparison numeric. For example, maxOrder 5 returns orders 0 to 4,
		// sorted by order.
		return query(LibraryDBHelper.ISSUE_ORDER + " < CAST(? AS INTEGER)", new String[] { String.valueOf(maxOrder) }, BY_ORDER);
	}

	// the issues whose content is installed or whose download has begun
	public ArrayList<Issue> getAllIssuesDownloaded() {
		// An empty path counts as not installed, the same as null.
		return query("(" + LibraryDBHelper.MY_CONTENT_PATH + " IS NOT NULL AND " + LibraryDBHelper.MY_CONTENT_PATH + " != ?) OR "
				+ LibraryDBHelper.DOWNLOAD_STOPPED + " = ?", new String[] { "", "Y" }, BY_ORDER);
	}

	// newest first
	public ArrayList<Issue> getAllIssuesFromDBbyPublishDate() {
		// The casts sort numerically, so month "10" comes before "9" within a year, not after it.
		return query(null, null, "CAST(" + LibraryDBHelper.PUBLISH_YEAR + " AS INTEGER) DESC, CAST("
				+ LibraryDBHelper.PUBLISH_MONTH + " AS INTEGER) DESC");
	}

	public int getAllIssueCounter() {
		return (int) DatabaseUtils.queryNumEntries(db, LibraryDBHelper.TABLE_NAME_INFO);
	}

	public void updateServerVersion(String issueId, String versionName, String major, String minor) {
		ContentValues values = new ContentValues();
		values.put(LibraryDBHelper.CONTENT_VERSION_NAME, versionName);
		values.put(LibraryDBHelper.CONTENT_MAJOR_VERSION, major);
		values.put(LibraryDBHelper.CONTENT_MINOR_VERSION, minor);
		// The row count from update is dropped, so an unknown id silently changes nothing.
		update(issueId, values);
	}

	public void updateMyVersion(String issueId, String major, String minor) {
		ContentValues values = new ContentValues();
		values.put(LibraryDBHelper.MY_CONTENT_MAJOR_VERSION, major);
		values.put(LibraryDBHelper.MY_CONTENT_MINOR_VERSION, minor);
		update(issueId, values);
	}

	private boolean update(String issueId, ContentValues values) {
		return db.update(LibraryDBHelper.TABLE_NAME_INFO, values, WHERE_ISSUE_ID, new String[] { issueId }) > 0;
	}

	// every column in table order, as getIssueFromCursor reads them
	private ArrayList<Issue> query(String selection, String[] args, String orderBy) {
		ArrayList<Issue> issueList = new ArrayList<Issue>();
		// Null columns selects every column, in table order, for getIssueFromCursor.
		Cursor cur = db.query(LibraryDBHelper.TABLE_NAME_INFO, null, selection, args, null, null, orderBy);
		while (cur.moveToNext()) {
			issueList.add(helper.getIssueFromCursor(cur));
		}
		cur.close();
		return issueList;
	}
}
