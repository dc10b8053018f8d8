/*
 * Reads settings from the default SharedPreferences: each key name comes from a string resource,
 * and each read falls back to a fixed default when preferences are missing or the key was never
 * written. It also builds client identification strings from fixed values and the installed
 * package version, and compares a server version string against that installed version. The user
 * id is read from LoginUtils first and from preferences second. Screen size is stored in portrait
 * form at construction.
 */
package com.obvirio.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvirio.epaper.log.Log;
import com.obvirio.register.LoginUtils;

public class ConfigureManager {
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	/**
	 * widthPixels always holds the shorter side and heightPixels the longer, whatever the
	 * orientation at construction.
	 */
	private int widthPixels;
	private int heightPixels;
	private float density;
	public static final boolean isFreeMode = false;
	public static final boolean isCustomFontFamily = false;
	public static final boolean DEFAULT_SAVE_FOREVER = true;
	public static final int DEFAULT_SAVE_DAYS = 7;
	
	/**
	 * 20000 ms and 60000 ms, fixed here with no setter.
	 */
	private int defaultTimeOut = 20 * 1000;
	private long defaultScheduleInterval = 60 * 1000;
	private String version = "1.00";
	private String scode = "docool.cssn";
	private String pcode = "docool";
	
	public ConfigureManager(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		density = dm.density;
		// E.g. metrics of 800x480 in landscape give widthPixels 480 and heightPixels 800.
		if (dm.widthPixels < dm.heightPixels) {
			widthPixels = dm.widthPixels;
			heightPixels = dm.heightPixels;
		} else {
			widthPixels = dm.heightPixels;
			heightPixels = dm.widthPixels;
		}
	}

	/**
	 * Defaults to true, so online reading is on unless it was switched off.
	 */
	public boolean isNetworkOpen() {
		boolean result = true;

		if (mSharedPreferences != null) {
			Resources resources = mContext.getResources();
			String key = resources.getString(R.string.app_online_read);
			result = mSharedPreferences.getBoolean(key, true);
		}

		return result;
	}

	public boolean isWifiOnly() {
		boolean result = false;

		if (mSharedPreferences != null) {
			Resources resources = mContext.getResources();
			String key = resources.getString(R.string.app_wifi_download);
			result = mSharedPreferences.getBoolean(key, false);
		}

		return result;
	}

	public boolean isFlipPageSound() {
		boolean result = false;

		if (mSharedPreferences != null) {
			result = mSharedPreferences.getBoolean(
					mContext.getString(R.string.app_sound_flipping), false);
		}

		return result;
	}

	/**
	 * Defaults to true when nothing was stored.
	 */
	public boolean shouldSavePaperForever() {
		boolean result = DEFAULT_SAVE_FOREVER;

		if (mSharedPreferences != null) {
			result = mSharedPreferences.getBoolean(
					mContext.getString(R.string.app_save_forever),
					DEFAULT_SAVE_FOREVER);
		}

		return result;
	}

	/**
	 * The value must have been stored as an int; SharedPreferences.getInt throws
	 * ClassCastException for any other type.
	 */
	public int getPaperSaveDays() {
		int result = DEFAULT_SAVE_DAYS;

		if (mSharedPreferences != null) {
			result = mSharedPreferences.getInt(
					mContext.getString(R.string.app_save_days),
					DEFAULT_SAVE_DAYS);
		}

		return result;
	}

	public void saveFontSettingValue(String value) {
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			editor.putString(mContext.getString(R.string.app_font_setting),
					value);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
	}

	public String getFontSettingValue() {
		String defaultValue = "1";

		if (mSharedPreferences == null) {
			return defaultValue;
		} else {
			return mSharedPreferences.getString(
					mContext.getString(R.string.app_font_setting), defaultValue);
		}
	}

	public void saveFontFamilySettingValue(String value) {
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			editor.putString(
					mContext.getString(R.string.app_font_family_setting), value);
			editor.commit();
		}
	}

	/**
	 * Based only on isCustomFontFamily; with that constant false it returns "0".
	 */
	public String getFontFamilySettingValue() {
		String defaultValue = "0";
		if (isCustomFontFamily) {
			defaultValue = "1";
		}

		return defaultValue;
	}

	public boolean isDownloadDeletedPaper() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(
						mContext.getResources().getString(
								R.string.app_file_update), false);
	}

	public boolean isReceiveFullPaper(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(
						context.getString(R.string.app_receive_full_paper),
						false);
	}

	/**
	 * With full paper off (the default) this gives "?type=simple&from=11"; with it on, "?from=11".
	 */
	public String addDownloadData(Context context) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.app_receive_full_paper), false))
			return "?type=simple&from=" + getFrom();
		else
			return "?from=" + getFrom();
	}

	// -------------------------------------------------
	private String getChannelType() {
		return String.valueOf(BuildConfigure.CHANNEL_TYPE);
	}

	/**
	 * With scode "docool.cssn" and channel 11 this is "docool.cssn_android.11".
	 */
	public String getClientName() {
		return scode + "_android." + getChannelType();
	}

	public String getFrom() {
		return String.valueOf(BuildConfigure.CHANNEL_TYPE);
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public float getDensity() {
		// Metrics reporting 0 become 1.0, and that value is kept for later calls.
		if (density == 0) {
			density = 1.0f;
		}
		return density;
	}

	public int getCs() {
		return 122;
	}

	public int getDefaultTimeOut() {
		return defaultTimeOut;
	}

	public long getDefaultScheduleInterval() {
		return defaultScheduleInterval;
	}

	public String getVersion() {
		return version;
	}

	public String getPcode() {
		return pcode;
	}
	public void setPcode(String pcode){
		this.pcode = pcode;
	}
	
	public String getScode() {
		return scode;
	}

	public String getDeviceId() {
		String deviceId;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission.
		deviceId = tm.getDeviceId();
		return deviceId;
	}
	
	public String getUID() {
		String uid = LoginUtils.getUid(mContext);
		// Preferences are read only when LoginUtils gives null or empty.
		if(TextUtils.isEmpty(uid)) {
			uid = getUIDfromPreference();
		}
		
		
		Log.i("uid get : " + uid);
		return uid;
	}
	
	public String getUIDfromPreference() {
		return mSharedPreferences == null ? "" : mSharedPreferences.getString(
				mContext.getString(R.string.app_uid), "");
	}
	public void saveUID(String uid) {
		// Null or empty uids are not saved. Preferences are written only when the LoginUtils
		// insert reports failure.
		if(!TextUtils.isEmpty(uid)) {
			if(LoginUtils.insertUid2DB(mContext, uid)) {
				Log.i("uid saved : " + uid);
			} else {
				saveUIDtoPreference(uid);
			}
		}
	}
	public void saveUIDtoPreference(String uid) {
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			editor.putString(mContext.getString(R.string.app_uid), uid);
			editor.commit();
			Log.i("uid saved : " + uid);
		}
	}

	public boolean isFreeNetworkModeOpen() {
		boolean isFree = false;

		if (mSharedPreferences != null) {
			Resources resources = mContext.getResources();
			String key = resources.getString(R.string.settings_switch_free_net_key);
			isFree = mSharedPreferences.getBoolean(key, false);
		}

		// Bitwise OR of two booleans: true if either the compile-time flag or the stored switch is
		// on.
		return isFreeMode | isFree;
	}

	public Typeface getTypeface() {
		Typeface typeface = Typeface.DEFAULT;

		// getFontFamilySettingValue may be called twice; any value other than "0" or "1" also
		// gives DEFAULT.
		if ("0".equals(getFontFamilySettingValue())) {
			typeface = Typeface.DEFAULT;
		} else if ("1".equals(getFontFamilySettingValue())) {
			// Creates a new Typeface from the bundled asset on every call.
			typeface = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/fzktjt.ttf");
		} else {
			typeface = Typeface.DEFAULT;
		}

		return typeface;
	}

	public String getFontFamilyHtmlTag() {
		String HtmlTag_default = "";
		String HtmlTag_fzktjt = "<html><style type=\"text/css\">"
				+ "@font-face {font-family: MyFont;"
				+ "src: url(\"file:///android_asset/fonts/fzktjt.ttf\")}"
				+ "body {font-family: MyFont;}" + "</style>";

		// The empty branches keep the default; only "1" selects the font tag.
		if ("0".equals(getFontFamilySettingValue())) {
		} else if ("1".equals(getFontFamilySettingValue())) {
			HtmlTag_default = HtmlTag_fzktjt;
		} else {
		}

		return HtmlTag_default;
	}

	/**
	 * @return String format: clientName_480.800_vVersionName.buildNumber_stage
	 */
	public String getSoftwareVersion() {
		StringBuilder sb = new StringBuilder();
		
		final String RELEASE_STAGE = "beta";
		final String buildNumber = "130319";
		
		// With versionName 1.2.3 the result is docool.cssn_android.11_480.800_v1.2.3.130319_beta,
		// the layout checkVersionUpdate parses.
		sb.append(getClientName());
		sb.append("_480.800");
		sb.append("_v");
		PackageInfo packageInfo = null;
		// Any failure leaves packageInfo null, and the 0.0.1 fallback below is used.
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
		}
		if (packageInfo == null
				|| TextUtils.isEmpty(packageInfo.versionName)) {
			sb.append("0.0.1");
		} else {
			sb.append(packageInfo.versionName);
		}
		sb.append(".").append(buildNumber).append("_").append(RELEASE_STAGE);
		return sb.toString();
	}

	/**
	 * @return String format: vVersionName.buildNumber_stage
	 */
	public String getSimpleSoftwareVersion() {
		// Same version part as getSoftwareVersion without the client and screen parts, e.g.
		// v1.2.3.130319_beta.
		StringBuilder sb = new StringBuilder();
		final String RELEASE_STAGE = "beta";
		final String buildNumber = "130319";
		
		sb.append("v");
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
		}

		if (packageInfo == null
				|| TextUtils.isEmpty(packageInfo.versionName)) {
			sb.append("0.0.1");
		} else {
			sb.append(packageInfo.versionName);
		}
		sb.append(".").append(buildNumber).append("_").append(RELEASE_STAGE);
		return sb.toString();
	}

	public boolean checkVersionUpdate(String serverVersion) {
		boolean result = false;

		// serverVersion must not be null. It needs five underscore parts, the fourth being a v
		// followed by four dot parts: docool.cssn_android.11_480.800_v1.3.0.130401_beta gives 1,
		// 3, 0, 130401.
		String[] serverVersions = serverVersion.split("_");
		if (serverVersions == null || serverVersions.length != 5) {
			return result;
		}
		// substring(1) drops the first character, assumed to be the v.
		String serverVersionNumber = serverVersions[3].substring(1);
		String[] serverVersionParts = serverVersionNumber.split("\\.");
		if (serverVersionParts == null || serverVersionParts.length != 4) {
			return result;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
		}
		if (packageInfo == null
				|| TextUtils.isEmpty(packageInfo.versionName)) {
			return result;
		}

		String[] versions = packageInfo.versionName.split("\\.");
		// Walks the installed version's parts in order: with installed 1.2.3 against server
		// 1.3.0.130401, index 0 is equal and index 1 has 3 > 2, so true. If every compared part is
		// equal, the result stays false.
		for (int i = 0; i < versions.length; i++) {
			if (isGreater(serverVersionParts[i], versions[i])) {
				return true;
			}
			// a lower server part at a higher position means no update
			if (isGreater(versions[i], serverVersionParts[i])) {
				return false;
			}
		}

		return result;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for a non-numeric part, and this escapes
	 * checkVersionUpdate.
	 */
	private boolean isGreater(String s, String t) {
		boolean greater = false;

		Integer result = Integer.valueOf(s);
		Integer target = Integer.valueOf(t);
		if (result.intValue() > target.intValue()) {
			greater = true;
		}

		return greater;
	}
}
