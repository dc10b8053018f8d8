/*
 * Loads bitmaps by url or path through a shared cache, and derives cache keys from an MD5 of the
 * source. FetchBitmap first decodes raw bytes; when they are not an image, it follows the first
 * block id in the text back through GetBitmapFromUrl.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvirio.epaper.core.cache.BitmapCacheManagerImpl;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;

import java.io.FileInputStream;
import java.io.InputStream;

public class ImageUtil {

	private static final String CONTENT_PREFIX = "content://com.obvirio.epaper.docool.cssn.htmlfileprovider";

	/**
	 * The cache key of an image source; the same as Common.md5(src), which keys CacheImgAsyntaskQueue.
	 */
	public static String getKeyFromSrc(String src) throws Exception {
		return Common.md5(src);
	}

	/**
	 * Loads a bitmap from a content:// url of the html file provider, an http url or a file path,
	 * and keeps it in BitmapCacheManagerImpl. null when it can't be read.
	 */
	public static Bitmap GetBitmapFromUrl(Context context, String url) {
		if (url == null) {
			return null;
		}
		BitmapCacheManagerImpl cache = BitmapCacheManagerImpl.getInstance(context);
		// The url string itself is the cache key here, not the MD5 from getKeyFromSrc.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		InputStream is = null;
		try {
			if (url.startsWith("content://")) {
				try {
					is = context.getContentResolver().openInputStream(Uri.parse(url));
				} catch (Exception e) {
					Log.w("content open failed, reading the file: " + e);
				}
				// When the resolver cannot open the url, the part after the provider prefix is
				// read as a file path; for example, the prefix followed by "/sdcard/a.png" opens
				// "/sdcard/a.png".
				if (is == null && url.startsWith(CONTENT_PREFIX)) {
					is = new FileInputStream(url.substring(CONTENT_PREFIX.length()));
				}
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				is = new NetworkRequest(context).buildRequestInputStream(url, "GET", null);
			} else {
				is = new FileInputStream(url);
			}
			if (is != null) {
				// decodeStream returns null for data that is not an image, so a null result covers
				// both failed reads and unreadable content.
				bitmap = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			Log.w("GetBitmapFromUrl " + url + " : " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// Runs on failure too, so the cache is handed a null bitmap whenever nothing could be
		// read.
		cache.put(url, bitmap);
		return bitmap;
	}

	public static Bitmap FetchBitmap(Context context, byte[] data, BitmapFactory.Options opts, String baseUrl) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// Not an image: an article page of the reader, shown by its first image under baseUrl.
		if (bitmap == null && baseUrl != null) {
			// Only the first match is used, and the bytes are decoded with the platform default
			// charset; for example, block_id="42" loads baseUrl + "42".
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("block_id=\"(\\d+)\"").matcher(new String(data));
			if (m.find()) {
				bitmap = GetBitmapFromUrl(context, baseUrl + m.group(1));
			}
		}
		return bitmap;
	}
}
