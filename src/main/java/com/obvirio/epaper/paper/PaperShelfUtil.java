/*
 * Checks whether a download task would duplicate a paper already on the shelf, by querying local
 * paper rows for one with the task's msgId.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.db.DatabaseHelper.LocalPaperColumns;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.util.List;

public final class PaperShelfUtil {
	/**
	 * 判断一个下载任务是否是重复
	 * @param downloadXebPaperTask 下载任务
	 * @param context 上下文
	 * @return
	 */
	public static final boolean isDuplicatedTask(DownloadXebPaperTask downloadXebPaperTask, Context context){
		// A null task is never a duplicate, and no query runs for it.
		return downloadXebPaperTask == null ? false : isDuplicatedTask(downloadXebPaperTask.getMsgId(), context);
	}
	
	public static final boolean isDuplicatedTask(String msgId, Context context){
		LocalPaperPersistence persistence = new LocalPaperPersistence(context);
		persistence.open();
		Expression expression = new Expression();
		expression.eq(LocalPaperColumns.msgId.toString(), msgId);
		List paperList = persistence.query(expression);
		persistence.close();
		// One matching row is enough; a null result counts as none.
		return paperList != null ? paperList.size() > 0 : false;
	}
}
