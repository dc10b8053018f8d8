/*
 * Manages the shelf of downloaded papers through the persistence classes: each call opens its own
 * LocalPaperPersistence, DeletedPaperPersistence or PayInfoPersistence, runs one query, insert,
 * update or delete, and closes it again, so nothing stays open between calls. Deleting a paper
 * removes its files and bookmarks before its row, and a locked paper is never deleted. Expiry
 * counts whole days of the configured save period back from now, against a paper's createTaskTime
 * and against a deleted record's pubTime. Read state, lock state and read position are set on the
 * given info object first, and then only those columns are updated by uuid.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.cache.PayInfo;
import com.obvirio.epaper.db.DatabaseHelper.DeletedPaperColumns;
import com.obvirio.epaper.db.DatabaseHelper.LocalPaperColumns;
import com.obvirio.epaper.db.DatabaseHelper.PayInfoColumns;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.db.PayInfoPersistence;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.reader.Bookmark;
import com.obvirio.epaper.util.Common;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 书架管理: the papers on the shelf (table local_paper and their files), the deleted-paper
 * records and the pay records.
 */
public class PaperShelfManager implements IPaperShelfManager {

	/**
	 * Milliseconds in a day; the L keeps the product in long arithmetic.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private Context mContext;

	private ConfigureManager mConfigureManager;

	public PaperShelfManager(Context context) {
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
	}

	/**
	 * Callers must close the returned persistence when done.
	 */
	private LocalPaperPersistence openLocal() {
		LocalPaperPersistence persistence = new LocalPaperPersistence(mContext);
		persistence.open();
		return persistence;
	}

	/**
	 * 整理书架: drops the rows whose paper file is gone (only while the storage is there).
	 */
	public void cleanShelf() {
		// Without external storage every file check would fail, so the shelf is left alone instead
		// of being emptied.
		if (!Common.isExternalStorageAvailable()) {
			return;
		}
		LocalPaperPersistence persistence = openLocal();
		for (Iterator it = persistence.query(null).iterator(); it.hasNext();) {
			LocalPaperInfo info = (LocalPaperInfo) it.next();
			// A row with no path, or a path that no longer exists, counts as a lost paper.
			if (info.getFilePath() == null || !new File(info.getFilePath()).exists()) {
				Log.i("clean shelf: " + info.getFilePath());
				// Rows are matched by uuid; bookmarks and the thumbnail are not touched here.
				persistence.delete(new Expression().eq(LocalPaperColumns.uuid.toString(), info.getUuid()));
			}
		}
		persistence.close();
	}

	public List loadPaperList() {
		LocalPaperPersistence persistence = openLocal();
		List list = persistence.query(null);
		persistence.close();
		return list;
	}

	public int statisticsPaperCount() {
		// Loads every row just to count them.
		return loadPaperList().size();
	}

	public int statisticsUnreadPaper() {
		LocalPaperPersistence persistence = openLocal();
		// isRead is stored as 0 or 1; unread means 0.
		int count = persistence.query(new Expression().eq(LocalPaperColumns.isRead.toString(), 0)).size();
		persistence.close();
		return count;
	}

	/**
	 * Deletes the file, the thumbnail, the bookmarks and the row; a locked paper stays.
	 */
	public boolean deletePaper(LocalPaperInfo info) {
		// A null or locked paper gives false without touching anything.
		if (info == null || info.isLock()) {
			return false;
		}
		if (info.getFilePath() != null) {
			// File deletions are not checked; the row goes even if a file stays behind.
			new File(info.getFilePath()).delete();
		}
		if (info.getThumbnailFilePath() != null) {
			new File(info.getThumbnailFilePath()).delete();
		}
		BookmarkManager bookmarkManager = new BookmarkManager(mContext);
		// Bookmarks are removed one by one through BookmarkManager; a null list means there are
		// none.
		List bookmarks = bookmarkManager.getBookmarks(info);
		for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
			bookmarkManager.deleteBookmark((Bookmark) bookmarks.get(i));
		}
		LocalPaperPersistence persistence = openLocal();
		int count = persistence.delete(new Expression().eq(LocalPaperColumns.uuid.toString(), info.getUuid()));
		persistence.close();
		// True only when a row with this uuid was removed.
		return count > 0;
	}

	/**
	 * 记录已删除的报纸, so the query does not download it again.
	 */
	public void addPaperToDeletedPaper(LocalPaperInfo info) {
		DeletedPaperPersistence persistence = new DeletedPaperPersistence(mContext);
		persistence.open();
		persistence.insert(info);
		persistence.close();
	}

	/**
	 * Writes only the named columns of info to the row with its uuid; true when at least one row
	 * was updated.
	 */
	private boolean updatePaper(LocalPaperInfo info, String[] fields) {
		LocalPaperPersistence persistence = openLocal();
		int count = persistence.update(info.getUuid(), info, fields);
		persistence.close();
		return count > 0;
	}

	public boolean lockPaper(LocalPaperInfo info) {
		// The object is changed before the update, so it matches the row afterwards.
		info.setLock(true);
		return updatePaper(info, new String[] { LocalPaperColumns.isLock.toString() });
	}

	public boolean unlockPaper(LocalPaperInfo info) {
		info.setLock(false);
		return updatePaper(info, new String[] { LocalPaperColumns.isLock.toString() });
	}

	public void readPaper(LocalPaperInfo info) {
		info.setRead(true);
		// The read time is the current wall-clock time in milliseconds.
		info.setLastReadTime(System.currentTimeMillis());
		updatePaper(info, new String[] { LocalPaperColumns.isRead.toString(), LocalPaperColumns.lastReadTime.toString() });
	}

	public void updatePaperLastReadPosition(LocalPaperInfo info, int blockId) {
		info.setLastReadPosition(blockId);
		updatePaper(info, new String[] { LocalPaperColumns.lastReadPosition.toString() });
	}

	public boolean queryLocalPaper(LocalPaperInfo info) {
		// Delegates to PaperShelfUtil.isDuplicatedTask by msgId; no persistence is opened here.
		return PaperShelfUtil.isDuplicatedTask(info.getMsgId(), mContext);
	}

	public boolean queryPayInfo(LocalPaperInfo info) {
		PayInfoPersistence persistence = new PayInfoPersistence(mContext);
		persistence.open();
		Expression expression = new Expression();
		// A paid record is one with this msgId and isPay 1; any match makes the result true.
		expression.eq(PayInfoColumns.msgId.toString(), info.getMsgId());
		expression.eq(PayInfoColumns.isPay.toString(), 1);
		List list = persistence.query(expression);
		persistence.close();
		return !list.isEmpty();
	}

	public void addPayInfo(PayInfo info) {
		PayInfoPersistence persistence = new PayInfoPersistence(mContext);
		persistence.open();
		persistence.insert(info);
		persistence.close();
	}

	private long expiredBefore() {
		// Example: with 7 save days the cutoff is now minus 604800000 ms.
		return System.currentTimeMillis() - mConfigureManager.getPaperSaveDays() * ONE_DAY;
	}

	/**
	 * Unless papers are kept for ever: deletes the unlocked papers received before the save period.
	 */
	public void removeExpiredPaper() {
		// When papers are kept for ever, nothing expires.
		if (mConfigureManager.shouldSavePaperForever()) {
			return;
		}
		long before = expiredBefore();
		for (Iterator it = loadPaperList().iterator(); it.hasNext();) {
			LocalPaperInfo info = (LocalPaperInfo) it.next();
			// A locked paper stays even after the cutoff; deletePaper would refuse it anyway.
			if (!info.isLock() && info.getCreateTaskTime() < before) {
				Log.i("remove expired paper " + info.getMsgId());
				// The list was loaded once before the loop, so rows deleted here don't disturb the
				// iteration.
				deletePaper(info);
			}
		}
	}

	/**
	 * Deleted-paper records live as long as the papers would: unless papers are kept for ever, the
	 * records of papers published before the save period go.
	 */
	public void removeExpiredDeletePaperRecord() {
		if (mConfigureManager.shouldSavePaperForever()) {
			return;
		}
		long before = expiredBefore();
		DeletedPaperPersistence persistence = new DeletedPaperPersistence(mContext);
		persistence.open();
		for (Iterator it = persistence.query(null).iterator(); it.hasNext();) {
			LocalPaperInfo info = (LocalPaperInfo) it.next();
			if (info.getPubTime() < before) {
				Expression expression = new Expression();
				// Deletes by msgId, so every record sharing that msgId goes at once.
				expression.eq(DeletedPaperColumns.msgId.toString(), info.getMsgId());
				persistence.delete(expression);
			}
		}
		persistence.close();
	}
}
