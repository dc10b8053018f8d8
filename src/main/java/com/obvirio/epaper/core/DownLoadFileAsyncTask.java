/*
 * Downloads a file over HTTP into a cache directory, with a horizontal progress dialog and an
 * optional completion callback. Callers set it up through the setters before execute. download
 * checks the response, writes the body to the path from buildCachedFilePath and publishes byte
 * counts. onProgressUpdate turns these counts into a percentage and sends an upgrade broadcast.
 * onPostExecute passes the saved path to the listener on success.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;

import org.apache.http.HttpResponse;

public class DownLoadFileAsyncTask extends AsyncTask<String, Integer, AsyncTaskResult> {
  
	private Context mContext;
	private String mFileName;
	private ProgressDialog mProgress = null;
	private boolean mShowProgress = true;
	private String mCachePath;
	private onDownloadFinishedListener mListener;
	/**
	 * Interface definition for a callback to be invoked when a Download finished
	 */
	public interface onDownloadFinishedListener {
		void onDownloadFinished(String filepath);
	}

	/**
	 * The number of progress updates spread evenly over the download; at zero or below, every read
	 * publishes progress.
	 */
	private int mUpdateTimes;
	private boolean mCancelled = false;
	
	public void setSaveFileName(String name) {
		mFileName = name;
	}
	
	public void setShowProgressDialog(boolean show) {
		mShowProgress = show;
	}
	
	public void setCachePath(String dest) {
		mCachePath = dest;
	}
	
	public DownLoadFileAsyncTask(Context context) {
		mContext = context;
		
		mProgress = new ProgressDialog(mContext);
		mProgress.setCancelable(true);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setIndeterminate(false);
		mProgress.setMax(100);
	}
	
	
	private void sendBroadcast(){
		 Intent intent =new Intent();        
		 intent.setAction("com.obvirio.epaper.docool.cssn.action.client.upgrade");
		 mContext.sendBroadcast(intent);
	}
   
   
	/**
	 * An empty mCachePath is replaced with the app cache dir and kept, and a "/" is added when it
	 * is missing: "/data/x" with "a.apk" gives "/data/x/a.apk". When onPostExecute calls this
	 * again, it gets the same path.
	 */
	private String buildCachedFilePath() {
		if (TextUtils.isEmpty(mCachePath)) {
			mCachePath = mContext.getCacheDir().getAbsolutePath();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(mCachePath);
		if (mCachePath.endsWith("/") == false) {
			sb.append("/");
		}
		sb.append(mFileName);
		return sb.toString();
	}
	
	private void download(String url) throws InvalidAlgorithmParameterException, IOException, NetworkConnectionException {
		if (TextUtils.isEmpty(mFileName)) {
			mFileName = "download.temp";
		}
		NetworkRequest request = new NetworkRequest(mContext);
		HttpResponse response = request.buildHttpClientResponse(url, "GET", null, null);
		
		int code = 0;
		// Only 2xx codes pass: 206/100 is 2, while 404/100 is 4 and throws.
		if ((code = response.getStatusLine().getStatusCode()) / 100 != 2) {
			throw new NetworkConnectionException("Bad respose code:" + String.valueOf(code));
		}
		
		InputStream is = response.getEntity().getContent();
		long total = response.getEntity().getContentLength();
		// A missing length, reported as -1, or an empty body is rejected, because the dialog
		// maximum and the percentages are based on this total.
		if (total <= 0) {
			throw new NetworkConnectionException("Unknow file size"); 
		}
		
		if (is == null) {
			throw new NetworkConnectionException("InputStream is null");
		}
		
		if (mShowProgress)
			publishProgress(0);
		
		String filepath = buildCachedFilePath();	
		File destFile = new File(filepath);
		// Any earlier file at the path is removed first, so a failed or cancelled download leaves
		// only the bytes read so far.
		if (destFile.exists()) {
			destFile.delete();
		}
		FileOutputStream fos = new FileOutputStream(destFile);
		if (mShowProgress && mProgress != null && total > 0) {
			// The dialog maximum becomes the byte total, so progress values are byte counts, not
			// percents.
			mProgress.setMax((int)total);
		}
		byte buffer[] = new byte[1024];
		int readCount = 0, sum = 0, next = 0;
		try {
			// isCancelled is checked before each read, so a cancel stops the copy; the finally
			// block closes both streams either way.
			while (isCancelled() == false && (readCount = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
				sum += readCount;
				if (mShowProgress == false)
					continue;
				// With mUpdateTimes 10 and a total of 10000 bytes, progress is published on the
				// first read and then each time sum passes another 1000 bytes.
				if (mUpdateTimes > 0) {
					if (sum >= next) {
						publishProgress(sum);
						next += total / mUpdateTimes;
					}
				} else {
					publishProgress(sum);
				}
			}
		} finally {
			is.close();
			fos.close();
		}
	}  
	
	@Override
	protected AsyncTaskResult doInBackground(String... params) {
       
		if (params.length <= 0) {
			return new AsyncTaskResult(false, new InvalidAlgorithmParameterException("params less than 1"));
		}
					
		String url = params[0];
		try {
			download(url);
		} catch (InvalidAlgorithmParameterException e) {
			return new AsyncTaskResult(false, e);
		} catch (IOException e) {
			return new AsyncTaskResult(false, e);
		} catch (NetworkConnectionException e) {
			return new AsyncTaskResult(false, e);
		}
		
		return new AsyncTaskResult(true);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mCancelled = true;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		super.onPostExecute(result);
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
				
		// Cancelled runs get onCancelled instead of this method, so the listener hears only of
		// complete, successful downloads.
		if (mListener != null && result.isSuccess()) {
			mListener.onDownloadFinished(buildCachedFilePath());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		if (mShowProgress && mProgress != null) {
			int max = mProgress.getMax();
			// The product is taken as a long because 30,000,000 bytes times 100 would overflow an
			// int. For a 2000-byte maximum and 1000 bytes read, percent is 50.
			int percent = (int) (values[0] * 100L / max);
			mProgress.setProgress(values[0]);
			mProgress.setSecondaryProgress(percent);
			mProgress.show();
			// The broadcast is sent whenever the percent is a multiple of 5, including the first
			// update at 0 and repeated updates that land on the same multiple.
			if(percent%5==0){
				sendBroadcast();
			}
		}
	}

	public void setMessage(String message) {
		if (mProgress != null)
			mProgress.setMessage(message);
	}
	
	public void setTitle(String title) {
		if (mProgress != null)
			mProgress.setTitle(title);
	}

	public void setFinishedListener(onDownloadFinishedListener listener) {
		mListener = listener;
	}
	
}
