/*
 * Clickable text span that the settings help dialog places over each link it finds. A click clears
 * the clicked view's background and calls Common.sendSMSBySys with a fixed number and code.
 */
package com.obvirio.epaper.activities;

import android.graphics.Color;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvirio.epaper.util.Common;

class MyURLSpan extends ClickableSpan {
	final SubMoreSettingsActivity activity;

	MyURLSpan(SubMoreSettingsActivity activity, String url) {
		this.activity = activity;
	}

	public void onClick(View widget) {
		widget.setBackgroundColor(Color.parseColor("#00000000"));
		Common.sendSMSBySys(activity, "10086", "KTXSB2");
	}
}
