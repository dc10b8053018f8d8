/*
 * Collects image sources to cache, then runs one CacheImageAsynTask per source on a five-thread
 * pool and relays their results. addCacheImage keys each source by its md5 in two maps and appends
 * the key to a list. execute walks that list in order and passes the target path and the shared
 * mHandler to each task. Only successful results reach the IAsyncTaskHandler.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * cache the image from network to local cache path
 * 
 */
public class CacheImgAsyntaskQueue {
	// the handler of the result
	private IAsyncTaskHandler handler;
	// used to record the image src and id ...
	// <imageid,src>
	private HashMap imageMap;
	// <imageid,type>
	private HashMap typeMap;
	// the queue of image to be cached
	private ArrayList imageIds;

	private ExecutorService executor;
	private Context mContext;

	public CacheImgAsyntaskQueue(Context context, IAsyncTaskHandler handler) {
		this.mContext = context;
		this.handler = handler;
		imageMap = new HashMap();
		typeMap = new HashMap();
		imageIds = new ArrayList();
		// using the fixed thread pool to execute the task
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * @param type
	 *            used to get the file name when processing the cache
	 * @param src
	 *            used to download the image from the network
	 */
	public void addCacheImage(Integer type, String src) {
		if (TextUtils.isEmpty(src)) {
			Log.w("The src of the image is NULL.");
		}

		String imageId = null;
		try {
			imageId = Common.md5(src);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(imageId)) {
			Log.w("The imageId is NULL.");
		}

		imageMap.put(imageId, src);
		typeMap.put(imageId, type);
		// The same src added twice gives the same key, so the maps keep only the latest type, but
		// the list holds the key twice and execute submits two tasks for it.
		imageIds.add(imageId);
	}

	public void execute(String path) {
		CacheImageAsynTask task;
		for (int i = 0; i < imageIds.size(); i++) {
			task = new CacheImageAsynTask(mContext, path, mHandler);
			task.init((String) imageIds.get(i), (String) imageMap
					.get(imageIds.get(i)), (Integer) typeMap.get(imageIds
					.get(i)));
			executor.execute(task);
		}
		// the tasks handed over still run; the pool's threads end after them
		executor.shutdown();
	}

	/**
	 * handle the message from the background task every time
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleResult(msg);
		}
	};

	public void handleResult(Message msg) {
		AsyncTaskResult result = (AsyncTaskResult) msg.obj;
		// Null and failed results are dropped without notice.
		if (result != null && result.isSuccess()) {
			handler.handleResult(result);
		}
	}

	/**
	 * Clears only the pending entries; tasks that execute has already submitted keep running and
	 * still deliver results.
	 */
	public void stop() {
		imageIds.clear();
		imageMap.clear();
		typeMap.clear();

	}
}
