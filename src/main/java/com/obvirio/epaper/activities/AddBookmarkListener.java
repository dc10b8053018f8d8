/*
 * Dialog button callback that forwards every press to ReaderActivity.addBookmark, whichever button
 * was pressed.
 */
package com.obvirio.epaper.activities;

import android.content.DialogInterface;

class AddBookmarkListener implements DialogInterface.OnClickListener {

	final ReaderActivity activity;

	AddBookmarkListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.addBookmark();
	}
}
