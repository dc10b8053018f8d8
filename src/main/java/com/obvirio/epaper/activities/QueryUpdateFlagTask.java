/*
 * Asks the server whether cached content should be refreshed and passes the parsed answer to
 * handleQueryUpdate on the UI thread. doInBackground builds the judge.do query from the first
 * three params in order (lm, type, cid) and issues a GET. It parses the body as an XmlResponse and
 * wraps success or failure in an AsyncTaskResult with an empty info string.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;

import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;

/**
 * Update the response paper xml for the latest flag
 * 
 */
class QueryUpdateFlagTask extends AsyncTask<String, Void, AsyncTaskResult> {
	private final ViewOnlineNewsActivity activity;

	QueryUpdateFlagTask(ViewOnlineNewsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected AsyncTaskResult doInBackground(String... params) {

		// 检测客户端是否有更新缓存的request.
		// judge.do?lm=xxxx&type=x&cid=xxx
		String queryUpdateUrl = new StringBuilder()
				.append("http://newsapi.example/sif")
				.append("/judge.do")
				.append("?lm=")
				.append(params[0])
				.append("&type=")
				.append(params[1])
				.append("&cid=")
				.append(params[2])
				.toString();

		Log.e("query update url = " + queryUpdateUrl);

		// The activity serves as the request's context.
		NetworkRequest networkRequest = new NetworkRequest(
				activity);

		AsyncTaskResult ar = null;
		InputStream result = null;
		try {
			// 执行发送request到服务器端处理
			result = networkRequest.buildRequestInputStream(queryUpdateUrl,
					"GET", null);
			// The parser reads the stream returned by printInputStream.
			result = Common.printInputStream(result);

			ResponseTypeXmlParser parser = new ResponseTypeXmlParser();

			// The cast expects ResponseTypeXmlParser to return an XmlResponse; any other type
			// falls into the generic catch.
			XmlResponse response = (XmlResponse) parser.parse(result);

			// 获得返回的xml数据
			ar = activity.buildResult(true, "", response, null, null);
		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			Log.w("NetworkConnectionException occurs when execute load online news"
					+ " MsgType = "
					+ e.getMsgType()
					+ ", url = "
					+ queryUpdateUrl);
			ar = activity.buildResult(false, "", null, null, e);
		} catch (ParserException e) {
			e.printStackTrace();
			Log.w("ParserException occurs when execute the download xml task!,"
					+ "  url = " + queryUpdateUrl);
			ar = activity.buildResult(false, "", null, null, e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Exception occurs when execute the download xml task!,"
					+ "  url = " + queryUpdateUrl);
			// Every exception becomes a failed result, so handleQueryUpdate never receives null
			// from this task.
			ar = activity.buildResult(false, "", null, null, e);
		}

		return ar;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult atr) {
		super.onPostExecute(atr);
		activity.handleQueryUpdate(atr);
	}

}
