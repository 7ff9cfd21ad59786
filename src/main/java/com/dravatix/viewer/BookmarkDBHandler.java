package com.dravatix.viewer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's bookmarks: one row per bookmarked page of an issue. close() is SQLiteOpenHelper's.
 */
public class BookmarkDBHandler extends SQLiteOpenHelper {

	private static final String DB_NAME = "bookmark.db";
	private static final String TABLE = "bookmark";

	private SQLiteDatabase db;

	private BookmarkDBHandler(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static BookmarkDBHandler open(Context context) {
		BookmarkDBHandler handler = new BookmarkDBHandler(context);
		// The database opens writable here, so a failure to open throws from open() and not from a
		// later delete.
		handler.db = handler.getWritableDatabase();
		return handler;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so the same page can be stored twice.
		db.execSQL("CREATE TABLE " + TABLE + " (issue_id TEXT NOT NULL, page TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only schema so far
	}

	public void deleteAllBookmarks(String issueId) {
		// Removes every bookmark of the issue. An unknown id deletes nothing.
		db.delete(TABLE, "issue_id = ?", new String[] { issueId });
	}
}
