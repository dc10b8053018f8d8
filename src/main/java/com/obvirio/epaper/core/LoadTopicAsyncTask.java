/*
 * Serves the cached 'all' or user topic list first, then refreshes it from the network.
 * doInBackground parses the cached file chosen by params[0]. onPostExecute forwards a successful
 * result, then starts a CacheTopicAsyncTask with this object as its handler. When that download
 * succeeds, handleResult reparses the new file and forwards it; a failed download is forwarded
 * unchanged.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Load the 'all' or 'self' topic information from the local cache path, then
 * refresh the cached file from the network.
 * 
 */
public class LoadTopicAsyncTask extends AsyncTask<Boolean, Integer, AsyncTaskResult> implements IAsyncTaskHandler {

	private final Context mContext;
	private final IAsyncTaskHandler mHandler;
	private boolean mLoadAllTopics;
	/**
	 * Static, so all instances share it: starting a refresh cancels the one started by any earlier
	 * LoadTopicAsyncTask.
	 */
	private static CacheTopicAsyncTask sLastTask;

	public LoadTopicAsyncTask(Context context, IAsyncTaskHandler handler) {
		mContext = context;
		mHandler = handler;
		mLoadAllTopics = true;
	}

	private AsyncTaskResult loadTopicFromFile() {
		AsyncTaskResult result;
		String filepath;
		if (mLoadAllTopics) {
			filepath = mContext.getCacheDir() + File.separator + "allTopic.xml";
		} else {
			filepath = mContext.getCacheDir() + File.separator + "myTopic.xml";
		}
		// A missing cache file gives a failed result with no exception, which onPostExecute does
		// not forward, so the caller first hears from the network refresh.
		if (FileUtil.isExist(filepath)) {
			FileInputStream fis;
			XmlObject xo;
			try {
				fis = new FileInputStream(filepath);
				xo = new PageTypeXmlParser().parse(fis);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return new AsyncTaskResult(false, new NetworkConnectionException(1011));
			} catch (ParserException e) {
				e.printStackTrace();
				return new AsyncTaskResult(false, new NetworkConnectionException(1016));
			}
			
			if (xo == null) {
				result = new AsyncTaskResult(false, new NetworkConnectionException(1016));
			} else if (xo instanceof XmlPage) {
				result = new AsyncTaskResult(true);
				result.setXmlObject(xo);
			} else {
				result = new AsyncTaskResult(false, new NetworkConnectionException(1016));
			}
		} else {
			result = new AsyncTaskResult(false);
		}
		return result;
	}

	@Override
	protected AsyncTaskResult doInBackground(Boolean... params) {
		mLoadAllTopics = params[0];

		return loadTopicFromFile();
	}

	@Override
	public void handleResult(AsyncTaskResult result) {
		// The success result from CacheTopicAsyncTask carries no data, so it is replaced by
		// parsing the freshly written file.
		if (result.isSuccess()) {
			result = loadTopicFromFile();
		}

		if (mHandler != null)
			mHandler.handleResult(result);
	}

	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		super.onPostExecute(result);
		if (mHandler != null && result.isSuccess()) {
			mHandler.handleResult(result);
		}
		
		// download xml task cancel
		if (sLastTask != null && sLastTask.getStatus() == Status.RUNNING) {
			// cancel(false) does not interrupt the download, but the old task then gets
			// onCancelled instead of onPostExecute, so its result never reaches this handler.
			sLastTask.cancel(false);
		}
		sLastTask = new CacheTopicAsyncTask(mContext, this, false);
		sLastTask.execute(mLoadAllTopics);
	}
}
