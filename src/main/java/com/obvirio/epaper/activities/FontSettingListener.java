/*
 * Applies a font size picked in the reader's single-choice font dialog by mapping the clicked row
 * to the fonts_setting value at the same index.
 */
package com.obvirio.epaper.activities;

import android.content.DialogInterface;

import com.obvirio.epaper.R;

class FontSettingListener implements DialogInterface.OnClickListener {

	final ReaderActivity activity;

	FontSettingListener(ReaderActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		String[] fontSizeSettingValues = activity.getResources().getStringArray(
				R.array.fonts_setting);
		String fontSize = fontSizeSettingValues[which];
		String currentFontSetting = activity.mConfigureManager.getFontSettingValue();
		// Picking the size already saved just closes the dialog. A new size is saved before the
		// activity is told, so onFontChanged can read it back.
		if (currentFontSetting.equals(fontSize)) {
			dialog.dismiss();
		} else {
			activity.mConfigureManager.saveFontSettingValue(fontSize);
			dialog.dismiss();
			activity.onFontChanged(fontSize);
		}
	}

}
