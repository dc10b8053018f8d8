/*
 * The in-process binder the download service hands to screens, which use it to read the shared
 * queue, route messages through a Handler and drive each task's start, stop, delete and lock
 * state.
 */
package com.obvirio.epaper.service;

import android.os.Handler;

import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

/**
 * 本地(同进程)绑定下载服务的接口
 */
public interface IBinderService {
	DownloadTaskQueue getDownloadQueue();

	void refreshQueryTask(boolean notify, String productTypes);

	void setHandler(Handler handler);

	void startTask(DownloadTask task);

	void stopTask(DownloadTask task);

	void delTask(DownloadTask task);

	void lockTask(DownloadTask task);

	void unlockTask(DownloadXebPaperTask task);
}
