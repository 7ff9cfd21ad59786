/*
 * Stores magazine issue records in a single SQLite table and maps them to and from Issue objects.
 * SQLiteOpenHelper calls onCreate to build the table from CREATE_TABLE on a fresh install, or
 * onUpgrade to add newer columns to an older database. Rows are read by column position in
 * getIssueFromCursor and written by column name in getIssueValues, so both must follow the column
 * order and set of CREATE_TABLE. For one media ID, the upgrade rebuilds the table by reading every
 * row, dropping and recreating the table, and inserting the rows again.
 */
package com.dravatix.library.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravatix.library.DEFINE;

import java.util.ArrayList;
import java.util.Iterator;

public class LibraryDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Column order here fixes the positions that getIssueFromCursor reads, from _key at 0 to
	 * product_id at 32, because rows are fetched with a null projection; a new column belongs at
	 * the end, with matching changes in getIssueFromCursor, getIssueValues and onUpgrade.
	 */
	private final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME_INFO + " ("
		+ SEQ + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ISSUE_ID + " TEXT,"
		+ ISSUE_NAME + " TEXT,"
		+ ISSUE_DESC + " TEXT,"
		+ PUBLISH_YEAR + " TEXT,"
		+ PUBLISH_MONTH + " TEXT,"
		+ STATUS + " TEXT,"
		+ EVENT_BADGE + " TEXT,"
		+ CHARGED_ITEM + " TEXT,"      //added DB version 3
		
		+ CONTENT_URL + " TEXT,"
		+ CONTENT_VERSION_NAME + " TEXT,"
		+ CONTENT_MAJOR_VERSION + " TEXT,"
		+ CONTENT_MINOR_VERSION + " TEXT,"
		
		+ REQUIRED_VIEWER_VERSION_NAME + " TEXT,"
		+ REQUIRED_VIEWER_MAJOR_VERSION + " TEXT,"
		+ REQUIRED_VIEWER_MINOR_VERSION + " TEXT,"
		
		+ LARGE_COVER_URL + " TEXT,"
		+ SMALL_COVER_URL + " TEXT,"
		+ PREVIEW_URL1 + " TEXT,"
		+ PREVIEW_URL2 + " TEXT,"
		+ PREVIEW_URL3 + " TEXT,"
		
		+ DOWNLOAD_STOPPED + " TEXT,"
		+ REMEMBER_LAST_VIEW + " TEXT,"
		
		+ MY_CONTENT_PATH + " TEXT,"
		+ MY_LARGE_COVER_PATH + " TEXT,"
		+ MY_SMALL_COVER_PATH + " TEXT,"
		+ MY_PREVIEW_PATH1 + " TEXT,"
		+ MY_PREVIEW_PATH2 + " TEXT,"
		+ MY_PREVIEW_PATH3 + " TEXT,"
		+ MY_CONTENT_MAJOR_VERSION + " TEXT,"
		+ MY_CONTENT_MINOR_VERSION + " TEXT,"
		+ ISSUE_ORDER + " INTEGER,"              //added DB version 4
		+ PRODUCT_ID + " TEXT"              //added DB version 6
		+ ");";
	
	private static String dbName = "libDB";
	/**
	 * Passed to SQLiteOpenHelper; when the stored database has a lower version, onUpgrade runs
	 * with that old version and this value, so raising it needs a matching step in onUpgrade.
	 */
	private static int dbVersion = 6;
	/**
	 * Compared with oldVersion in onUpgrade: a database older than this value lacks the column
	 * named in the constant.
	 */
	private static int DBUPDATE_ADDED_COLUMN_FOR_MAGAZINE_ORDER = 4;	
	private static int DBUPDATE_ADDED_COLUMN_FOR_MAGAZINE_SKU_OLD = 5;	
	private static int DBUPDATE_ADDED_COLUMN_FOR_MAGAZINE_SKU = 6;	

	/**
	 * Name of the table in existing databases; changing the string would make the helper stop
	 * finding previously stored rows.
	 */
	public static final String TABLE_NAME_INFO = "CONTNET_INFO";
	public static final String SEQ = "_key";
	public static final String ISSUE_ID = "issue_id";
	public static final String ISSUE_NAME = "issue_name";
	public static final String ISSUE_DESC = "issue_desc";
	public static final String PUBLISH_YEAR = "publish_year";
	public static final String PUBLISH_MONTH = "publish_month";
	public static final String STATUS = "status";
	public static final String EVENT_BADGE = "event_badge";
	public static final String CHARGED_ITEM = "charged_item";
	
	public static final String CONTENT_URL = "content_url";
	public static final String CONTENT_VERSION_NAME = "content_version_name";
	public static final String CONTENT_MAJOR_VERSION = "content_major_version";
	public static final String CONTENT_MINOR_VERSION = "content_minor_version";
	
	public static final String REQUIRED_VIEWER_VERSION_NAME = "required_viewer_version_name";
	public static final String REQUIRED_VIEWER_MAJOR_VERSION = "required_viewer_major_version";
	public static final String REQUIRED_VIEWER_MINOR_VERSION = "required_viewer_minor_version";
	
	public static final String LARGE_COVER_URL = "large_cover_url";
	public static final String SMALL_COVER_URL = "small_cover_url";
	public static final String PREVIEW_URL1 = "preview_url1";
	public static final String PREVIEW_URL2 = "preview_url2";
	public static final String PREVIEW_URL3 = "preview_url3";
	
	public static final String DOWNLOAD_STOPPED = "download_stopped";
	public static final String REMEMBER_LAST_VIEW = "remember_lastview";
	
	public static final String MY_CONTENT_PATH = "my_content_path";
	public static final String MY_LARGE_COVER_PATH = "my_large_cover_path";
	public static final String MY_SMALL_COVER_PATH = "my_small_cover_path";
	public static final String MY_PREVIEW_PATH1 = "my_preview_path1";
	public static final String MY_PREVIEW_PATH2 = "my_preview_path2";
	public static final String MY_PREVIEW_PATH3 = "my_preview_path3";
	
	public static final String MY_CONTENT_MAJOR_VERSION = "my_content_major_version";
	public static final String MY_CONTENT_MINOR_VERSION = "my_content_minor_version";
	
	public static final String ISSUE_ORDER = "issue_order";   //added DB version 4
	public static final String PRODUCT_ID = "product_id";   //added DB version 6
	
	public LibraryDBHelper(Context context) { 
		super(context, dbName, null, dbVersion); 
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		// Runs only when the database file is first created and builds the full current schema, so
		// a fresh install never passes through the onUpgrade steps.
		_db.execSQL(CREATE_TABLE);	  
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step below tests oldVersion on its own, so a database several versions behind gets
		// every missing step in order: oldVersion 3 adds issue_order and then the product_id step,
		// while oldVersion 5 gets only the product_id step.
		if(oldVersion<newVersion) {
			if(DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "DB onUpgrade");
			if(newVersion > oldVersion) {
				try {
					// Databases at version 2 or below were created without charged_item.
					if(oldVersion <= 2)
						db.execSQL("ALTER TABLE " + TABLE_NAME_INFO + " ADD COLUMN " + CHARGED_ITEM);
					if(oldVersion < DBUPDATE_ADDED_COLUMN_FOR_MAGAZINE_ORDER)
						db.execSQL("ALTER TABLE " + TABLE_NAME_INFO + " ADD COLUMN " + ISSUE_ORDER);
					if(oldVersion < DBUPDATE_ADDED_COLUMN_FOR_MAGAZINE_SKU) {
						// For this media ID the product_id step rebuilds the whole table through
						// updateDBOnlyCine21 instead of a plain ALTER TABLE.
						if("20004".equals(DEFINE.DEF_MEDIA_ID))
							updateDBOnlyCine21(db);
						else
							db.execSQL("ALTER TABLE " + TABLE_NAME_INFO + " ADD COLUMN " + PRODUCT_ID);
					}
				}
				catch(Exception e) { //the database may be broken; recreate it
					e.printStackTrace();
					// Dropping the table discards every stored issue row; onCreate then recreates
					// it empty with the current schema.
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_INFO);
					onCreate(db);
				}				
			}
			else {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_INFO);
				onCreate(db);
			}
		}
	}
	
	/**
	 * Rebuilds the table in place: all rows are read into memory, the table is dropped and
	 * recreated with the current schema, and the rows are inserted again with product_id null and
	 * a new _key from AUTOINCREMENT, since getIssueValues does not carry the old key.
	 */
	private void updateDBOnlyCine21(SQLiteDatabase db) {
		ArrayList<Issue> arrIssues = null;
		try {
			// It runs after the earlier ALTERs in onUpgrade, so by then issue_order is present;
			// product_id (index 32) is not there yet and reads as null.
			arrIssues = getAllIssuesFromDB(db);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// The drop happens even when reading failed; arrIssues is then null and the new table
		// stays empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_INFO);
		onCreate(db);
		
		if(arrIssues != null) {
			try {
				insertAllIssuesToDB(db, arrIssues);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Reads every field by position, so the cursor's columns must be in CREATE_TABLE order, as
	 * they are for the null projection used in getAllIssuesFromDB.
	 */
	Issue getIssueFromCursor(Cursor cur) {
		Issue issue = new Issue();
		
		issue.setSeq(cur.getInt(0));
		issue.setIssueId(cur.getString(1));
		issue.setIssueName(cur.getString(2));
		issue.setIssueDesc(cur.getString(3));
		issue.setPublishYear(cur.getString(4));
		issue.setPublishMonth(cur.getString(5));
		issue.setStatus(cur.getString(6));
		issue.setEventBadge(cur.getString(7));
		issue.setChargedItem(cur.getString(8));
		
		issue.setContentUrl(cur.getString(9));
		issue.setContentVersionName(cur.getString(10));
		issue.setContentMajorVersion(cur.getString(11));
		issue.setContentMinorVersion(cur.getString(12));
		
		issue.setRequiredViewerVersionName(cur.getString(13));
		issue.setRequiredViewerMajorVersion(cur.getString(14));
		issue.setRequiredViewerMinorVersion(cur.getString(15));
		
		issue.setLargeCoverUrl(cur.getString(16));
		issue.setSmallCoverUrl(cur.getString(17));
		
		issue.setPreviewUrl1(cur.getString(18));
		issue.setPreviewUrl2(cur.getString(19));
		issue.setPreviewUrl3(cur.getString(20));
		
		issue.setDownloadStopped(cur.getString(21));
		issue.setRememberLastView(cur.getString(22));
		
		issue.setMyContentPath(cur.getString(23));
		issue.setMyLargeCoverPath(cur.getString(24));
		issue.setMySmallCoverPath(cur.getString(25));
		
		issue.setMyPreviewPath1(cur.getString(26));
		issue.setMyPreviewPath2(cur.getString(27));
		issue.setMyPreviewPath3(cur.getString(28));
		
		issue.setMyContentMajorVersion(cur.getString(29));
		issue.setMyContentMinorVersion(cur.getString(30));
		
		// issue_order is the only column besides _key read as a number.
		issue.setIssueOrder(cur.getInt(31));
		// product_id came with DB version 6; an older table, read while upgrading, lacks it.
		if (cur.getColumnCount() > 32) issue.setProductId(cur.getString(32));

		return issue;
	}
	
	private ArrayList<Issue> getAllIssuesFromDB(SQLiteDatabase db) {
		ArrayList<Issue> issueList = new ArrayList<Issue>();
		// Null projection, selection and ordering return every column of every row, in the order
		// SQLite yields them.
		Cursor cur = db.query(TABLE_NAME_INFO, null, null, null, null, null, null);
		
		if(cur!=null) {
			try {
				while(cur.moveToNext()){			
					Issue issue = getIssueFromCursor(cur);
					issueList.add(issue);
				}
			} finally {
				// Closed in finally so the cursor is released even when mapping a row throws; an
				// empty table gives an empty list.
				cur.close();
			}
		}
		
		return issueList;
	}	
	
	private void insertAllIssuesToDB(SQLiteDatabase db, ArrayList<Issue> arrIssues) {
		Iterator<Issue> iter = arrIssues.iterator();
		Issue issue;
		while(iter.hasNext()) {
			issue = iter.next();
			insertIssueToDB(db, issue);
		}
	}
	
	/**
	 * SEQ is not in the values, so AUTOINCREMENT assigns the key; SQLiteDatabase.insert reports
	 * failure by returning -1, which is ignored here.
	 */
	void insertIssueToDB(SQLiteDatabase db, Issue issue) {
		db.insert(TABLE_NAME_INFO, null, getIssueValues(issue));
	}

	/**
	 * Puts every column except _key, keyed by name, so the column order here does not matter,
	 * unlike in getIssueFromCursor.
	 */
	ContentValues getIssueValues(Issue issue) {
		ContentValues values = new ContentValues();		
		values.put(ISSUE_ID, issue.getIssueId()); 
		values.put(ISSUE_NAME, issue.getIssueName());
		values.put(ISSUE_DESC, issue.getIssueDesc());
		values.put(PUBLISH_YEAR, issue.getPublishYear());
		values.put(PUBLISH_MONTH, issue.getPublishMonth());
		values.put(STATUS, issue.getStatus());
		values.put(EVENT_BADGE, issue.getEventBadge());
		values.put(CHARGED_ITEM, issue.getChargedItem());
				
		values.put(CONTENT_URL, issue.getContentUrl());
		values.put(CONTENT_VERSION_NAME, issue.getContentVersionName());
		values.put(CONTENT_MAJOR_VERSION, issue.getContentMajorVersion());
		values.put(CONTENT_MINOR_VERSION, issue.getContentMinorVersion());
		
		values.put(REQUIRED_VIEWER_VERSION_NAME, issue.getRequiredViewerVersionName());
		values.put(REQUIRED_VIEWER_MAJOR_VERSION, issue.getRequiredViewerMajorVersion());
		values.put(REQUIRED_VIEWER_MINOR_VERSION, issue.getRequiredViewerMinorVersion());
		
		values.put(LARGE_COVER_URL, issue.getLargeCoverUrl());
		values.put(SMALL_COVER_URL, issue.getSmallCoverUrl());
		values.put(PREVIEW_URL1, issue.getPreviewUrl1());
		values.put(PREVIEW_URL2, issue.getPreviewUrl2());
		values.put(PREVIEW_URL3, issue.getPreviewUrl3());
		
		values.put(DOWNLOAD_STOPPED, issue.getDownloadStoped());
		values.put(REMEMBER_LAST_VIEW, issue.getRememberLastView());
		
		values.put(MY_CONTENT_PATH, issue.getMyContentPath());
		values.put(MY_LARGE_COVER_PATH, issue.getMyLargeCoverPath());
		values.put(MY_SMALL_COVER_PATH, issue.getMySmallCoverPath());
		values.put(MY_PREVIEW_PATH1, issue.getMyPreviewPath1());
		values.put(MY_PREVIEW_PATH2, issue.getMyPreviewPath2());
		values.put(MY_PREVIEW_PATH3, issue.getMyPreviewPath3());
		
		values.put(MY_CONTENT_MAJOR_VERSION, issue.getMyContentMajorVersion());
		values.put(MY_CONTENT_MINOR_VERSION, issue.getMyContentMinorVersion());
		
		values.put(ISSUE_ORDER, issue.getIssueOrder());
		values.put(PRODUCT_ID, issue.getProductId());
		
		return values;
	}	
}
