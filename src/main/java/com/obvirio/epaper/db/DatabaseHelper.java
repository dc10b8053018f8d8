/*
 * Defines the app's SQLite schema of five tables and manages the one connection that every
 * subclass reads and writes. Subclasses call openDB before touching the static db and hold dbLock
 * around each statement, so all tables share one handle. The enums list each table's columns.
 * Their names are the keys the persistence classes put into ContentValues and look up in cursors,
 * so they must match the column names in onCreate.
 */
package com.obvirio.epaper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database. All helpers share one static connection (db, guarded by dbLock); openDB
 * reopens it after closeDB, because MainActivity closes it while the service keeps using it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "epaper.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Null until openDB and again after closeDB; statements on it must run inside synchronized
	 * (dbLock).
	 */
	protected static SQLiteDatabase db;
	protected static final Object dbLock = new Object();

	private final Context mContext;

	public enum BookmarkColumns {
		id, paperId, position, percent, description, createTaskTime
	}

	public enum DeletedPaperColumns {
		msgId, pubTime
	}

	public enum PayInfoColumns {
		id, msgId, isPay
	}

	public enum LocalPaperColumns {
		uuid, msgId, paperTitle, subTitles, productId, productName, filePath, thumbnailFilePath, vType,
		fileSize, pubTime, createTaskTime, lastReadTime, lastReadPosition, skinId, isRead, isLock, url
	}

	public enum OnlineNewsColumns {
		id, productId, title, subTitle, url, img, topImg, productName, category, pubTime, createTaskTime, top
	}

	public DatabaseHelper(Context context) {
		this(context, null);
	}

	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, paperId TEXT, position INTEGER, percent REAL, description TEXT, createTaskTime INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS local_deleted_paper (msgId TEXT, pubTime INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS pay_info (id TEXT, msgId TEXT, isPay INTEGER)");
		// uuid is the primary key, which LocalPaperPersistence.merge relies on to replace an
		// existing row.
		database.execSQL("CREATE TABLE IF NOT EXISTS local_paper (uuid TEXT PRIMARY KEY, msgId TEXT, paperTitle TEXT, subTitles TEXT, productId TEXT, productName TEXT, filePath TEXT, thumbnailFilePath TEXT, vType TEXT, fileSize INTEGER, pubTime INTEGER, createTaskTime INTEGER, lastReadTime INTEGER, lastReadPosition INTEGER, skinId INTEGER, isRead INTEGER, isLock INTEGER, url TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS online_news (id TEXT PRIMARY KEY, productId TEXT, title TEXT, subTitle TEXT, url TEXT, img TEXT, topImg TEXT, productName TEXT, category TEXT, pubTime TEXT, createTaskTime INTEGER, top INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any version change drops every table, losing all stored papers, bookmarks, pay info and
		// news, before recreating the schema.
		database.execSQL("DROP TABLE IF EXISTS bookmarks");
		database.execSQL("DROP TABLE IF EXISTS local_deleted_paper");
		database.execSQL("DROP TABLE IF EXISTS pay_info");
		database.execSQL("DROP TABLE IF EXISTS local_paper");
		database.execSQL("DROP TABLE IF EXISTS online_news");
		onCreate(database);
	}

	/**
	 * (Re)opens the shared connection when it is missing, closed or on another database file.
	 */
	public void openDB() {
		synchronized (dbLock) {
			// The path test also reopens when the shared handle belongs to a different file than
			// this helper's DATABASE_NAME.
			if (db == null || !db.isOpen()
					|| !db.getPath().equals(mContext.getDatabasePath(DATABASE_NAME).getPath())) {
				// getWritableDatabase creates the file and runs onCreate or onUpgrade as needed.
				db = getWritableDatabase();
			}
		}
	}

	public void closeDB() {
		synchronized (dbLock) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			// Reset to null so the next openDB opens a new handle.
			db = null;
		}
	}
}
