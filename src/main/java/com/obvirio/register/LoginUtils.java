/*
 * Reads and rewrites the stored profile through PersonalDataUtils, treating a non-empty mobile as
 * the sign of a logged-in user. insertUid2DB must pass every field again, because each insert
 * clears the stored record first.
 */
package com.obvirio.register;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

public class LoginUtils {

	/**
	 * 个人数据中的uid：登录后为用户id，否则为设备uid
	 */
	public static String getUid(Context context) {
		return PersonalDataUtils.getPersonalData(context).uid;
	}

	/**
	 * 保存设备uid；已登录时只更新luid，不退出登录
	 */
	public static boolean insertUid2DB(Context context, String uid) {
		PersonalData data = PersonalDataUtils.getPersonalData(context);
		if (!TextUtils.isEmpty(data.mobile)) {
			// Every existing field is passed back unchanged, and only luid takes the new value.
			// Otherwise the clear inside insertPersonalData would drop the profile and end the
			// login.
			return PersonalDataUtils.insertPersonalData(context, data.uid,
					data.mobile, data.isOnline, data.email, data.sex,
					data.birthday, data.address, uid);
		}
		// With no login, the device uid becomes both uid and luid, isOnline is "0", and the other
		// fields become empty strings rather than null.
		return PersonalDataUtils.insertPersonalData(context, uid, "", "0", "",
				"", "", "", uid);
	}

	/**
	 * 已登录进入个人信息页面，否则进入登陆页面
	 */
	public static void go2LoginPage(Context context) {
		if (!TextUtils.isEmpty(PersonalDataUtils.getPersonalData(context).mobile)) {
			UserInterface.go2PersonalActivity(context);
		} else {
			UserInterface.go2LoginActivity(context);
		}
	}
}
