/*
 * Stores the login state string in preferences under the key loginstate through Utils.
 */
package com.obvirio.register.activity;

import android.content.Context;

import com.obvirio.epaper.util.Utils;

/**
 * 登录返回状态
 */
class LoginState {

	static void setLoginState(Context context, String state) {
		Utils.saveData2Preferences(context, "loginstate", state);
	}
}
