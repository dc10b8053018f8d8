/*
 * Stores reading bookmarks in the "bookmarks" table. insert flattens a Bookmark's paper id,
 * position, percent, description and creation time into columns. query rebuilds Bookmark objects,
 * including their row id, from the rows an Expression selects, and delete removes the rows it
 * selects. Each of these three holds dbLock around its use of the db handle, and open() delegates
 * to openDB() of DatabaseHelper.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkPersistence extends DatabaseHelper implements CachePersistence {

	public BookmarkPersistence(final Context context) {
		super(context);
	}

	public BookmarkPersistence(final Context context, final SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public synchronized void close() {
	}

	/**
	 * The expression's SQL is used as the whole WHERE clause, with no bound arguments. The result
	 * is the number of rows SQLiteDatabase reports as deleted.
	 */
	public int delete(final Expression expression) {
		int nAffectedRows = 0;
		synchronized (dbLock) {
			final String selection = expression.toSql();
			nAffectedRows = db.delete(getTableName(), selection, null);
		}
		return nAffectedRows;
	}

	public String getTableName() {
		return "bookmarks";
	}

	/**
	 * A non-Bookmark Cache fails the cast with ClassCastException. The id column is not written
	 * here. The result is the row id from SQLiteDatabase.insert, which is -1 if the insert fails.
	 */
	public long insert(final Cache cache) {
		long nRowId = -1;
		synchronized (dbLock) {
			final ContentValues initialValues = new ContentValues();
			final Bookmark bookmark = (Bookmark) cache;
			initialValues.put(BookmarkColumns.paperId.toString(), bookmark.getPaperId());
			initialValues.put(BookmarkColumns.position.toString(), bookmark.getPosition());
			initialValues.put(BookmarkColumns.percent.toString(), bookmark.getPercent());
			initialValues.put(BookmarkColumns.description.toString(), bookmark.getDescription());
			// The creation time goes into the createTaskTime column, which query reads back into
			// setCreateTime.
			initialValues.put(BookmarkColumns.createTaskTime.toString(), bookmark.getCreateTime());
			nRowId = db.insert(this.getTableName(), null, initialValues);
		}
		return nRowId;
	}

	public int merge(Cache newObj) {
		return 0;
	}

	public void open() {
		openDB();
	}

	/**
	 * A null expression leaves selection null, so every row is returned. When no row matches, the
	 * result is an empty list, not null.
	 */
	public List query(final Expression expression) {
		List bookmarks = null;
		synchronized (dbLock) {

			String selection = null;
			if (expression != null) {
				selection = expression.toSql();
			}
			final Cursor cursor = db.query(false, this.getTableName(), null, selection, null, null, null, null, null);
			bookmarks = new ArrayList();
			// moveToFirst is false on an empty cursor, so the do-while body runs only when at
			// least one row exists.
			if (cursor.moveToFirst()) {
				do {
					final Bookmark bookmark = new Bookmark();
					bookmark.setId(cursor.getInt(cursor.getColumnIndex(BookmarkColumns.id.toString())));
					bookmark.setPaperId(cursor.getString(cursor.getColumnIndex(BookmarkColumns.paperId.toString())));
					bookmark.setPosition(cursor.getInt(cursor.getColumnIndex(BookmarkColumns.position.toString())));
					bookmark.setPercent(cursor.getFloat(cursor.getColumnIndex(BookmarkColumns.percent.toString())));
					bookmark.setDescription(cursor.getString(cursor.getColumnIndex(BookmarkColumns.description.toString())));
					bookmark.setCreateTime(cursor.getLong(cursor.getColumnIndex(BookmarkColumns.createTaskTime.toString())));
					bookmarks.add(bookmark);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return bookmarks;
	}

	public int update(String action, Cache cache) {
		return 0;
	}

	public int update(String whereClause, Cache object, String[] attributes) {
		return 0;
	}
}
