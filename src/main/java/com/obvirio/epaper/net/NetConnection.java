/*
 * Sends GET requests through one NetworkRequest built with the given context and returns the body
 * stream of a 2xx answer.
 */
package com.obvirio.epaper.net;

import android.content.Context;

import java.io.InputStream;

/**
 * GET requests for the pay, order and account screens; a NetworkRequest whose failures are
 * ConnectionExceptions.
 */
public class NetConnection {

	private NetworkRequest mRequest;

	public NetConnection(Context context) {
		mRequest = new NetworkRequest(context);
	}

	public InputStream requestGetInputStream(String url) throws ConnectionException {
		try {
			return mRequest.buildRequestInputStream(url, "GET", null);
		} catch (NetworkConnectionException e) {
			// The NetworkConnectionException stays the cause, so its message type can still be
			// read through getCause.
			throw new ConnectionException("request failed: " + url, e);
		}
	}
}
