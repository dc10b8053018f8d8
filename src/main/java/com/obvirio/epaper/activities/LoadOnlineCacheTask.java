/*
 * Shows a tab's cached XML first, then refreshes it from the server. The constructor records the
 * cache type on the activity and shows the activity's shared progress dialog. doInBackground
 * parses the named file from the app cache directory into an XmlPage and returns null when the
 * name is null, the file is missing or parsing fails. Unless the activity is finishing,
 * onPostExecute renders the page for the online tab type, closes the dialog, then starts
 * CacheXmlAsynTask with the same url and file name to fetch fresh data.
 */
package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 先从缓存文件中读取xml并显示，完成后再从服务器刷新缓存
 */
class LoadOnlineCacheTask extends AsyncTask<String, Void, XmlPage> {
	private final ViewOnlineNewsActivity activity;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so no
	 * locking is needed.
	 */
	private String url;
	private String cacheFileName;

	/**
	 * Sets the activity's mCacheType and shows a cancelable progress dialog at once. The dialog is
	 * closed after a cache render or by a later result handler.
	 */
	public LoadOnlineCacheTask(ViewOnlineNewsActivity activity, Context context, int type) {
		this.activity = activity;
		// Kept on the activity, where onPostExecute reads it back to decide whether to render.
		activity.mCacheType = type;
		activity.mProgressDialog = new ProgressDialog(context);
        activity.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		activity.mProgressDialog.setCancelable(true);
		activity.mProgressDialog.setMessage(activity.getResources().getString(
				R.string.paper_Is_Loading));
		activity.mProgressDialog.show();
	}

	// 读取缓存文件并解析
	@Override
	protected XmlPage doInBackground(String... params) {
		XmlPage xmlPage = null;
		// params[0] is the server url, params[1] the cache file name inside getCacheDir.
		url = params[0];
		cacheFileName = params[1];
		Log.d("----online news tab cacheFileName = " + cacheFileName
				+ ", online tab lastModify = "
				+ activity.prefs.getOnlineNewsTabLastModify());
		if (cacheFileName != null) {
			// 如果cache exist 直接读取cache
			StringBuilder cachePath = new StringBuilder();
			cachePath.append(activity.getCacheDir().getAbsolutePath())
					.append(File.separator).append(cacheFileName);

			// A missing or unparsable cache yields null. The server refresh below still runs.
			if (FileUtil.isExist(cachePath.toString())) {

				FileInputStream result = null;
				try {
					result = new FileInputStream(cachePath.toString());
					// Simply get the xml object after parsing the
					// inputstream
					PageTypeXmlParser parser = new PageTypeXmlParser();
					// The cast expects PageTypeXmlParser to return an XmlPage.
					xmlPage = (XmlPage) parser.parse(result);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ParserException e) {
					e.printStackTrace();
				} finally {
					try {
						// Closed in finally, so the file handle is released when parsing fails
						// too.
						if (result != null)
							result.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.i("---------" + cacheFileName + " exist-------");
			}

		}

		return xmlPage;
	}

	@Override
	protected void onPostExecute(XmlPage xmlPage) {

		// A finishing activity gets neither a render nor the server refresh.
		if (activity.isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
			// 这里不关闭进度框
		}

		if (xmlPage != null) {
			Log.d("CACHE_TYPE----" + activity.mCacheType);
			// Only the online tab's type is rendered.
			if (activity.mCacheType == activity.CACHE_TYPE_ONLINE_TAB) {
				activity.renderOnlineNewsTabView(xmlPage);
				if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
					activity.mProgressDialog.dismiss();
				}

			}

		}
		// 加载缓存中有的xml文件完成后，刷新缓存
		Log.d("---------refresh = " + cacheFileName);
		Log.d("url = " + url);

		// Runs whether or not the cache was read. handleResult matches the refreshed tab by its
		// cache file name.
		new CacheXmlAsynTask(activity, activity,
				cacheFileName, true).execute(new String[]{url});
	}
}
