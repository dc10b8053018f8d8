/*
 * Fetches one page of news XML for a category, parses it and hands the outcome to the activity on
 * the UI thread. doInBackground wraps success, or any exception, in an AsyncTaskResult built by
 * activity.buildResult with the category as its info. handleOnlineNews therefore always gets a
 * result. The category and the row offset are fixed at construction and passed back to
 * handleOnlineNews unchanged.
 */
package com.obvirio.epaper.activities;

import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.InputStream;

/**
 * 从服务器加载在线新闻列表的xml并解析，结果交给handleOnlineNews处理
 */
class LoadOnlineNewsTask extends AsyncTask<String, Void, AsyncTaskResult> {
	private final ViewOnlineNewsActivity activity;
	private Context mContext;
	private String category;
	/**
	 * Row offset the request started from, passed unchanged to handleOnlineNews.
	 */
	private int position;

	public LoadOnlineNewsTask(ViewOnlineNewsActivity activity, Context context,
			String category, int position) {
		this.activity = activity;
		mContext = context;
		this.category = category;
		this.position = position;
	}

	// 执行对url的操作的
	@Override
	protected AsyncTaskResult doInBackground(String... params) {
		String url = params[0];
		// mContext supplies the NetworkRequest; LoadMoreNewsOnClickListener passes the activity
		// for both the activity and the context.
		NetworkRequest networkRequest = new NetworkRequest(mContext);

		AsyncTaskResult ar = null;
		InputStream result = null;
		try {
			Log.d("load online news url = " + url);
			// A GET with no body; connection failures arrive as NetworkConnectionException, which
			// carries a message type for the log.
			result = networkRequest.buildRequestInputStream(url,
					"GET", null);
			// The parser reads the stream returned by printInputStream, not the original one.
			result = Common.printInputStream(result);

			PageTypeXmlParser parser = new PageTypeXmlParser();
			XmlPage xmlPage = (XmlPage) parser.parse(result);

			// The category rides in the info field, so the result can be matched to its list.
			ar = activity.buildResult(true, category, xmlPage, null,
					null);

		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			Log.w("NetworkConnectionException occurs when execute load online news"
					+ " MsgType = " + e.getMsgType() + ", url = " + url);
			// Failed results carry the exception and no page, still tagged with the category.
			ar = activity.buildResult(false, category, null, null, e);
		} catch (ParserException e) {
			e.printStackTrace();
			Log.w("ParserException occurs when execute the download xml task!,"
					+ "  url = " + url);
			ar = activity.buildResult(false, category, null, null, e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Exception occurs when execute the download xml task!,"
					+ "  url = " + url);
			ar = activity.buildResult(false, category, null, null, e);
		}
		return ar;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult atr) {
		super.onPostExecute(atr);
		// Runs on the UI thread, so handleOnlineNews may touch views.
		activity.handleOnlineNews(atr, category, position);
	}
}
