/*
 * Handler bound to the creating thread's looper. BrightnessSeekBarListener posts message 1 after a
 * delay, and this handler then dismisses the brightness popup if it exists and is showing; other
 * codes are ignored.
 */
package com.obvirio.epaper.activities;

import android.os.Handler;
import android.os.Message;

class ReaderHandler extends Handler {

	final ReaderActivity activity;

	ReaderHandler(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Message 1 hides the brightness panel.
	 */
	public void handleMessage(Message msg) {
		if (msg.what == 1 && activity.mScreenBrightnessView != null
				&& activity.mScreenBrightnessView.isShowing()) {
			activity.mScreenBrightnessView.dismiss();
		}
	}
}
