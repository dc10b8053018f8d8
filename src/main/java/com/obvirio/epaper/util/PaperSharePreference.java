/*
 * Reads and writes the app's own named preferences file, which holds the last-read paper id and
 * version markers for cached screens. Every accessor goes through the shared get and set helpers,
 * so all values are strings.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences: last-read paper and the version keys of the cached screens.
 * Each getter returns null when unset.
 */
public class PaperSharePreference {

	/**
	 * A file separate from the default preferences that Utils uses, so the keys of the two never
	 * clash.
	 */
	private static final String PREF_NAME = "paper_share_preference";
	private static final String KEY_LAST_READ_PAPER = "last_read_paper";
	private static final String KEY_STAND_TAB_LAST_MODIFY = "stand_tab_last_modify";
	private static final String KEY_RECOMMEND_VER = "recommend_ver";
	private static final String KEY_MORE_VER = "more_ver";
	private static final String KEY_ONLINE_NEWS_TAB_LAST_MODIFY = "online_news_tab_last_modify";

	private SharedPreferences mPreferences;

	public PaperSharePreference(Context context) {
		mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private String get(String key) {
		return mPreferences.getString(key, null);
	}

	private void set(String key, String value) {
		// commit writes to disk synchronously on the calling thread before returning.
		mPreferences.edit().putString(key, value).commit();
	}

	public String getLastReadPaper() {
		return get(KEY_LAST_READ_PAPER);
	}

	/**
	 * Stores the id the caller passes in; the same key is read back by getLastReadPaper.
	 */
	public void saveLastReadPaper(String msgId) {
		set(KEY_LAST_READ_PAPER, msgId);
	}

	public String getStandTabLastModify() {
		return get(KEY_STAND_TAB_LAST_MODIFY);
	}

	/**
	 * Overwrites the stored marker for the stand tab.
	 */
	public void setStandTabLastModify(String value) {
		set(KEY_STAND_TAB_LAST_MODIFY, value);
	}

	public String getRecommendVer() {
		return get(KEY_RECOMMEND_VER);
	}

	/**
	 * Overwrites the stored recommend version.
	 */
	public void setRecommendVer(String value) {
		set(KEY_RECOMMEND_VER, value);
	}

	public String getMoreVer() {
		return get(KEY_MORE_VER);
	}

	/**
	 * Overwrites the stored more-screen version.
	 */
	public void setMoreVer(String value) {
		set(KEY_MORE_VER, value);
	}

	public String getOnlineNewsTabLastModify() {
		return get(KEY_ONLINE_NEWS_TAB_LAST_MODIFY);
	}

	/**
	 * Overwrites the stored marker for the online news tab.
	 */
	public void setOnlineNewsTabLastModify(String value) {
		set(KEY_ONLINE_NEWS_TAB_LAST_MODIFY, value);
	}
}
