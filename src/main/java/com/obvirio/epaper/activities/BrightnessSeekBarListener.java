/*
 * Applies each seek bar move to the reader window's brightness at once and restarts the panel's
 * hide timer through the activity's handler, whose message 1 dismisses the panel. Touch start and
 * stop do nothing.
 */
package com.obvirio.epaper.activities;

import android.widget.SeekBar;

class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final ReaderActivity activity;

	BrightnessSeekBarListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Progress p of max gives brightness (p + 1) / (max + 1), so the screen never goes black.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// With max 100, progress 0 gives 1/101, about 0.0099, and progress 100 gives 101/101 =
		// 1.0.
		activity.lp.screenBrightness = (progress + 1) / (float) (seekBar.getMax() + 1);
		// Changing lp alone does not reach the window; the attributes must be set again.
		activity.getWindow().setAttributes(activity.lp);
		// the panel hides 3 s after the last change
		activity.handler.removeMessages(1);
		activity.handler.sendEmptyMessageDelayed(1, 3000);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
