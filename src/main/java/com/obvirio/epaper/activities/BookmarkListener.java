/*
 * Handles the choice made in the reader's bookmark list dialog. Item 0 offers to add a bookmark
 * for the current page, item 1 opens bookmark management, and any other index does nothing.
 */
package com.obvirio.epaper.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.obvirio.epaper.R;
import com.obvirio.epaper.util.ToastUtil;

class BookmarkListener implements DialogInterface.OnClickListener {

	final ReaderActivity activity;

	BookmarkListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			// Asks the activity for a preview of at most 20 characters. Null or empty text means
			// there is no current page to bookmark, so only a short toast is shown.
			String page = activity.fetchCurrentBookmarkText(20);
			if (TextUtils.isEmpty(page)) {
				ToastUtil.ToastShort(activity, R.string.ms_current_page_null);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.ms_bookmark_add).setCancelable(true);
				builder.setMessage(page)
						.setCancelable(false)
						.setPositiveButton(R.string.ms_ok, activity.addBookmarkListener)
						.setNegativeButton(R.string.ms_cancel, new CancelBookmarkListener(this));
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			break;
		case 1:
			activity.showManageBookmark();
			break;
		default:
			break;
		}
	}
}
