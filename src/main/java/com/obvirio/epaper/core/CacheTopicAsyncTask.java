/*
 * Downloads either the full or the user's topic XML into a fixed file in the app cache dir and
 * reports the outcome to an IAsyncTaskHandler on the UI thread. doInBackground picks the source
 * and file from params[0], may raise a spinner through publishProgress, and copies the response
 * into the file. Each failure becomes an unsuccessful AsyncTaskResult carrying a
 * NetworkConnectionException. onPostExecute dismisses the spinner and forwards the result.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Cache the the topic information in the background. The cached page type is
 * 'all' or 'self'.
 *
 */
public class CacheTopicAsyncTask extends AsyncTask<Boolean, Integer, AsyncTaskResult> {
	
	private final Context mContext;
	private final IAsyncTaskHandler mHandler;
	private ProgressDialog mProgress = null;
	/**
	 * When false, publishProgress is never called, so no dialog is ever created.
	 */
	private final boolean mShowProgress;
	
	public CacheTopicAsyncTask(Context context, IAsyncTaskHandler handler, boolean showProgress) {
		mContext = context;
		mHandler = handler;
		mShowProgress = showProgress;
	}

	@Override
	protected AsyncTaskResult doInBackground(Boolean... params) {
		String urlStr = null;
		String filePath = null;

		// True selects the 'all' feed and allTopic.xml; false selects the user feed and
		// myTopic.xml, the same names LoadTopicAsyncTask reads back.
		if (params[0]) {
			// all
			urlStr = "http://msg.example/sjbmsg/mncp/iapwis/topic.do?fn=all";
			filePath = mContext.getCacheDir().getAbsolutePath()
					+ File.separator + "allTopic.xml";
		} else {
			// self
			urlStr = "http://msg.example/sjbmsg/mncp/iapwis/topic.do?fn=usr";
			filePath = mContext.getCacheDir().getAbsolutePath()
					+ File.separator + "myTopic.xml";
		}

		NetworkRequest request = new NetworkRequest(mContext);
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {
			if (mShowProgress)
				this.publishProgress(0);
			// The request is opened before the old file is touched, so a connection failure
			// returns early and leaves the previous cache file in place.
			inputStream = request.buildRequestInputStream(urlStr,
					"GET", null);
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
				file = new File(filePath);
			}

			file.createNewFile();
			fos = new FileOutputStream(file);

			byte[] buf = new byte[2048];
			while (true) {
				int len = inputStream.read(buf);
				// read returns -1 at end of stream, which ends the loop; everything before it is
				// written in chunks of up to 2048 bytes.
				if (len <= 0) {
					break;
				}
				fos.write(buf, 0, len);
			}

			fos.flush();
			fos.close();

		}catch(FileNotFoundException e){
			e.printStackTrace();
			return new AsyncTaskResult(false, new NetworkConnectionException(1011));
		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			return new AsyncTaskResult(false, new NetworkConnectionException(e
					.getMsgType()));
		} catch (Exception e) {
			e.printStackTrace();
			return new AsyncTaskResult(false, new NetworkConnectionException(
					0));
		} finally {
			// Runs on every path, including the early error returns, so both streams are released
			// whichever way the copy ends.
			try {
				if (fos != null)
					fos.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return new AsyncTaskResult(true);
	}


	@Override
	protected void onCancelled() {
		super.onCancelled();
		// AsyncTask calls onCancelled instead of onPostExecute, so a cancelled run never notifies
		// the handler; only the spinner is dismissed.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}		
	}

	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		super.onPostExecute(result);
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		if (mHandler != null)
			mHandler.handleResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mShowProgress) {
			// The dialog is built on the UI thread the first time progress is published and is
			// reused after that.
			if (mProgress == null) {
				mProgress = new ProgressDialog(mContext);
				mProgress.setCancelable(true);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setIndeterminate(true);
				mProgress.setMessage(mContext.getString(R.string.msg_loading_wait));
			}
			mProgress.show();
		}
	}
}
