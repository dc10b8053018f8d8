/*
 * MediaPlayer error callback for the page flip sound; the reader goes on without it.
 */
package com.obvirio.epaper.activities;

import android.media.MediaPlayer;

import com.obvirio.epaper.log.Log;

class PlayFlipPageErrorListener implements MediaPlayer.OnErrorListener {

	final ReaderActivity activity;

	PlayFlipPageErrorListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * A failed flip sound is only logged.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w("flip page sound error " + what + "/" + extra);
		// Returning true tells MediaPlayer the error was handled, so its completion listener is
		// not called.
		return true;
	}
}
