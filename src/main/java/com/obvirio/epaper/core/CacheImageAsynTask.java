/*
 * Loads one image on a worker thread and reports to a Handler. run works out the file, downloads
 * it if absent, decodes it, and always posts exactly one message whose obj is the result. init
 * must be called before run; calling init again lets the same object load another image.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Loads one image: from dirPath/imageId when cached (the cache dir when dirPath is null),
 * otherwise downloads src there first. Sends an AsyncTaskResult to the handler.
 */
public class CacheImageAsynTask implements Runnable {

	private final Context mContext;
	private final String mDirPath;
	private final Handler mHandler;
	private String mImageId;
	private String mSrc;
	private Integer mType;

	public CacheImageAsynTask(Context context, String dirPath, Handler handler) {
		mContext = context;
		mDirPath = dirPath;
		mHandler = handler;
	}

	public void init(String imageId, String src, Integer type) {
		mImageId = imageId;
		mSrc = src;
		mType = type;
	}

	public void run() {
		AsyncTaskResult result;
		try {
			// Images go to dirPath when one was given, otherwise to the app's cache dir.
			String dir = mDirPath != null ? mDirPath : mContext.getCacheDir().getAbsolutePath();
			File file = new File(dir, mImageId);
			// A file already present is decoded without any network access.
			if (!file.exists()) {
				download(file);
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			// A file that will not decode is deleted, so the next request downloads it again
			// instead of failing every time.
			if (bitmap == null) {
				file.delete();
				result = new AsyncTaskResult(false);
			} else {
				result = new AsyncTaskResult(true);
				result.setInfo(mImageId);
				result.setBitmap(bitmap);
				result.setType(mType);
			}
		} catch (Exception e) {
			// Any failure, including a null image id or a network error, becomes a failed result,
			// and the handler still gets a message.
			Log.w("cache image failed " + mSrc + " : " + e);
			result = new AsyncTaskResult(false, e);
		}
		// Posting the message hands the bitmap over to the handler's thread.
		Message msg = mHandler.obtainMessage();
		msg.obj = result;
		mHandler.sendMessage(msg);
	}

	private void download(File file) throws Exception {
		// Creates the folders so the temp file can be opened.
		file.getParentFile().mkdirs();
		// Bytes go to a .tmp file and are renamed to the real name only after the stream ends, so
		// a broken download leaves no partial file under the name run checks.
		File temp = new File(file.getAbsolutePath() + ".tmp");
		InputStream is = new NetworkRequest(mContext).buildRequestInputStream(mSrc, "GET", null);
		FileOutputStream fos = new FileOutputStream(temp);
		try {
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even when a write fails.
			fos.close();
			is.close();
		}
		temp.renameTo(file);
	}
}
