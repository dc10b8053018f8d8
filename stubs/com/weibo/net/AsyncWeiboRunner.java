/*
 * Stand-in for the Sina Weibo SDK "com.weibo.net", which cannot be had. Not the SDK: only the
 * callback interface the app implements (ShareRequestListener). Signing in and posting are not
 * rebuilt, so nothing here sends a request.
 */
package com.weibo.net;

import java.io.IOException;

public class AsyncWeiboRunner {

	public interface RequestListener {

		void onComplete(String response);

		void onError(WeiboException e);

		void onIOException(IOException e);
	}
}
