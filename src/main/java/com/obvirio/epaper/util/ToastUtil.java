/*
 * Thin wrappers that show a short or long toast from a string resource id or a literal message.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Must be called on a thread with a Looper, normally the main thread, as with any Toast.
	 */
	public static void ToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void ToastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void ToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
