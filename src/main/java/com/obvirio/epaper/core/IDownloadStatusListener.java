/*
 * Told the task, with true when its download runs and false when it is paused.
 */
package com.obvirio.epaper.core;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;

/**
 * 下载任务的暂停/继续
 */
public interface IDownloadStatusListener {
	void onDownloadStatusChanged(DownloadXebPaperTask task, boolean downloading);
}
