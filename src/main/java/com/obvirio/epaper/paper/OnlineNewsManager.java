/*
 * Stores online news items in the online_news table through DatabaseHelper and manages their image
 * cache folders. Items are written one row each, read back a page at a time with top news first,
 * and removed either by a caller's where clause or by the time their task was created. The image
 * cache lives in one folder per day under a base path, and old folders are removed by their
 * modification time, apart from the rows. Every call asks the helper for the writable database,
 * and none of them closes it.
 */
package com.obvirio.epaper.paper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DatabaseHelper.OnlineNewsColumns;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 在线新闻的存储：写入、分页读取、按分类和按时间删除新闻，以及新闻图片缓存目录的管理。
 */
public class OnlineNewsManager {

	private static final String TABLE_NAME = "online_news";

	private Context mContext;
	private DatabaseHelper mDatabaseHelper;

	public OnlineNewsManager(Context context) {
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Makes the dated image cache dir under baseDir, e.g. baseDir/20130319, and returns its path.
	 * A null baseDir (no external storage) gives null.
	 */
	public String createDir(String baseDir, long now) {
		if (baseDir == null) {
			Log.w("online news cache dir is null");
			return null;
		}
		// Formatted in the device's default time zone, so a day's folder follows local midnight.
		File dir = new File(baseDir, new SimpleDateFormat("yyyyMMdd").format(new Date(now)));
		// A failed mkdirs is only logged; the path is returned anyway, so a caller may get a
		// folder that does not exist.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w("can't create online news cache dir " + dir);
		}
		return dir.getAbsolutePath();
	}

	public void addOnlineNewsItem(OnlineNewsInfo info) {
		ContentValues values = new ContentValues();
		// Each field goes to the column of the same name in OnlineNewsColumns; createTaskTime is
		// what deleteExpiredOnlineNewsItems compares against.
		values.put(OnlineNewsColumns.id.toString(), info.getId());
		values.put(OnlineNewsColumns.productId.toString(), info.getProductId());
		values.put(OnlineNewsColumns.title.toString(), info.getTitle());
		values.put(OnlineNewsColumns.subTitle.toString(), info.getSubTitle());
		values.put(OnlineNewsColumns.url.toString(), info.getUrl());
		values.put(OnlineNewsColumns.img.toString(), info.getImg());
		values.put(OnlineNewsColumns.topImg.toString(), info.getTopImg());
		values.put(OnlineNewsColumns.productName.toString(), info.getProductName());
		values.put(OnlineNewsColumns.category.toString(), info.getCategory());
		values.put(OnlineNewsColumns.pubTime.toString(), info.getPubTime());
		values.put(OnlineNewsColumns.createTaskTime.toString(), info.getCeateTaskTime());
		// SQLite has no boolean, so top is stored as 1 or 0 and read back by comparing with 1.
		values.put(OnlineNewsColumns.top.toString(), info.isTop() ? 1 : 0);
		getDatabase().insert(TABLE_NAME, null, values);
	}

	public void deleteOnlineNewsItems(String where) {
		// The where string goes into SQL as it is, with no arguments; a null where deletes every
		// row.
		getDatabase().delete(TABLE_NAME, where, null);
	}

	/**
	 * Rows of the where clause, top news first and otherwise in the order they were written,
	 * count rows from the row start on.
	 */
	public List queryOnlineNewsItems(String where, int start, int count) {
		List results = new ArrayList();
		// The limit "start,count" skips start rows and returns count, e.g. start 20 and count 10
		// give rows 21 to 30 of the sorted result; rowid ASC keeps the insertion order among equal
		// top values.
		Cursor cursor = getDatabase().query(TABLE_NAME, null, where, null, null, null,
				OnlineNewsColumns.top + " DESC, rowid ASC", start + "," + count);
		try {
			while (cursor.moveToNext()) {
				OnlineNewsInfo info = new OnlineNewsInfo();
				// Columns are found by name, so the order of the selected columns does not matter.
				info.setId(getString(cursor, OnlineNewsColumns.id));
				info.setProductId(getString(cursor, OnlineNewsColumns.productId));
				info.setTitle(getString(cursor, OnlineNewsColumns.title));
				info.setSubTitle(getString(cursor, OnlineNewsColumns.subTitle));
				info.setUrl(getString(cursor, OnlineNewsColumns.url));
				info.setImg(getString(cursor, OnlineNewsColumns.img));
				info.setTopImg(getString(cursor, OnlineNewsColumns.topImg));
				info.setProductName(getString(cursor, OnlineNewsColumns.productName));
				info.setCategory(getString(cursor, OnlineNewsColumns.category));
				info.setPubTime(getString(cursor, OnlineNewsColumns.pubTime));
				info.setCeateTaskTime(cursor.getLong(cursor.getColumnIndex(OnlineNewsColumns.createTaskTime.toString())));
				info.setTop(cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.top.toString())) == 1);
				results.add(info);
			}
		} finally {
			// Closed in finally, so an exception while reading a row does not leak the cursor.
			cursor.close();
		}
		return results;
	}

	/** Deletes the news written before ts (ms). */
	public void deleteExpiredOnlineNewsItems(long ts) {
		// The comparison is strict: a row created exactly at ts stays.
		getDatabase().delete(TABLE_NAME, OnlineNewsColumns.createTaskTime + "<?",
				new String[] { String.valueOf(ts) });
	}

	/** Deletes the image cache dirs and files last changed before ts (ms). */
	public void deleteOnlineNewsCacheFiles(long ts) {
		// The base path comes from LocalFileManager under "key_news"; null means it is not
		// available, and nothing is removed.
		String baseDir = new LocalFileManager(mContext).getPath("key_news");
		if (baseDir == null) {
			return;
		}
		// listFiles gives null when the path is not a folder or can't be read.
		File[] files = new File(baseDir).listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Only the entries directly under the base path are dated; an old day folder goes with
			// everything inside it.
			if (files[i].lastModified() < ts) {
				deleteFile(files[i]);
			}
		}
	}

	/**
	 * Depth first: the children are removed before the folder, since a non-empty folder can't be
	 * deleted.
	 */
	private void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		// A failure is only logged and the walk goes on; a file that stays also keeps its parent
		// folder in place.
		if (!file.delete()) {
			Log.w("can't delete " + file);
		}
	}

	private String getString(Cursor cursor, OnlineNewsColumns column) {
		return cursor.getString(cursor.getColumnIndex(column.toString()));
	}

	private SQLiteDatabase getDatabase() {
		return mDatabaseHelper.getWritableDatabase();
	}
}
