/*
 * When the popup menu closes, hides the flip page head again, but only while the flip page widget
 * is on screen and both views exist.
 */
package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.PopupWindow;

class CustomMenuDismissListener implements PopupWindow.OnDismissListener {

	final ReaderActivity activity;

	CustomMenuDismissListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The page head, shown while the menu is open, is hidden again on an article page.
	 */
	public void onDismiss() {
		if (activity.mFlipPageWidget != null && activity.mFlipPageWidget.isShown()
				&& activity.mFlipPageHead != null) {
			activity.mFlipPageHead.setVisibility(View.GONE);
		}
	}
}
