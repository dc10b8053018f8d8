/*
 * A Runnable for a worker thread: run() asks the SmartImage for its bitmap on the calling thread,
 * then complete() posts it as a message to an OnCompleteHandler. Its handleMessage hands the
 * bitmap to the overridable onComplete. The handler must be set before run ends, and cancel only
 * stops the posting, not a load already running.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Loads a SmartImage on a worker thread and hands the bitmap to the UI thread, unless cancelled.
 */
public class SmartImageTask implements Runnable {
	private static final int BITMAP_READY = 0;

	private boolean cancelled = false;
	private OnCompleteHandler onCompleteHandler;
	private SmartImage image;
	private Context context;

	public static class OnCompleteHandler extends Handler {
		public OnCompleteHandler() {
			// Bound to the main looper, so onComplete runs on the UI thread whichever thread
			// created the handler.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			onComplete(bitmap);
		}

		public void onComplete(Bitmap bitmap) {
		}
	}

	public SmartImageTask(Context context, SmartImage image) {
		this.image = image;
		this.context = context;
	}

	@Override
	public void run() {
		if (image != null) {
			complete(image.getBitmap(context));
			context = null;
		}
	}

	public void setOnCompleteHandler(OnCompleteHandler handler) {
		this.onCompleteHandler = handler;
	}

	public void cancel() {
		cancelled = true;
	}

	public void complete(Bitmap bitmap) {
		if (onCompleteHandler != null && !cancelled) {
			onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(BITMAP_READY, bitmap));
		}
	}
}
