/*
 * Collects a mobile number and password and starts LoginAsy to authenticate them, while the
 * register and password buttons open other screens for a result. onCreate reads the launch extras
 * through getData before initControl runs, so a passed mobile and password can prefill the fields.
 * LoginAsy later reads the fromreg and frompersonal flags to choose the result code it sets before
 * finishing this screen. The ConfigureManager supplies the version and code parameters of the
 * request.
 */
package com.obvirio.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.util.Utils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mobile;

	private EditText psw;

	private Button login;

	private Button regist;

	private Button getpsw;

	private String phoneNum, password;

	private ConfigureManager mConfigureManager = null;

	/**
	 * Launch flags read from the extras; LoginAsy checks fromreg first, then frompersonal.
	 */
	boolean fromreg, frompersonal;

	/**
	 * 读取启动时传入的帐号、密码及来源标记
	 */
	private void getData() {
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("mobile");
		password = intent.getStringExtra("password");
		fromreg = intent.getBooleanExtra("fromreg", false);
		frompersonal = intent.getBooleanExtra("frompersonal", false);
	}

	@Override
	public void initControl() {

		mobile = (EditText) findViewById(Utils.getResId(this, "id", "log_mobile"));
		psw = (EditText) findViewById(Utils.getResId(this, "id", "log_psw"));
		// Prefills only when both the mobile and the password are non-blank; if only one is
		// passed, neither field is filled.
		if (phoneNum != null && !phoneNum.trim().equals("") && password != null
				&& !password.trim().equals("")) {
			mobile.setText(phoneNum);
			psw.setText(password);
		}

		login = (Button) findViewById(Utils.getResId(this, "id", "btn_log"));
		login.setOnClickListener(this);

		regist = (Button) findViewById(Utils.getResId(this, "id", "btn_reg"));
		regist.setOnClickListener(this);

		getpsw = (Button) findViewById(Utils.getResId(this, "id", "btn_getpsw"));
		getpsw.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each returned extra fills its field only when non-empty, so a screen that returns only
		// "mobile" leaves the password as typed. The request code is not checked.
		if (resultCode == RESULT_OK && data != null) {
			String mobi = data.getStringExtra("mobile");
			String pwd = data.getStringExtra("psw");
			if (mobi != null && !mobi.equals("")) {
				mobile.setText(mobi);
			}
			if (pwd != null && !pwd.equals("")) {
				psw.setText(pwd);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == login.getId()) {
			// A blank mobile or password stops the login with a toast before any request is built.
			if (mobile.getText() == null
					|| mobile.getText().toString().trim().length() <= 0) {
				if (mobile.getText() != null
						&& !mobile.getText().toString().trim().equals("")) {
					setToast("请输入您的密码");
				} else {
					setToast("请输入您的用户名");
				}
				return;
			}
			if (psw.getText() == null
					|| psw.getText().toString().trim().length() <= 0) {
				setToast("请输入您的密码");
				return;
			}
			// Positional array that LoginAsy reads by index 0 to 7; the password goes out as
			// Utils.getMD5Str of its text, not as typed.
			String[] array = {
					mConfigureManager.getVersion(), // ver
					Utils.getDeviceId(this), // did
					Utils.getNetType(this), // ct
					mConfigureManager.getScode(), // scode
					mConfigureManager.getFrom(), // from
					mConfigureManager.getPcode(), // pcode
					mobile.getText().toString(), // ln
					Utils.getMD5Str(psw.getText().toString()) // pw
			};
			if (Utils.isNetAvailable(this)) {
				new LoginAsy(this).execute(array);
			} else {
				openNetErrDialog();
			}
		} else if (id == regist.getId()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("log2reg", true);
			startActivityForResult(intent, 9990);
		} else {// getpsw.getId()==id
			Intent intent = new Intent(this, ModifyPswActivity.class);
			startActivityForResult(intent, 9999);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConfigureManager = new ConfigureManager(this);
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_login"));
		getData();
		initControl();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and still passes the event on to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
