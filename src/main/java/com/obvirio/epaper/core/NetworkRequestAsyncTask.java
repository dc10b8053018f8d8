/*
 * Fetches one xml page off the UI thread and delivers an AsyncTaskResult to an IAsyncTaskHandler
 * on the UI thread. execute takes the URL as its first argument. doInBackground requests and
 * parses the page and asks for a progress update so the spinner shows on the UI thread;
 * onPostExecute closes the spinner and calls the handler. Failures never reach the caller as
 * exceptions: they arrive as an unsuccessful result carrying a NetworkConnectionException.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.InputStream;

/**
 * GETs a page, parses it with PageTypeXmlParser and hands the result to the handler.
 */
public class NetworkRequestAsyncTask extends AsyncTask<String, Integer, AsyncTaskResult> {

	private final Context mContext;
	private final IAsyncTaskHandler mHandler;
	private final boolean mShowProgress;
	/**
	 * Used only in the log message for unexpected failures.
	 */
	private final int mType;
	private ProgressDialog mProgress;

	public NetworkRequestAsyncTask(Context context, IAsyncTaskHandler handler, boolean showProgress, int type) {
		mContext = context;
		mHandler = handler;
		mShowProgress = showProgress;
		mType = type;
	}

	@Override
	protected AsyncTaskResult doInBackground(String... params) {
		// The dialog cannot be shown from this thread, so a progress update makes onProgressUpdate
		// show it on the UI thread.
		if (mShowProgress)
			this.publishProgress(0);
		InputStream inputStream = null;
		try {
			inputStream = new NetworkRequest(mContext).buildRequestInputStream(params[0], "GET", null);
			XmlObject xo = new PageTypeXmlParser().parse(inputStream);
			// Any parse result that is not an XmlPage is reported as error code 1016.
			if (!(xo instanceof XmlPage)) {
				return new AsyncTaskResult(false, new NetworkConnectionException(1016));
			}
			AsyncTaskResult result = new AsyncTaskResult(true);
			result.setXmlObject(xo);
			return result;
		} catch (NetworkConnectionException e) {
			return new AsyncTaskResult(false, e);
		} catch (Exception e) {
			Log.w("request page failed (type " + mType + "): " + e);
			return new AsyncTaskResult(false, new NetworkConnectionException(1016));
		} finally {
			// The stream is closed on every path, and a failing close is ignored so it cannot
			// replace the result.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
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
		// With no handler, the result is dropped.
		if (mHandler != null)
			mHandler.handleResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mShowProgress) {
			// The dialog is built once and reused. It is cancelable, and no cancel listener is set
			// here, so cancelling it only hides it while the request goes on.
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
