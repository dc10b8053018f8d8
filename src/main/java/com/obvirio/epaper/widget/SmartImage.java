/*
 * Implementations may block on I/O, and SmartImageTask passes a null result on unchanged.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A source of a bitmap for SmartImageView; getBitmap runs off the UI thread.
 */
public interface SmartImage {
	public Bitmap getBitmap(Context context);
}
