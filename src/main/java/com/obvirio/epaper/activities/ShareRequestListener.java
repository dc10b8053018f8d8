/*
 * Turns the result of a Weibo share request into short toasts. Each callback is posted through the
 * activity's runOnUiThread, so it can safely be called from any thread.
 */
package com.obvirio.epaper.activities;

import com.obvirio.epaper.util.ToastUtil;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

class ShareRequestListener implements AsyncWeiboRunner.RequestListener {
	final ShareActivity activity;

	ShareRequestListener(ShareActivity activity) {
		this.activity = activity;
	}

	/**
	 * The response body is ignored; every completion shows the same receipt toast.
	 */
	public void onComplete(String response) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ToastUtil.ToastShort(activity, "已收到微博后台返回信息. ");
			}
		});
	}

	public void onError(final WeiboException e) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Both failure callbacks show the same prefix followed by the exception's message.
				ToastUtil.ToastShort(activity, "操作失败：" + e.getMessage());
			}
		});
	}

	public void onIOException(final IOException e) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ToastUtil.ToastShort(activity, "操作失败：" + e.getMessage());
			}
		});
	}
}
