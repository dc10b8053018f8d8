/*
 * Stores PayInfo records (uuid, message id and a paid flag) in the pay_info table through the db
 * handle and lock inherited from DatabaseHelper. Writes map the boolean flag to 1 or 0, and query
 * maps any positive stored value back to true, so both directions must stay in step. Every method
 * that touches db synchronizes on dbLock, which serializes these calls against one another.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.PayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买信息的本地持久化DAO.
 */
public class PayInfoPersistence extends DatabaseHelper implements CachePersistence {

	/**
	 * 创建新的对象.
	 * @param context
	 *            .
	 */
	public PayInfoPersistence(Context context) {
        super(context);
    }

	/**
	 * 创建新的对象.
	 * @param context
	 *            .
	 * @param factory
	 *            .
	 */
	public PayInfoPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	@Override
	public synchronized void close() {
	}

	@Override
	public int delete(Expression expr) {
		synchronized (dbLock) {
			String sSQL = expr.toSql();
			// The Expression's SQL text is used as the whole WHERE clause with no bound arguments;
			// the return is the number of rows removed.
			int count = db.delete(getTableName(), sSQL, null);
			return count;
		}
	}

	@Override
	public String getTableName() {
		return "pay_info";
	}

	@Override
	public long insert(Cache entity) {
		synchronized (dbLock) {
			ContentValues values = new ContentValues();
			// Callers must pass a PayInfo; any other Cache type fails this cast with
			// ClassCastException.
			PayInfo info = (PayInfo) entity;
			values.put(PayInfoColumns.id.toString(),
					info.getUuid());
			values.put(PayInfoColumns.msgId.toString(),
					info.getMsgId());
			if (info.getIsPay()) {
				values.put(PayInfoColumns.isPay.toString(),
						Integer.valueOf(1));
			} else {
				values.put(PayInfoColumns.isPay.toString(),
						Integer.valueOf(0));
			}
			// Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert fails.
			return db.insert(getTableName(), null, values);
		}
	}

	@Override
	public int merge(Cache entity) {
		return 0;
	}

	@Override
	public void open() {
		openDB();
	}

	@Override
	public List query(Expression expr) {
		synchronized (dbLock) {
			List paperList = null;
			// A null expression gives a null selection, which makes the query return every row of
			// the table.
			String sSQL = (expr != null) ? expr.toSql() : null;
			Cursor c = db.query(false, getTableName(), null, sSQL, null,
					null, null, null, null);
			paperList = new ArrayList();
			// An empty result skips the loop, so the method returns an empty list rather than
			// null.
			if (c.moveToFirst()) {
				do {
					PayInfo info = new PayInfo();
					info.setUuid(c.getString(c
							.getColumnIndex(PayInfoColumns.id.toString())));
					info.setMsgId(c.getString(c
							.getColumnIndex(PayInfoColumns.msgId.toString())));
					int isPay = c.getInt(c
							.getColumnIndex(PayInfoColumns.isPay.toString()));
					if(isPay > 0){
						info.setIsPay(true);
					}else{
						info.setIsPay(false);
					}
					paperList.add(info);
				} while (c.moveToNext());
			}
			c.close();
			return paperList;
		}
	}

	@Override
	public int update(String primaryKey, Cache entity) {
		synchronized (dbLock) {
			// Rows are matched on the id column, which insert fills from getUuid.
			String sSQL = "id=?";
			ContentValues values = new ContentValues();
			PayInfo info = (PayInfo) entity;
			// The id column is also rewritten from the entity's uuid, so an entity whose uuid
			// differs from primaryKey moves the matched row to a new id.
			values.put(PayInfoColumns.id.toString(),
					info.getUuid());
			values.put(PayInfoColumns.msgId.toString(),
					info.getMsgId());
			if (info.getIsPay()) {
				values.put(PayInfoColumns.isPay.toString(),
						Integer.valueOf(1));
			} else {
				values.put(PayInfoColumns.isPay.toString(),
						Integer.valueOf(0));
			}
			int count = db.update(getTableName(), values, sSQL,
					new String[] { String.valueOf(primaryKey) });
			return count;
		}
	}

	@Override
	public int update(String primaryKey, Cache entity, String[] fields) {
		return 0;
	}
}
