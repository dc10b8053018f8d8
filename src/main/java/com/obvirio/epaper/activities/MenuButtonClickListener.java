/*
 * Routes taps on the reader's back and menu icons. Back calls the activity's backToContable, menu
 * opens the options menu, and other views are ignored.
 */
package com.obvirio.epaper.activities;

import android.view.View;

import com.obvirio.epaper.R;

class MenuButtonClickListener implements View.OnClickListener {

	final ReaderActivity activity;

	MenuButtonClickListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			activity.backToContable();
		} else if (v.getId() == R.id.btn_menu) {
			activity.openOptionsMenu();
		}
	}

}
