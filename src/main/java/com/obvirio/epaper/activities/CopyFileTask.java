/*
 * Runs a file copy on a worker thread and reports the outcome as a short toast on the UI thread.
 * doInBackground takes the source and destination from the first two params. It returns false for
 * an empty path and asks FileUtil to scan the destination only after the copy succeeded.
 * onPostExecute then picks the success or failure message.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.R;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ToastUtil;

/**
 * Copies an image to the picture folder off the UI thread; the params are the source path and the
 * destination path.
 */
class CopyFileTask extends AsyncTask<String, Void, Boolean>{
	final XebPaperReaderActivity mActivity;

	CopyFileTask(XebPaperReaderActivity activity) {
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// At least two params are required; with fewer, the array index fails on the worker
		// thread.
		String srcPath = params[0];
		String destPath= params[1];
		
		Boolean isResult = false;
		// Missing paths count as a failure and get the failure toast.
		boolean isValid = !TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(destPath);
		if(!isValid){
			Log.w("unexcepted source path or destination path.");
			return false;
		}
		
		// copyFileTo's boolean is both the scan condition and the task result.
		isResult = FileUtil.copyFileTo(srcPath, destPath);
		if(isResult){
			// Only a successful copy is scanned.
			FileUtil.fileScan(mActivity, destPath);
		}
		return isResult;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// No toast once the activity is finishing; otherwise the application context is used.
		if(mActivity.isFinishing()){
			Log.w(getClass().getName() + " is finishing.");
			return ;
		}
		
		if(result){
			ToastUtil.ToastShort(mActivity.getApplication(), R.string.image_saved);
		}else{
			ToastUtil.ToastShort(mActivity.getApplication(), R.string.image_save_failed);
		}
	}
}
