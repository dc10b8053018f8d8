/*
 * Runnable built with a context, a text, an image url and a listener. run() makes no request: it
 * calls the listener's onError once with a WeiboException, and does nothing when the listener is
 * null.
 */
package com.obvirio.epaper.weibo;

import android.content.Context;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

/**
 * Posts a text (and image) to Weibo on an executor thread and reports to the listener. Posting
 * is not rebuilt (the Weibo SDK is only a stand-in here), so the listener gets an error.
 */
public class ShareTask implements Runnable {
	private Context mContext;
	private String mContent;
	private String mImgUrl;
	private AsyncWeiboRunner.RequestListener mListener;

	public ShareTask(Context context, String content, String imgUrl, AsyncWeiboRunner.RequestListener listener) {
		mContext = context;
		mContent = content;
		mImgUrl = imgUrl;
		mListener = listener;
	}

	public void run() {
		if (mListener != null) {
			mListener.onError(new WeiboException("新浪微博分享不可用"));
		}
	}
}
