/*
 * Loads the cached more.xml page for SubMorePaperGridActivity on a background thread, renders it
 * if it parses to a response page, then decides whether to start a network refresh. The
 * constructor can create and show a progress dialog and store it in the activity's mProgressDialog
 * field, which onPostExecute here or the activity's handleResult later dismisses. A refresh runs
 * when the cache is missing or unusable, or when the stored more version differs from the
 * stand-tab last-modify value. It runs as a CacheXmlAsynTask with the same url and with the
 * activity as its handler.
 */
package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class LoadMoreXml extends AsyncTask<String, Void, XmlPage> {
	final SubMorePaperGridActivity activity;

	public LoadMoreXml(SubMorePaperGridActivity activity, Context context, boolean showProgressDialog) {
		this.activity = activity;
		if (showProgressDialog) {
			activity.mProgressDialog = new ProgressDialog(context);
			activity.mProgressDialog.setCancelable(true);
			activity.mProgressDialog.setMessage(activity.getResources().getString(R.string.refreshing_info_content));
			activity.mProgressDialog.show();
		}
	}
	
	/**
	 * Saved by doInBackground so that onPostExecute can pass the same url to the refresh task.
	 */
	private String url;
	
	@Override
	protected XmlPage doInBackground(String... strings) {
		XmlPage xmlPage = null;
		InputStream is;
		url = strings[0];
		
		Log.d("more lastModify = " + activity.prefs.getMoreVer() + ", prefs = " + activity.prefs.getStandTabLastModify());
		// A missing cache file leaves the result null, which sends onPostExecute straight to a
		// network refresh.
		if (!FileUtil.isExist(activity.getCacheDir().getAbsolutePath() + File.separator + "more.xml")) {
			xmlPage = null;
		} else {
			is = null;
			try {
				is = new FileInputStream(activity.getCacheDir().getAbsolutePath()
						+ File.separator + "more.xml");
				PageTypeXmlParser parser = new PageTypeXmlParser();
				xmlPage = (XmlPage) parser.parse(is);
				// A page that is null or not flagged as a response is treated the same as having
				// no cache.
				if (xmlPage == null || (!xmlPage.isResponse())) {
					Log.w("Parser the xml failure when execute the load interactive list task");
					xmlPage = null;
				} else {
					Log.d("more cache file exist");
				}
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				// this file is not exist
				Log.w("load more paper from cache exception. " + e);

			} catch (Exception e) {

				e.printStackTrace();
				Log.w("load more paper from network exception. " + e);
			}finally{
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						// ignored
					}
				}
			}
			
		}
		
		return xmlPage;
	}

	@Override
	protected void onCancelled() {
		activity.mProgressDialog.dismiss();
		activity.finish();
	}

	@Override
	protected void onPostExecute(XmlPage result) {

		// Does not render or refresh once the activity is finishing.
		if (activity.isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		
		if (result != null) {
			if (null != activity.mProgressDialog && activity.mProgressDialog.isShowing()) {
				activity.mProgressDialog.dismiss();
			}
			
			activity.renderGridView(result);
			
			// Returns early only when a non-null stored more version equals the stand-tab
			// last-modify value. Otherwise, as with a null result, control falls through to the
			// refresh below.
			if(null != activity.prefs.getMoreVer() && activity.prefs.getMoreVer().equals(activity.prefs.getStandTabLastModify())){
				return;
			}
		} 
		
			Log.d("------refres more paper xml");
			// Passes the activity, which implements IAsyncTaskHandler, along with the cache name
			// more.xml and the url used for this load.
			new CacheXmlAsynTask(activity, activity, "more.xml", true).execute(url);
	}
}
