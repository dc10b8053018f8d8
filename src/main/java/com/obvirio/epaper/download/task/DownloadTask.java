/*
 * Base for download task records: a Cache that reports whether it is running or stopped.
 */
package com.obvirio.epaper.download.task;

import com.obvirio.epaper.cache.Cache;

/**
 * 下载任务
 */
public abstract class DownloadTask extends Cache {
	private static final long serialVersionUID = 1L;

	public abstract boolean isDownloading();

	public abstract boolean isStop();
}
