/*
 * Stores LocalPaperInfo objects in the local_paper table through the connection shared by
 * DatabaseHelper. open must run first, since every method uses the static db under dbLock.
 * toValues and fromCursor are the only translation between object and row, so a new column goes
 * into both and into LocalPaperColumns. Every write casts its Cache to LocalPaperInfo, so another
 * Cache subtype throws ClassCastException.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地报纸 (the papers on the shelf), table local_paper, keyed by uuid.
 * */
public class LocalPaperPersistence extends DatabaseHelper implements CachePersistence {

	/** subTitles are stored joined by this separator */
	private static final String SUBTITLE_SEPARATOR = "\n";

	public LocalPaperPersistence(final Context context) {
		super(context);
	}

	public LocalPaperPersistence(final Context context, final SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public synchronized void close() {
	}

	public int delete(final Expression expression) {
		synchronized (dbLock) {
			// Returns the number of rows deleted; an Expression without terms gives a null clause
			// and removes every paper.
			return db.delete(this.getTableName(), expression.toSql(), null);
		}
	}

	public String getTableName() {
		return "local_paper";
	}

	public long insert(final Cache cache) {
		synchronized (dbLock) {
			// Returns the new row id, or -1 when SQLite rejects the row, for example on a
			// duplicate uuid.
			return db.insert(this.getTableName(), null, toValues((LocalPaperInfo) cache));
		}
	}

	/**
	 * Inserts the paper or replaces the row with the same uuid.
	 */
	public int merge(Cache cache) {
		synchronized (dbLock) {
			// replace deletes any row with the same uuid and inserts the new one, so every column
			// is taken from cache.
			long rowId = db.replace(this.getTableName(), null, toValues((LocalPaperInfo) cache));
			// Maps SQLite's -1 failure to 0 rows and any row id to 1.
			return rowId == -1 ? 0 : 1;
		}
	}

	public void open() {
		openDB();
	}

	/**
	 * A null expression or one without terms returns every paper. Never null.
	 */
	public List query(final Expression expression) {
		synchronized (dbLock) {
			String selection = null;
			if (expression != null) {
				selection = expression.toSql();
			}
			final List localPapers = new ArrayList();
			// All columns with no grouping, ordering or limit, so papers come in SQLite's storage
			// order.
			final Cursor cursor = db.query(false, this.getTableName(), null, selection, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					localPapers.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			// The papers are fully built by now, so nothing reads the cursor after it is closed.
			cursor.close();
			return localPapers;
		}
	}

	/**
	 * Rewrites every column of the row whose uuid is key.
	 */
	public int update(String key, Cache cache) {
		synchronized (dbLock) {
			// Returns the number of rows changed, 0 when no row has that uuid; the uuid column
			// itself is also rewritten from cache.
			return db.update(this.getTableName(), toValues((LocalPaperInfo) cache),
					LocalPaperColumns.uuid + "=?", new String[] { key });
		}
	}

	/**
	 * Rewrites only the given columns (LocalPaperColumns names) of the row whose uuid is key.
	 */
	public int update(String key, Cache cache, String[] fields) {
		synchronized (dbLock) {
			final ContentValues all = toValues((LocalPaperInfo) cache);
			final ContentValues values = new ContentValues();
			for (int i = 0; i < fields.length; i++) {
				// Values pass as strings; SQLite's INTEGER affinity stores numeric text like "12"
				// as a number again.
				values.put(fields[i], all.getAsString(fields[i]));
			}
			return db.update(this.getTableName(), values, LocalPaperColumns.uuid + "=?", new String[] { key });
		}
	}

	private ContentValues toValues(final LocalPaperInfo paper) {
		final ContentValues values = new ContentValues();
		values.put(LocalPaperColumns.uuid.toString(), paper.getUuid());
		values.put(LocalPaperColumns.msgId.toString(), paper.getMsgId());
		values.put(LocalPaperColumns.paperTitle.toString(), paper.getPaperTitle());
		// Subtitles are joined by a newline: {"A", "B"} is stored as "A\nB", and a subtitle that
		// itself holds a newline comes back as two.
		values.put(LocalPaperColumns.subTitles.toString(), TextUtils.join(SUBTITLE_SEPARATOR, paper.getSubTitles()));
		values.put(LocalPaperColumns.productId.toString(), paper.getProductId());
		values.put(LocalPaperColumns.productName.toString(), paper.getProductName());
		values.put(LocalPaperColumns.filePath.toString(), paper.getFilePath());
		values.put(LocalPaperColumns.thumbnailFilePath.toString(), paper.getThumbnailFilePath());
		values.put(LocalPaperColumns.vType.toString(), paper.getvType());
		values.put(LocalPaperColumns.fileSize.toString(), paper.getFileSize());
		values.put(LocalPaperColumns.pubTime.toString(), paper.getPubTime());
		values.put(LocalPaperColumns.createTaskTime.toString(), paper.getCreateTaskTime());
		values.put(LocalPaperColumns.lastReadTime.toString(), paper.getLastReadTime());
		values.put(LocalPaperColumns.lastReadPosition.toString(), paper.getLastReadPosition());
		values.put(LocalPaperColumns.skinId.toString(), paper.getSkinId());
		// Booleans are stored as 1 or 0, and fromCursor reads any value above 0 as true.
		values.put(LocalPaperColumns.isRead.toString(), paper.isRead() ? 1 : 0);
		values.put(LocalPaperColumns.isLock.toString(), paper.isLock() ? 1 : 0);
		values.put(LocalPaperColumns.url.toString(), paper.getUrl());
		return values;
	}

	private LocalPaperInfo fromCursor(final Cursor c) {
		final LocalPaperInfo paper = new LocalPaperInfo();
		// Columns are found by name, so their order in the table does not matter.
		paper.setUuid(c.getString(c.getColumnIndex(LocalPaperColumns.uuid.toString())));
		paper.setMsgId(c.getString(c.getColumnIndex(LocalPaperColumns.msgId.toString())));
		paper.setPaperTitle(c.getString(c.getColumnIndex(LocalPaperColumns.paperTitle.toString())));
		final String subTitles = c.getString(c.getColumnIndex(LocalPaperColumns.subTitles.toString()));
		// A null or empty column gives an empty array rather than {""}.
		paper.setSubTitles(TextUtils.isEmpty(subTitles) ? new String[0] : subTitles.split(SUBTITLE_SEPARATOR));
		paper.setProductId(c.getString(c.getColumnIndex(LocalPaperColumns.productId.toString())));
		paper.setProductName(c.getString(c.getColumnIndex(LocalPaperColumns.productName.toString())));
		paper.setFilePath(c.getString(c.getColumnIndex(LocalPaperColumns.filePath.toString())));
		paper.setThumbnailFilePath(c.getString(c.getColumnIndex(LocalPaperColumns.thumbnailFilePath.toString())));
		paper.setvType(c.getString(c.getColumnIndex(LocalPaperColumns.vType.toString())));
		paper.setFileSize(c.getLong(c.getColumnIndex(LocalPaperColumns.fileSize.toString())));
		paper.setPubTime(c.getLong(c.getColumnIndex(LocalPaperColumns.pubTime.toString())));
		paper.setCreateTaskTime(c.getLong(c.getColumnIndex(LocalPaperColumns.createTaskTime.toString())));
		paper.setLastReadTime(c.getLong(c.getColumnIndex(LocalPaperColumns.lastReadTime.toString())));
		paper.setLastReadPosition(c.getInt(c.getColumnIndex(LocalPaperColumns.lastReadPosition.toString())));
		paper.setSkinId(c.getInt(c.getColumnIndex(LocalPaperColumns.skinId.toString())));
		paper.setRead(c.getInt(c.getColumnIndex(LocalPaperColumns.isRead.toString())) > 0);
		paper.setLock(c.getInt(c.getColumnIndex(LocalPaperColumns.isLock.toString())) > 0);
		paper.setUrl(c.getString(c.getColumnIndex(LocalPaperColumns.url.toString())));
		return paper;
	}
}
