/*
 * Loads one news page into the reader's pager. The constructor takes the pager's current view and
 * shows its loading state. The background step only stores the url and cache file name.
 * onPostExecute then runs on the UI thread and passes the url to the activity's renderWebView.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.log.Log;

import java.io.File;

class LoadNewsContentTask extends AsyncTask<String, Void, String> {
	final OnlineNewsReaderActivity activity;
	private String cacheFileName;
	private View view;
	private String url;

	/**
	 * The view is fixed here, so the page that gets rendered is the one that was current when the
	 * task was built. A later swipe does not change it.
	 */
	public LoadNewsContentTask(OnlineNewsReaderActivity activity) {
		this.activity = activity;
		int currentItem = activity.mNewsContentViewPager.getCurrentItem();
		this.view = (View) activity.mListPagerViews.get(currentItem);

		if (this.view != null)
			activity.setWebViewLoading(this.view);
	}

	@Override
	protected String doInBackground(String... params) {
		// params must hold the url first and the cache file name second, which is the order
		// loadNewsContent passes them in.
		this.url = params[0];
		this.cacheFileName = params[1];

		return "OK";
	}

	@Override
	protected void onPostExecute(String result) {
		if (!TextUtils.isEmpty(result)) {
			String relativePath = this.activity.getCacheDir()
					.getAbsolutePath()
					+ File.separator + this.cacheFileName;

			this.activity.renderWebView(view, url);
		} else {
			Log.d("---------refresh = " + this.cacheFileName);
			Log.d("url = " + this.url);

			new CacheXmlAsynTask(this.activity, this.activity,
					this.cacheFileName, false).execute(new String[] { this.url });
		}

	}
}
