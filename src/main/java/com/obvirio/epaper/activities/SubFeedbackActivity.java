/*
 * Shows a preference screen from an XML resource and hooks a click handler onto one entry, found
 * by its key. Clicking it builds an email subject from a format resource filled with the full
 * software version. The body and recipient address are also read from resources. It then passes
 * them to Util.launchEmailToIntent to open an email composer.
 */
package com.obvirio.epaper.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.util.Util;

/**
 * 
 * @ClassName: SubFeedbackActivity
 */
public class SubFeedbackActivity extends PreferenceActivity {
	/**
	 * This key must match the key of the entry in preferences_subscribe_feedback, since it is used
	 * to find that preference.
	 */
	public static final String KEY_EMAIL_FEED_BACK = "email_feed_back";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_subscribe_feedback);

		Preference emailfeed = this.findPreference(KEY_EMAIL_FEED_BACK);
		emailfeed.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ConfigureManager confManager = new ConfigureManager(SubFeedbackActivity.this);

				String body = getResources().getString(R.string.email_content);
				// Unlike the About screen, the subject uses getSoftwareVersion rather than the
				// simple version string.
				String subject = String.format(getResources().getString(R.string.email_subject), confManager.getSoftwareVersion());

				// 执行发送邮件
				Util.launchEmailToIntent(getApplicationContext(), subject, body, true, getResources().getString(R.string.email_addr));
				// Returning true tells the preference framework the click was handled here.
				return true;
			}
		});
	}

}
