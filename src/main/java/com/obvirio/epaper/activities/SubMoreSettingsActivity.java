/*
 * Settings screen built from the preferences XML resource that attaches click and change listeners
 * to individual preferences and listens for every shared-preference change. List preferences show
 * their current entry as a summary, which onSharedPreferenceChanged keeps up to date. The
 * auto-save days preference opens a number picker bounded by MIN_SAVE_DAYS and MAX_SAVE_DAYS and
 * writes the chosen value back. Turning the free-network switch on opens a dialog whose links and
 * confirm button call Common.sendSMSBySys. Turning it off sends a refresh broadcast to
 * AlarmReceiver.
 */
package com.obvirio.epaper.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.NumberPickerDialog;

public class SubMoreSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Lower bound for the days picker, and the value it starts at when nothing is stored yet.
	 */
	public static final int MIN_SAVE_DAYS = 7;
	/**
	 * Upper bound passed to the days picker.
	 */
	public static final int MAX_SAVE_DAYS = 365;

	/**
	 * Default shared preferences. The listener registered in onCreate is removed in onDestroy, and
	 * the two calls must stay paired.
	 */
	private SharedPreferences prefs;

	private Preference.OnPreferenceClickListener onNetworkPrefClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// The framework toggles a checkbox preference before calling the click listener, so
			// this reads the new state, defaulting to true, and shows the matching on or off
			// toast.
			boolean value = preference
					.getSharedPreferences()
					.getBoolean(
							SubMoreSettingsActivity.this
									.getString(R.string.settings_default_download_network_key),
							true);

			if (value) {
				ToastUtil.ToastLong(getBaseContext(), R.string.settings_on);
			} else {
				ToastUtil.ToastLong(getBaseContext(), R.string.settings_off);
			}

			return true;
		}
	};

	/**
	 * 判断推荐方案为否
	 */
	private Preference.OnPreferenceChangeListener setPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String value = (String) newValue;
			String[] titles = getResources().getStringArray(
					R.array.settings_recommend_titles);
			// Rejects the change and shows a toast when the new value equals the second recommend
			// title. Returning false stops the value from being saved, and if there are fewer than
			// two titles every change is rejected.
			if (titles != null && titles.length >= 2) {
				if (value.equals(titles[1])) {
					ToastUtil.ToastShort(SubMoreSettingsActivity.this,
							R.string.refuse_sms);
					return false;
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * 设置自动保存天数
	 */
	private Preference.OnPreferenceClickListener onSaveDaysPrefClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Falls back to MIN_SAVE_DAYS when no value is stored, so the first picker opens at 7.
			int savedDays = preference.getSharedPreferences().getInt(
					SubMoreSettingsActivity.this
							.getString(R.string.settings_autp_save_days_key),
					SubMoreSettingsActivity.MIN_SAVE_DAYS);

			NumberPickerDialog dialog = new NumberPickerDialog(
					SubMoreSettingsActivity.this, onPickNumberListener,
					savedDays, SubMoreSettingsActivity.MIN_SAVE_DAYS,
					SubMoreSettingsActivity.MAX_SAVE_DAYS,
					R.string.settings_auto_save_days_title);
			dialog.show();
			return true;
		}
	};

	/**
	 * Stores the picked number under the auto-save days key with a synchronous commit, then fills
	 * it into the summary format string, so picking 30 shows that format with 30. Because of the
	 * commit, onSharedPreferenceChanged also fires for this key.
	 */
	NumberPickerDialog.OnNumberSetListener onPickNumberListener = new NumberPickerDialog.OnNumberSetListener() {
		public void onNumberSet(int number) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SubMoreSettingsActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(
					SubMoreSettingsActivity.this
							.getString(R.string.settings_autp_save_days_key),
					number);
			editor.commit();

			Preference autoSaveDaysPref = SubMoreSettingsActivity.this
					.findPreference(SubMoreSettingsActivity.this
							.getString(R.string.settings_autp_save_days_key));

			autoSaveDaysPref.setSummary(String.format(SubMoreSettingsActivity.this
							.getResources().getString(R.string.settings_auto_save_days_summary),
							number));
		}
	};

	/**
	 * 免流
	 */
	private Preference.OnPreferenceClickListener onFreeNetClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			boolean value = preference.getSharedPreferences().getBoolean(
					SubMoreSettingsActivity.this
							.getResources()
							.getString(R.string.settings_switch_free_net_key),
					false);
			// Only a switch that is now on opens the dialog. Switching it off is handled in
			// onSharedPreferenceChanged instead.
			if (value) {
				showDialog(DIALOG_NET_FREE_MODE);
			}
			return true;
		}
	};

	/**
	 * Dialog ids given to showDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_NET_FREE_MODE = 1;
	private final int DIALOG_SMS_NET_FREE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefs.registerOnSharedPreferenceChangeListener(this);

		CheckBoxPreference downloadNetwork = (CheckBoxPreference) findPreference(getString(R.string.settings_default_download_network_key));
		downloadNetwork
				.setOnPreferenceClickListener(onNetworkPrefClickListener);

		ListPreference pushRecommend = (ListPreference) findPreference(getString(R.string.settings_receive_recommend_key));
		// Sets the summary from the current entry at start. Later changes update it through
		// onSharedPreferenceChanged.
		pushRecommend.setSummary(pushRecommend.getEntry());
		pushRecommend.setOnPreferenceChangeListener(setPreferenceChangeListener);
		findPreference(getString(R.string.settings_autp_save_days_key)).setOnPreferenceClickListener(onSaveDaysPrefClickListener);
		findPreference(getString(R.string.settings_switch_free_net_key)).setOnPreferenceClickListener(onFreeNetClickListener);
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Managed dialogs are created once per id and then reused, so this view and the state of
		// its checkbox carry over between showings.
		case DIALOG_NET_FREE_MODE:
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.dialog, (ViewGroup) this
					.findViewById(R.id.layout_root));
			final TextView tv = (TextView) v.findViewById(R.id.tv_help);
			// LinkMovementMethod makes the spans in the help text respond to taps.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = tv.getText();
			// Only spannable text can carry URLSpans, so plain help text is left as it is.
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable spannable = (Spannable) tv.getText();
				URLSpan[] urls = spannable.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				// clearSpans removes every span from the copy. Start and end positions are
				// therefore read from the untouched original, and each former URLSpan range gets a
				// MyURLSpan and red text instead.
				style.clearSpans();
				for (URLSpan url : urls) {
					MyURLSpan myURLSpan = new MyURLSpan(this, url.getURL());
					style.setSpan(myURLSpan, spannable.getSpanStart(url),
							spannable.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.RED),
							spannable.getSpanStart(url), spannable.getSpanEnd(url),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				tv.setText(style);
			}
			final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);

			// Starts checked, so confirming without touching the box calls sendSMSBySys.
			checkBox.setChecked(true);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.millions_of_flow_message).setView(v)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (checkBox.isChecked()) {
										Common
												.sendSMSBySys(
														SubMoreSettingsActivity.this,
														"10086", "KTXSB2");
									}
								}
							}).create();
			break;
		case DIALOG_SMS_NET_FREE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.millions_of_message_title).setMessage(
							R.string.millions_of_message_content)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Uses the application context for this call rather than the
									// activity.
									Common
											.sendSMSBySys(
													getApplication(),
													"10086", "KTXSBY");
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			// Any other id falls through to the default PreferenceActivity handling.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Resources resources = getResources();
		// The three list preferences are handled the same way: their summary is refreshed to show
		// the newly selected entry.
		if (key.equals(resources
				.getString(R.string.settings_receive_recommend_key))) {
			ListPreference listPref = (ListPreference) findPreference(key);
			listPref.setSummary(listPref.getEntry());
		} else if (key.equals(resources
				.getString(R.string.settings_download_on_wifi_key))) {
			ListPreference listPref = (ListPreference) findPreference(key);
			listPref.setSummary(listPref.getEntry());
		} else if (key.equals(resources
				.getString(R.string.settings_auto_update_on_wifi_key))) {
			ListPreference listPref = (ListPreference) findPreference(key);
			listPref.setSummary(listPref.getEntry());
		} else if (key
				.equals(resources
						.getString(R.string.settings_download_network_key))) {
			boolean network = sharedPreferences.getBoolean(resources
					.getString(R.string.settings_download_network_key), false);
			// Shows the toast only when the download network value is now off, treating an unset
			// value as off.
			if (!network)
				ToastUtil.ToastLong(getBaseContext(), R.string.on_wifi_net);
		} else if (key
				.equals(resources.getString(R.string.settings_switch_free_net_key))) {
			boolean newValue = sharedPreferences.getBoolean(resources.getString(R.string.settings_switch_free_net_key),false);
            SharedPreferences.Editor editor = sharedPreferences.edit();
			// Only switching free-network off sends the refresh broadcast. Switching it on goes
			// through the dialog opened by onFreeNetClickListener.
			if(!newValue){
				sendRefreshBroadcast();
			}
		}

	}
	
	/**
	 * Sends an explicit broadcast to AlarmReceiver with the start action and fixed extras:
	 * notifyCallback set to false and productType set to 0,1,2,3.
	 */
	public void sendRefreshBroadcast() {
		Intent freeRefreshBroadcast = new Intent(this, AlarmReceiver.class);
		freeRefreshBroadcast
				.setAction("com.obvirio.epaper.docool.cssn.service.receiver.action.start");

		Bundle freeExtra = new Bundle();
		freeExtra.putBoolean("notifyCallback", false);
		freeExtra.putString("productType", "0,1,2,3");
		freeRefreshBroadcast.putExtras(freeExtra);

		sendBroadcast(freeRefreshBroadcast);
	}
	
}
