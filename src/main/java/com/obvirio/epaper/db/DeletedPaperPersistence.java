/*
 * Records papers removed from local storage in the "local_deleted_paper" table, keeping only each
 * paper's msgId and pubTime. insert writes those two fields from a LocalPaperInfo, and query turns
 * the matching rows back into LocalPaperInfo objects with only those fields set. delete drops the
 * rows an Expression selects, and each of these operations holds dbLock while it uses db.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地报纸删除
 * */
public class DeletedPaperPersistence extends DatabaseHelper implements CachePersistence {

	public DeletedPaperPersistence(final Context context) {
		super(context);
	}

	public DeletedPaperPersistence(final Context context, final SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public synchronized void close() {
	}

	/**
	 * The expression's SQL becomes the WHERE clause as is. The result is the number of rows
	 * deleted.
	 */
	public int delete(final Expression expression) {
		int nAffectedRows = 0;
		synchronized (dbLock) {
			final String selection = expression.toSql();
			nAffectedRows = db.delete(this.getTableName(), selection, null);
		}
		return nAffectedRows;
	}

	public String getTableName() {
		return "local_deleted_paper";
	}

	/**
	 * Only msgId and pubTime are stored, so any other LocalPaperInfo state is lost here. The
	 * result is -1 if SQLiteDatabase.insert fails.
	 */
	public long insert(final Cache cache) {
		long nRowId = -1;
		synchronized (dbLock) {
			final ContentValues initialValues = new ContentValues();
			final LocalPaperInfo localPaper = (LocalPaperInfo) cache;
			initialValues.put(DeletedPaperColumns.msgId.toString(), localPaper.getMsgId());
			initialValues.put(DeletedPaperColumns.pubTime.toString(), localPaper.getPubTime());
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

	public List query(final Expression expression) {
		List localPapers = null;
		synchronized (dbLock) {

			// A null expression means no WHERE clause, so every recorded deletion is listed.
			String selection = null;
			if (expression != null) {
				selection = expression.toSql();
			}
			final Cursor cursor = db.query(false, this.getTableName(), null, selection, null, null, null, null, null);
			localPapers = new ArrayList();
			// An empty table or no match leaves the returned list empty rather than null.
			if (cursor.moveToFirst()) {
				do {
					final LocalPaperInfo localPaper = new LocalPaperInfo();
					localPaper.setMsgId(cursor.getString(cursor.getColumnIndex(DeletedPaperColumns.msgId.toString())));
					localPaper.setPubTime(cursor.getLong(cursor.getColumnIndex(DeletedPaperColumns.pubTime.toString())));
					localPapers.add(localPaper);
				} while (cursor.moveToNext());
			}
			// The cursor is closed while dbLock is still held, before the list is returned.
			cursor.close();
		}
		return localPapers;
	}

	public int update(String action, Cache cache) {
		return 0;
	}

	public int update(String whereClause, Cache object, String[] attributes) {
		return 0;
	}
}
