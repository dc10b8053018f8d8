/*
 * Keeps one decoded Bitmap per file path, decoding on first request and again after the bitmap was
 * recycled; recycleAll frees everything.
 */
package com.obvirio.epaper.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decodes shelf thumbnails once and keeps them; a null or missing path gives null.
 */
public class ThumbnailCacheManagerImpl implements IThumbnailCacheManager {

	private final Map<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();

	public ThumbnailCacheManagerImpl(Context context) {
	}

	public synchronized Bitmap get(String filePath) {
		if (filePath == null) {
			return null;
		}
		Bitmap bitmap = mThumbnails.get(filePath);
		// A missing file or a failed decode returns null without storing anything, so the next
		// call tries again.
		if (bitmap == null || bitmap.isRecycled()) {
			if (!new File(filePath).exists()) {
				return null;
			}
			bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap != null) {
				mThumbnails.put(filePath, bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void recycleAll() {
		Iterator<Bitmap> it = mThumbnails.values().iterator();
		while (it.hasNext()) {
			Bitmap bitmap = it.next();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		// Emptying the map after recycling makes the next get decode fresh from disk.
		mThumbnails.clear();
	}
}
