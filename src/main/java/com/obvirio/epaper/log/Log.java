/*
 * Sends app logging to android.util.Log under TAG; String.valueOf turns a null message into
 * "null".
 */
package com.obvirio.epaper.log;

/**
 * Log wrapper over android.util.Log with a fixed tag.
 */
public class Log {

	public static final String TAG = "epaper";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * The only method that takes its own tag and a Throwable.
	 */
	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	/**
	 * Gives the same output as d.
	 */
	public static void debug(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}
}
