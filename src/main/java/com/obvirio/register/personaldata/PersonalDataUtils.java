/*
 * Keeps one profile record in a private SharedPreferences file. Each field is stored as a string
 * key. Reads return a detached PersonalData, and writes replace the whole record at once.
 */
package com.obvirio.register.personaldata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的唯一一条个人信息
 */
public class PersonalDataUtils {

	private static final String NAME = "personaldata";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取个人信息，没有保存时各字段为null（不返回null）
	 */
	public static PersonalData getPersonalData(Context context) {
		// A new object is built on every call, so changing its fields persists nothing until
		// insertPersonalData is called.
		SharedPreferences sp = getPreferences(context);
		PersonalData data = new PersonalData();
		data.uid = sp.getString("uid", null);
		data.mobile = sp.getString("mobile", null);
		data.isOnline = sp.getString("isOnline", null);
		data.email = sp.getString("email", null);
		data.sex = sp.getString("sex", null);
		data.birthday = sp.getString("birthday", null);
		data.address = sp.getString("address", null);
		data.luid = sp.getString("luid", null);
		return data;
	}

	/**
	 * 替换保存的个人信息
	 */
	public static boolean insertPersonalData(Context context, String uid,
			String mobile, String isOnline, String email, String sex,
			String birthday, String address, String luid) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Clearing first drops any keys from an earlier record. As a result, a field that is not
		// passed in again is lost rather than kept.
		editor.clear();
		editor.putString("uid", uid);
		editor.putString("mobile", mobile);
		editor.putString("isOnline", isOnline);
		editor.putString("email", email);
		editor.putString("sex", sex);
		editor.putString("birthday", birthday);
		editor.putString("address", address);
		editor.putString("luid", luid);
		// commit writes synchronously and returns whether the write succeeded, which insertUid2DB
		// passes on to its caller.
		return editor.commit();
	}

	/**
	 * 清除个人信息
	 */
	public static void clear(Context context) {
		// Empties all keys but leaves the preferences file in place, whereas delete removes the
		// file itself.
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * 删除本地的个人信息
	 */
	public static void delete(Context context) {
		context.deleteSharedPreferences(NAME);
	}
}
