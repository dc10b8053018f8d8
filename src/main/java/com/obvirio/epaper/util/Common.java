/*
 * Static helpers for network and storage state, checks on running services and activities, MD5
 * hashing, logging a stream's content, and sending SMS. Each method stands alone and keeps no
 * state.
 */
package com.obvirio.epaper.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.obvirio.epaper.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

public class Common {

	/**
	 * true when an active network is connected.
	 */
	public static boolean checkNetWorkState(Context context) {
		// A missing ConnectivityManager, or no active network, counts as offline.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Same result as checkNetWorkState, under another name.
	 */
	public static boolean isNetworkConnected(Context context) {
		return checkNetWorkState(context);
	}

	/**
	 * true when the active connection is the carrier WAP APN (cmwap), which can't be used.
	 */
	public static boolean isCMMMDefaultAPNAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a mobile connection can be the WAP APN; wifi and other types return false at once.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		String extra = info.getExtraInfo();
		// The APN name from getExtraInfo is lower-cased first, so "CMWAP" and "cmwap.apn" both
		// match.
		return extra != null && extra.toLowerCase().contains("cmwap");
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Compares the full class name of each running service, so callers must pass the fully
	 * qualified name.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service != null && info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true when the app's top activity is the given class.
	 */
	public static boolean isActivityRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first, most recent task is requested, so the check looks only at that task's
		// top activity.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName top = tasks.get(0).topActivity;
		return top != null && top.getClassName().equals(className);
	}

	/**
	 * Standard 32-character lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String src) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(src.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Setting bit 8 before formatting forces three hex digits, and the leading "1" is then
			// dropped; byte 0x0a gives 0x10a, then "10a", then "0a", which keeps each byte at two
			// characters.
			sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	/**
	 * Reads the stream fully, logs it and returns a new stream over the same bytes.
	 */
	public static InputStream printInputStream(InputStream in) throws IOException {
		// A null stream is passed back as null rather than raising an error.
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int len;
		// The whole body is buffered in memory; the original stream is consumed and closed, so
		// callers must use the returned stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		byte[] data = out.toByteArray();
		// The bytes are logged as UTF-8 text, which garbles binary content in the log but not in
		// the returned copy.
		Log.d(new String(data, "UTF-8"));
		return new ByteArrayInputStream(data);
	}

	/**
	 * Sends through the system SMS application.
	 */
	public static void sendSMSBySys(Context context, String to, String body) {
		// smsto: with the recipient pre-fills the number, and the sms_body extra pre-fills the
		// text; the user still confirms the send.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
		intent.putExtra("sms_body", body);
		// Needed when the context is not an activity, such as the application or service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
