/*
 * Dialog button callback that cancels its dialog, whichever button was pressed.
 */
package com.obvirio.epaper.activities;

import android.content.DialogInterface;

class CancelBookmarkListener implements DialogInterface.OnClickListener {

	final BookmarkListener listener;

	CancelBookmarkListener(BookmarkListener listener) {
		super();
		this.listener = listener;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
