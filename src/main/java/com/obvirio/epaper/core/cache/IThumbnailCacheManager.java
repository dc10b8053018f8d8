/*
 * Shelf-thumbnail cache: lookup by file path, and release of all held bitmaps.
 */
package com.obvirio.epaper.core.cache;

import android.graphics.Bitmap;

public interface IThumbnailCacheManager {

	Bitmap get(String filePath);

	void recycleAll();
}
