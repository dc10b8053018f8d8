/*
 * Process-wide map from key to Bitmap, shared through one lazily created instance; every method
 * locks that instance, so loaders and readers on different threads can use it together.
 */
package com.obvirio.epaper.core.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the bitmaps ImageUtil loads; the readers clear it when they close.
 */
public class BitmapCacheManagerImpl {

	private static BitmapCacheManagerImpl instance;

	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	private BitmapCacheManagerImpl() {
	}

	public static synchronized BitmapCacheManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCacheManagerImpl();
		}
		return instance;
	}

	public synchronized Bitmap get(String key) {
		Bitmap bitmap = mBitmaps.get(key);
		// A bitmap recycled elsewhere is dropped, so the caller gets null and decodes again.
		if (bitmap != null && bitmap.isRecycled()) {
			mBitmaps.remove(key);
			return null;
		}
		return bitmap;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			// A second put under the same key replaces the entry without recycling the old bitmap.
			mBitmaps.put(key, bitmap);
		}
	}

	public synchronized void clear(Context context) {
		Iterator<Bitmap> it = mBitmaps.values().iterator();
		while (it.hasNext()) {
			Bitmap bitmap = it.next();
			if (bitmap != null && !bitmap.isRecycled()) {
				// After clear, bitmaps handed out earlier are recycled and must not be drawn.
				bitmap.recycle();
			}
		}
		mBitmaps.clear();
	}
}
