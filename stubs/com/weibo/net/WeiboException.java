/*
 * Stand-in for the Sina Weibo SDK "com.weibo.net", which cannot be had. Not the SDK: only the
 * error type the app's code catches and reads (getMessage). Signing in and posting are not rebuilt.
 */
package com.weibo.net;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
