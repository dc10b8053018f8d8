/*
 * Checked failure of NetConnection requests that keeps the underlying NetworkConnectionException
 * as its cause.
 */
package com.obvirio.epaper.net;

/**
 * Thrown by NetConnection when a request fails.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
