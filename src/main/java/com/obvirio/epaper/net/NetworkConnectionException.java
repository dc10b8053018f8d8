/*
 * Carries a request failure as an integer message type, which the int constructor also puts in the
 * message, e.g. type 2 gives "network error 2".
 */
package com.obvirio.epaper.net;

/**
 * A failed request. The message type is a code of App.handleMessageByToast: 0 default,
 * 1 no usable network, 2 timeout, 3 server unreachable or other IO error, 4 HTTP error status (set by NetworkRequest),
 * 1011 cache file missing, 1012 no new paper, 1013 new papers, 1016 parse failure, 1019 query failed.
 */
public class NetworkConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private int msgType;

	public NetworkConnectionException(int msgType) {
		super("network error " + msgType);
		this.msgType = msgType;
	}

	/**
	 * This constructor leaves msgType at its default 0.
	 */
	public NetworkConnectionException(String msg) {
		super(msg);
	}

	public int getMsgType() {
		return msgType;
	}
}
