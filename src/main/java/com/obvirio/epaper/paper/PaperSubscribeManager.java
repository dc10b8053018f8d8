/*
 * Returns the user's UID, taking the one stored in ConfigureManager first and otherwise requesting
 * it from the server and storing the answer.
 */
package com.obvirio.epaper.paper;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;

/**
 * 用户UID的获取
 */
public class PaperSubscribeManager {

	private static final String UID_URL = "http://mobile.epaper.example/req/mncp/npdis/uid.do";

	private Context mContext;

	private ConfigureManager mConfigureManager;

	public PaperSubscribeManager(Context context) {
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
	}

	/**
	 * 已保存的UID直接返回(不访问网络),否则向服务端申请并保存
	 * @return UID, 失败时为null
	 */
	public String getNewUID() {
		String uid = mConfigureManager.getUID();
		if (!TextUtils.isEmpty(uid)) {
			return uid;
		}

		try {
			NetworkRequest netRequest = new NetworkRequest(mContext);
			// The answer stream is parsed as XML by ResponseTypeXmlParser, and only its uid is
			// used.
			InputStream is = netRequest.buildRequestInputStream(UID_URL, "GET", null);
			XmlResponse response = new ResponseTypeXmlParser().parse(is);
			uid = response.getUid();
		} catch (Exception e) {
			Log.w("get uid failed: " + e);
			return null;
		}

		// An empty uid from the server is returned but not saved.
		if (!TextUtils.isEmpty(uid)) {
			mConfigureManager.saveUID(uid);
		}
		return uid;
	}
}
