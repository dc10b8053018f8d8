/*
 * Handles taps on the reader's custom menu buttons. It first closes the menu if it is showing,
 * then dispatches to the matching ReaderActivity action by view id.
 */
package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.Button;

import com.obvirio.epaper.R;

class MenuItemClickListener implements View.OnClickListener {

	final ReaderActivity activity;

	MenuItemClickListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(View v) {
		// Taps on views that are not Buttons are ignored, so the menu stays open.
		if (v instanceof Button) {
			if (activity.mCustomMenuView != null && activity.mCustomMenuView.isShowing()) {
				activity.mCustomMenuView.dismiss();
			}
			if (v.getId() == R.id.btn_font) {
				activity.onFontClicked();
			} else if (v.getId() == R.id.btn_forward) {
				// Clears image path, aid and title before the forward action runs.
				activity.initData();
				activity.onForwardClicked();
			} else if (v.getId() == R.id.btn_bookmark) {
				activity.onBookmarkClicked();
			} else if (v.getId() == R.id.btn_help) {
				activity.onHelpClicked();
			} else if (v.getId() == R.id.btn_brightness) {
				activity.onBrightness();
			}

		}

	}

}
