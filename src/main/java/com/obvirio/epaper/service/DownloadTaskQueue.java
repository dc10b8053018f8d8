/*
 * A list of download tasks whose copy-on-write storage lets readers iterate while another thread
 * adds or removes tasks.
 */
package com.obvirio.epaper.service;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载任务队列; the service's worker writes it while the screens read it.
 */
public class DownloadTaskQueue extends CopyOnWriteArrayList<DownloadXebPaperTask> {
	private static final long serialVersionUID = 1L;
}
