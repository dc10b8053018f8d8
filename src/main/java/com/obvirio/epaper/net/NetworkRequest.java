/*
 * Makes HTTP requests over HttpURLConnection. openConnection checks the network, percent-encodes
 * the URL, sets the timeouts, the method, the uid/did and caller headers, and writes any body.
 * buildRequestInputStream accepts only 2xx answers and returns the body stream, while
 * buildHttpClientResponse wraps any answer as an Apache HttpResponse with its headers and body.
 * Every IOException on the way becomes a NetworkConnectionException through toException. The
 * returned stream is left open for the caller, and the connection is only disconnected here on a
 * non-2xx status.
 */
package com.obvirio.epaper.net;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.Common;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP requests of the app. Every request carries the headers uid (when known) and did, uses the
 * ConfigureManager timeout and the JVM's proxy setting. Failures are NetworkConnectionExceptions
 * with the codes of App.handleMessageByToast.
 */
public class NetworkRequest {

	public static final int MSG_NO_NETWORK = 1;
	public static final int MSG_TIMEOUT = 2;
	public static final int MSG_HTTP_ERROR = 4;
	public static final int MSG_IO_ERROR = 3;

	/**
	 * Upper-case digits for the %XX escapes, indexed by a nibble 0..15.
	 */
	private static final String HEX = "0123456789ABCDEF";
	/** characters a URI may hold as they are, besides letters, digits and a valid %XX ([ and ] only in an IPv6 host, which the app never uses) */
	private static final String URI_CHARS = "-._~:/?#@!$&'()*+,;=";

	private Context mContext;
	private ConfigureManager mConfigureManager;

	public NetworkRequest(Context context) {
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
	}

	/**
	 * Sends the request and returns the body of a 2xx answer.
	 */
	public InputStream buildRequestInputStream(String url, String method, byte[] body) throws NetworkConnectionException {
		// A missing network, a bad URL or a failed body write already throws here, before any
		// status is read.
		HttpURLConnection conn = openConnection(url, method, body, null);
		try {
			int code = conn.getResponseCode();
			// Integer division groups the status, e.g. 206 / 100 = 2 is accepted while 304 / 100 =
			// 3 is not.
			if (code / 100 != 2) {
				Log.w("HTTP " + code + " for " + url);
				// On a non-2xx status nothing is returned, so the connection is released here.
				conn.disconnect();
				throw new NetworkConnectionException(MSG_HTTP_ERROR);
			}
			return conn.getInputStream();
		} catch (IOException e) {
			// getResponseCode or getInputStream may throw; a SocketTimeoutException maps to
			// MSG_TIMEOUT, anything else to MSG_IO_ERROR.
			throw toException(url, e);
		}
	}

	/**
	 * POSTs the body and returns the answer.
	 */
	public InputStream buildConnectionPost(String url, byte[] body) throws NetworkConnectionException {
		return buildRequestInputStream(url, "POST", body);
	}

	/**
	 * Sends the request and hands back the answer as an HttpResponse, whatever its status.
	 */
	public HttpResponse buildHttpClientResponse(String url, String method, byte[] body, Map<String, String> headers) throws NetworkConnectionException {
		HttpURLConnection conn = openConnection(url, method, body, headers);
		try {
			int code = conn.getResponseCode();
			// Status code and reason phrase are copied; the protocol version is always reported as
			// HTTP/1.1, whatever the server used.
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
			Iterator<Map.Entry<String, List<String>>> it = conn.getHeaderFields().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<String>> entry = it.next();
				// HttpURLConnection lists the status line under a null key; skipping it keeps only
				// real headers.
				if (entry.getKey() == null) {
					continue;
				}
				// A header with several values becomes several headers of the same name.
				for (String value : entry.getValue()) {
					response.addHeader(entry.getKey(), value);
				}
			}
			// For an error status getInputStream would throw, so the error stream is read instead;
			// it may be null when the server sent no body.
			InputStream is = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				// getContentLengthLong is -1 when the length is unknown, and the entity then
				// reports that as its content length.
				InputStreamEntity entity = new InputStreamEntity(is, conn.getContentLengthLong());
				entity.setContentType(conn.getContentType());
				response.setEntity(entity);
			}
			return response;
		} catch (IOException e) {
			throw toException(url, e);
		}
	}

	private HttpURLConnection openConnection(String url, String method, byte[] body, Map<String, String> headers) throws NetworkConnectionException {
		// Checked first, so an offline device fails with MSG_NO_NETWORK without opening anything.
		if (!Common.checkNetWorkState(mContext)) {
			throw new NetworkConnectionException(MSG_NO_NETWORK);
		}
		try {
			// encodeUrl runs before URL parsing, so spaces or non-ASCII text in a caller's URL are
			// escaped rather than sent raw.
			HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			// One configured value serves as both the connect and the read timeout.
			int timeout = mConfigureManager.getDefaultTimeOut();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// A null method means GET; the name is upper-cased because setRequestMethod only
			// accepts the upper-case method names.
			conn.setRequestMethod(method == null ? "GET" : method.toUpperCase());
			String uid = null;
			// A failure to read the uid only skips the header; the request still goes out.
			try {
				uid = mConfigureManager.getUID();
			} catch (Exception e) {
				Log.w("no uid: " + e);
			}
			// Null or empty ids are not sent at all.
			if (!TextUtils.isEmpty(uid)) {
				conn.setRequestProperty("uid", uid);
			}
			String did = null;
			try {
				did = mConfigureManager.getDeviceId();
			} catch (Exception e) {
				Log.w("no device id: " + e);
			}
			if (!TextUtils.isEmpty(did)) {
				conn.setRequestProperty("did", did);
			}
			// Caller headers are set last, so a caller "uid" or "did" entry replaces the value set
			// above.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// With a body the length is fixed up front, so the body streams unbuffered and must be
			// exactly body.length bytes; it is written here, before any response is read.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			return conn;
		} catch (IOException e) {
			throw toException(url, e);
		}
	}

	/**
	 * Logs the URL and cause and picks the message type; it returns rather than throws, so callers
	 * write throw toException(...).
	 */
	private NetworkConnectionException toException(String url, IOException e) {
		Log.w("request failed " + url + " : " + e);
		if (e instanceof SocketTimeoutException) {
			return new NetworkConnectionException(MSG_TIMEOUT);
		}
		return new NetworkConnectionException(MSG_IO_ERROR);
	}

	/**
	 * Percent-encodes (as UTF-8) the characters a URI can't hold, such as spaces, braces, brackets,
	 * quotes and non-ASCII text; a valid %XX stays as it is.
	 */
	public static String encodeUrl(String url) {
		// Builds the result char by char; a char a URI can't hold becomes the %XX escapes of its
		// UTF-8 bytes.
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Unreserved and reserved characters are kept as they are, so ? & = keep their meaning
			// in a query.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URI_CHARS.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
				sb.append(c);
			} else {
				// end is one past the chars to encode; a high surrogate takes its partner along,
				// so a code point outside the BMP is encoded as one 4-byte UTF-8 sequence.
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				byte[] bytes;
				try {
					// Example: a space gives the byte 0x20 and so "%20"; "é" gives 0xC3 0xA9 and
					// so "%C3%A9".
					bytes = url.substring(i, end).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					bytes = new byte[0];
				}
				for (int j = 0; j < bytes.length; j++) {
					// The & 0xf masks undo the sign extension of negative bytes, e.g. 0xC3 (-61)
					// still gives the nibbles C and 3.
					sb.append('%').append(HEX.charAt((bytes[j] >> 4) & 0xf)).append(HEX.charAt(bytes[j] & 0xf));
				}
				// Set to end - 1 so the loop's i++ lands just past the encoded chars.
				i = end - 1;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
