/*
 * Activity that closes itself as soon as it is created, after a short toast, and leaves its caller
 * a cancelled result.
 */
package com.obvirio.epaper.weibo;

import android.app.Activity;
import android.os.Bundle;

import com.obvirio.epaper.util.ToastUtil;

/**
 * Weibo sign-in for the account type in the extra "type". The Weibo SDK is only a stand-in here
 * (stubs/com/weibo/net), so signing in is not rebuilt: the screen says so, stores no session and
 * returns RESULT_CANCELED at once.
 */
public class AuthorizeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ToastUtil.ToastShort(getApplicationContext(), "新浪微博登录不可用");
		// Set before finish() so that the caller's onActivityResult receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}
}
