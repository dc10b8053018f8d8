/*
 * Loads a bitmap according to the form of its url. A leading "/" is decoded directly as a file
 * path, "content:" goes through the ContentResolver, and anything else opens as a java.net URL
 * with a 5 s connect timeout and a 10 s read timeout. Every failure is logged and gives null.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvirio.epaper.log.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An image given by an url: http(s)/file url, content:// uri or a plain file path.
 */
public class WebImage implements SmartImage {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private String url;

	public WebImage(String url) {
		this.url = url;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		if (url == null) {
			return null;
		}
		InputStream in = null;
		try {
			if (url.startsWith("/")) {
				return BitmapFactory.decodeFile(url);
			} else if (url.startsWith("content:")) {
				in = context.getContentResolver().openInputStream(Uri.parse(url));
			} else {
				URLConnection conn = new URL(url).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				in = conn.getInputStream();
			}
			// decodeStream returns null for data it cannot decode, and the finally block closes
			// the stream in every case.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.w("load image failed: " + url + ", " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
