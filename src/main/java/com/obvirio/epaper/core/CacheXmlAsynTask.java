/*
 * Downloads an XML document from a URL into the app cache dir under a given file name and, when
 * asked, parses it into an XmlPage. doInBackground runs three stages in order: open the request,
 * copy the stream to the file, then reparse the saved file if isParser is set. A failure at any
 * stage returns early through buildResult. onPostExecute hands every result, success or failure,
 * to the IAsyncTaskHandler on the UI thread.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheXmlAsynTask extends AsyncTask<String, Integer, AsyncTaskResult> {

	private Context mContext;
	private String mFileName;
	private IAsyncTaskHandler mHandler;
	/**
	 * When false, the task stops once the file is saved, and the result carries no XmlObject.
	 */
	private boolean isParser;
	
	public CacheXmlAsynTask(Context context, IAsyncTaskHandler handler, String fileName, boolean isParser) {
		mContext = context;
		mHandler = handler;
		mFileName = fileName;
		this.isParser = isParser;
	}

	/**
	 * Every result carries mFileName as its info, so a handler shared by several tasks can tell
	 * which file a result belongs to. Failures leave obj and bitmap null and set the exception.
	 */
	private AsyncTaskResult buildResult(boolean success, String url, XmlObject obj, Bitmap bitmap, Exception e) {
		AsyncTaskResult result = new AsyncTaskResult(success);
		
		// set info
		result.setInfo(url);
		// set xml object
		result.setXmlObject(obj);
		// set bitmap
		result.setBitmap(bitmap);
		// set exception
		result.setException(e);
		
		return result;
	}
	
	@Override
	protected AsyncTaskResult doInBackground(String... params) {		
		NetworkRequest request = new NetworkRequest(mContext);
			
		InputStream inputStream = null;
		try {
			inputStream = request.buildRequestInputStream(params[0], "GET", null);
			Log.d("cache xml url = " + params[0]);
			// The stream returned by Common.printInputStream replaces the original, and it is the
			// one copied to the file below.
			inputStream = Common.printInputStream(inputStream);
		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			Log.w("NetworkConnectionException occurs when execute the download xml task! + MsgType = " + e.getMsgType());
			return buildResult(false, mFileName, null, null, e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Exception occurs when execute the download xml task!");
			return buildResult(false, mFileName, null, null, e);
		}
		
		if (inputStream == null) {
			Log.w("make the connection failure when load the xml");
			return buildResult(false, mFileName, null, null, new Exception());
		}

		// The destination is the cache dir, then a separator, then mFileName; for example,
		// "page.xml" gives the cache dir path followed by /page.xml.
		StringBuilder sb = new StringBuilder();
		sb.append(mContext.getCacheDir().getAbsolutePath());
		sb.append(File.separator);
		sb.append(mFileName);
		
		FileOutputStream fos = null;
		try {
			File file = new File(sb.toString());
			if (file.exists()) {
				file.delete();
				file = new File(sb.toString());
			}
			
			file.createNewFile();
			fos = new FileOutputStream(file);
			
			byte[] buf = new byte[2048];
			while(true) {
				int len = inputStream.read(buf);
				if (len <= 0) {
					break;
				}
				fos.write(buf, 0, len);
			}
			
			fos.flush();
			fos.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return buildResult(false, mFileName, null, null, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.e("cache xml isParser = " + isParser);
		
		if (!isParser) {
			return buildResult(true, mFileName, null, null, null);
		}
		
		InputStream is = null;
		XmlPage page = null;
		try {
			// load content from local cache path
			is = new FileInputStream(sb.toString());
			// If the parse returns something that is not an XmlPage, the cast throws, and the
			// catch below reports it through the same parse-failure result.
			page = (XmlPage) new PageTypeXmlParser().parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Parser the xml failure when load the paper info");
			return buildResult(false, mFileName, null, null, new NetworkConnectionException(1016));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// A page counts as a success only when isResponse is true; otherwise the result fails with
		// a plain Exception, although the file stays cached.
		if (page == null || !page.isResponse()) {
			Log.w("The response contains no data when load the subscribe enter entry category");
			return buildResult(false, mFileName, null, null, new Exception());
		} else {
			return buildResult(true, mFileName, page, null, null);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult result) {
		super.onPostExecute(result);
		// mHandler is called without a null check, so the constructor must be given a non-null
		// handler.
		mHandler.handleResult(result);
	}	
}
