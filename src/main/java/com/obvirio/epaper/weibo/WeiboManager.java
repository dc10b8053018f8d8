/*
 * Wraps the private preferences file "weibo". A session counts as valid when a non-empty token is
 * stored under the token prefix plus the account type, and a boolean switch per type turns sharing
 * on or off. isWeiboShare needs both a stored token and a switch that is on or was never written.
 */
package com.obvirio.epaper.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the Weibo session and the share switch of each account type in the app's preferences.
 * Signing in is not rebuilt (see AuthorizeActivity), so a session exists only when its token was
 * stored under "weibo_token_<type>".
 */
public class WeiboManager {
	private static final String PREFS_NAME = "weibo";
	private static final String KEY_TOKEN = "weibo_token_";
	private static final String KEY_CHECKED = "webo_checked";

	private SharedPreferences mPrefs;

	public WeiboManager(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isWeiboSessionVaild(int type) {
		// getString defaults to null, which TextUtils.isEmpty treats like an empty token, so a
		// missing key means no session.
		return !TextUtils.isEmpty(mPrefs.getString(KEY_TOKEN + type, null));
	}

	public void saveBooleanValueToSharePreference(String key, boolean value) {
		// commit() writes the change before returning, on the calling thread.
		mPrefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Type 1 (Sina) uses the key "webo_checked" that ShareActivity writes; the switch is on until
	 * it is turned off.
	 */
	public boolean isWeiBoChecked(int type) {
		return mPrefs.getBoolean(checkedKey(type), true);
	}

	public void setWeiBoChecked(int type, boolean checked) {
		saveBooleanValueToSharePreference(checkedKey(type), checked);
	}

	/**
	 * Sharing goes out only with a valid session and the switch on.
	 */
	public boolean isWeiboShare(int type) {
		return isWeiboSessionVaild(type) && isWeiBoChecked(type);
	}

	private String checkedKey(int type) {
		// Example: type 1 reads "webo_checked", while type 2 reads "webo_checked2".
		return type == 1 ? KEY_CHECKED : KEY_CHECKED + type;
	}
}
