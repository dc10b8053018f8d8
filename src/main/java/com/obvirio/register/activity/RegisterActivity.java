/*
 * Registers a new account by mobile number in two server calls: the user first requests an SMS
 * verification code, then submits the number, code and password. Each call runs in an AsyncTask
 * that sends GET parameters built from ConfigureManager and device info, then parses an XML reply
 * whose "result" entry is a numeric status code. On success the number and password are saved to
 * preferences. If the screen was opened with "log2reg" they are returned to the caller; otherwise
 * LoginActivity is opened with them. The agreement checkbox enables or disables the register
 * button, and after a code is sent a 60-second TimeCount locks the verify button.
 */
package com.obvirio.register.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	Button btn_verify;

	private EditText mobile, verify, pwd_confirm;

	EditText pwd;

	private Button btn_reg;

	private Button btn_reset;

	private CheckBox reg_checkbox;

	/**
	 * Read from the "log2reg" extra in getData; decides whether a successful registration finishes
	 * with a result or goes on to LoginActivity.
	 */
	boolean isfromlog;

	/**
	 * Created in onCreate before initControl binds any listener, so every click handler can rely
	 * on it being set.
	 */
	ConfigureManager mConfigureManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResId(this, "layout", "r_register"));
		mConfigureManager = new ConfigureManager(this);
		getData();
		initControl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Register");
		// requestCode is not checked. RESULT_OK from LoginActivity (started with request 1000
		// after registering) forwards the saved mobile and password to this screen's caller as
		// "mobile" and "psw". A result of 1000 finishes with RESULT_OK and no data.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("mobile",
					Utils.getDataFromPreferences(this, "mobile"));
			intent.putExtra("psw",
					Utils.getDataFromPreferences(this, "password"));
			setResult(RESULT_OK, intent);
			Log.e("Register" + Utils.getDataFromPreferences(this, "mobile"));
			this.finish();
		} else if (resultCode == 1000) {
			setResult(RESULT_OK);
			this.finish();
		}

	}

	private void getData() {
		isfromlog = this.getIntent().getBooleanExtra("log2reg", false);

	}

	@Override
	public void initControl() {
		mobile = (EditText) this.findViewById(Utils.getResId(this, "id",
				"mobile"));
		verify = (EditText) this.findViewById(Utils.getResId(this, "id",
				"verify"));
		btn_verify = (Button) this.findViewById(Utils.getResId(this, "id",
				"btn_verify"));
		btn_verify.setOnClickListener(this);
		pwd = (EditText) this
				.findViewById(Utils.getResId(this, "id", "pwd"));
		pwd_confirm = (EditText) this.findViewById(Utils.getResId(this, "id",
				"pwd_confirm"));
		btn_reg = (Button) this.findViewById(Utils.getResId(this, "id",
				"btn_reg"));
		btn_reg.setOnClickListener(this);
		btn_reset = (Button) this.findViewById(Utils.getResId(this, "id",
				"btn_reset"));
		btn_reset.setOnClickListener(this);
		reg_checkbox = (CheckBox) this.findViewById(Utils.getResId(this, "id",
				"reg_checkbox"));
		reg_checkbox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The trimmed number must be non-empty, exactly 11 characters and accepted by
		// Utils.isMobileNum. For example, " 13800000000 " trims to 11 characters and passes the
		// length test; each failure only toasts.
		if (id == btn_verify.getId()) {
			if (mobile.getText() != null
					&& mobile.getText().toString().trim().length() != 0) {
				if (mobile.getText().toString().trim().length() != 11) {
					setToast("手机格式不正确");
				} else {
					if (!Utils.isMobileNum(mobile.getText().toString().trim())) {
						setToast("手机格式不正确");
					} else {
						if (Utils.isNetAvailable(this)) {
							String version, did, ct, scode, from, pcode, mbe;

							version = mConfigureManager.getVersion();
							did = Utils.getDeviceId(this);
							ct = Utils.getNetType(this);
							scode = mConfigureManager.getScode();
							from = mConfigureManager.getFrom();
							pcode = mConfigureManager.getPcode();
							mbe = mobile.getText().toString().trim();
							// 手机号加密后再提交
							new VerifyAsync().execute(version, did, ct, scode,
									from, pcode,
									Utils.encryptMode(mbe, "XXXXXXXX"));
						} else {
							openNetErrDialog();
						}

					}
				}
			} else {
				setToast("请输入您的手机号");
			}
		} else if (id == btn_reg.getId()) {
			// Runs only when checkSubmit passes and the network is up. The password is sent as its
			// Utils.getMD5Str hash and the number as trimmed plain text. The code goes at index 7
			// and the hash at index 8, matching what RegisterAsync.doInBackground reads.
			if (checkSubmit()) {
				if (Utils.isNetAvailable(this)) {
					String version, did, ct, scode, from, pcode, mbe, verifys, pwds;
					version = mConfigureManager.getVersion();
					did = Utils.getDeviceId(this);
					ct = Utils.getNetType(this);
					scode = mConfigureManager.getScode();
					from = mConfigureManager.getFrom();
					pcode = mConfigureManager.getPcode();
					mbe = mobile.getText().toString().trim();
					verifys = verify.getText().toString().trim();
					pwds = Utils.getMD5Str(pwd.getText().toString().trim());
					new RegisterAsync().execute(version, did, ct, scode, from,
							pcode, mbe, verifys, pwds);
				} else {
					openNetErrDialog();
				}
			}

		} else if (id == reg_checkbox.getId()) {
			// The checkbox state alone drives whether btn_reg is enabled; unchecking it also shows
			// a notice whose OK button has no action beyond closing the dialog.
			if (reg_checkbox.isChecked()) {
				btn_reg.setEnabled(true);

			} else {
				btn_reg.setEnabled(false);
				new AlertDialog.Builder(this)
						.setIcon(
								Utils.getResId(this, "drawable",
										"r_alert_dialog_icon"))
						.setTitle("提示")
						.setMessage(
								Utils.getResId(this, "string",
										"agree_register"))
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();
			}

		} else if (id == btn_reset.getId()) {
			// Clears the four inputs only; the checkbox state and any running countdown are left
			// as they are.
			mobile.setText("");
			verify.setText("");
			pwd.setText("");
			pwd_confirm.setText("");
		}
	}

	/**
	 * Tests the rules in order, toasts the first one that fails and returns false; it returns true
	 * only if all pass. Password length is measured on the untrimmed text and must be 6 to 16, so
	 * "abc12" (5 characters) stops here. The checkPwd and confirmation checks compare trimmed
	 * text.
	 */
	boolean checkSubmit() {
		boolean isChecked = false;
		if (mobile.getText() == null
				|| mobile.getText().toString().trim().length() == 0) {
			setToast("请输入您的手机号");
		} else if (mobile.getText().toString().trim().length() != 11) {
			setToast("手机格式不正确");
		} else if (verify.getText().toString().trim().length() == 0) {
			setToast("请输入验证码");
		} else if (pwd.getText() == null || pwd.getText().length() < 6
				|| pwd.getText().length() > 16) {
			setToast("密码格式有误,请输入4~16位字母数字组合");
		} else if (!Utils.checkPwd(pwd.getText().toString().trim())) {
			setToast("密码格式有误,请输入4~16位字母数字组合");
		} else if (!pwd.getText().toString().trim()
				.equals(pwd_confirm.getText().toString().trim())) {

			setToast("两次输入密码不一致");
		} else {
			isChecked = true;
		}

		return isChecked;
	}

	/**
	 * Each tick disables the verify button and shows the whole seconds left via integer division,
	 * so 59500 ms remaining displays 59; onFinish restores the label, re-enables the button and
	 * resets the text size to 13.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_verify.setText("获取验证码");
			btn_verify.setClickable(true);
			btn_verify.setEnabled(true);
			btn_verify.setTextSize(13);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_verify.setEnabled(false);
			btn_verify.setClickable(false);
			btn_verify.setText("再次获取验证码需" + millisUntilFinished / 1000 + "秒");
			btn_verify.setTextSize(9);
		}
	}

	class RegisterAsync extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The progress dialog is cancelable; cancelling it calls cancel(true), so
			// onPostExecute is not run for that task.
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在注册…",
					true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					RegisterAsync.this.cancel(true);
				}
			});
		}

		@Override
		protected String doInBackground(String... args) {
			// Index 8 goes to "pw" and index 7 to "verify". If no stream comes back or the
			// connection throws, result stays "", which onPostExecute reports as a network error.
			HashMap<String, String> params = new HashMap<String, String>();
			String result = "";
			params.put("ver", args[0]);
			params.put("did", args[1]);
			params.put("ct", args[2]);

			params.put("scode", args[3]);
			params.put("from", args[4]);
			params.put("pcode", args[5]);
			params.put("mbe", args[6]);
			params.put("pw", args[8]);
			params.put("verify", args[7]);
			NetConnection connection = new NetConnection(RegisterActivity.this);
			try {
				InputStream ins = connection.requestGetInputStream(Utils
						.getURL("http://api.example/accountif/account/reg.do", params));
				if (ins != null) {
					result = Utils.getString(ins);
				} else {
					setToast("网络异常请稍后再试");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.d("===RegisterActivity result===" + result);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The reply is used only if it is non-empty and its "result" value is an optional
			// minus sign followed by digits. A missing key becomes "null" through String.valueOf
			// and fails that match. Codes 0, 112, 111 and -1 each get a toast; any other number
			// shows nothing.
			if (null != result && !result.trim().equals("")) {
				HashMap<String, String> hms = Utils
						.parseXml(new ByteArrayInputStream(result.getBytes()));
				if (null != hms && String.valueOf(hms.get("result")).matches("-?\\d+")) {
					int code = Integer.valueOf(hms.get("result"));
					String user_phone = hms.get("user_mobile");

					if (code == 0) {
						setToast("恭喜您,注册成功!");
						// Saves the server-returned user_mobile and the raw untrimmed password
						// text (not the hash); both branches below read them back from
						// preferences.
						Utils.saveData2Preferences(RegisterActivity.this,
								"mobile", user_phone);
						Utils.saveData2Preferences(RegisterActivity.this,
								"password", pwd.getText().toString());
						// With log2reg, the saved values go straight back to the caller. Otherwise
						// LoginActivity is opened with request 1000, and its answer is passed on
						// by onActivityResult.
						if (isfromlog) {
							Intent intent = new Intent();
							intent.putExtra(
									"mobile",
									Utils.getDataFromPreferences(
											RegisterActivity.this, "mobile"));
							intent.putExtra(
									"psw",
									Utils.getDataFromPreferences(
											RegisterActivity.this, "password"));
							setResult(RESULT_OK, intent);
							Log.e("Register"
									+ Utils.getDataFromPreferences(
											RegisterActivity.this, "mobile"));
							RegisterActivity.this.finish();
						} else {
							Intent intent = new Intent(RegisterActivity.this,
									LoginActivity.class);
							intent.putExtra(
									"mobile",
									Utils.getDataFromPreferences(
											RegisterActivity.this, "mobile"));
							intent.putExtra(
									"password",
									Utils.getDataFromPreferences(
											RegisterActivity.this, "password"));
							intent.putExtra("fromreg", true);
							RegisterActivity.this.startActivityForResult(
									intent, 1000);
						}
					} else if (code == 112) {
						setToast("效验码错误");
					} else if (code == 111) {
						setToast("手机号已被注册");
					} else if (code == -1) {
						setToast("接口异常");
					}
				} else {
					setToast("网络异常请稍后再试");
				}
			} else {
				setToast("网络异常请稍后再试");
			}

		}

	}

	class VerifyAsync extends AsyncTask<String, String, String> {
		ProgressDialog dialog;
		private TimeCount time;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在获取验证码…",
					true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					VerifyAsync.this.cancel(true);
				}
			});
		}

		@Override
		protected String doInBackground(String... args) {
			// Same parameters as registration minus the code and password; "mbe" here carries the
			// encrypted number built in onClick.
			HashMap<String, String> params = new HashMap<String, String>();
			String result = "";
			params.put("ver", args[0]);
			params.put("did", args[1]);
			params.put("ct", args[2]);

			params.put("scode", args[3]);
			params.put("from", args[4]);

			params.put("pcode", args[5]);
			params.put("mbe", args[6]);

			NetConnection connection = new NetConnection(RegisterActivity.this);
			try {
				InputStream ins = connection.requestGetInputStream(Utils
						.getURL("http://api.example/accountif/account/gvc.do", params));
				if (ins != null) {
					result = Utils.getString(ins);
				} else {
					setToast("网络异常请稍后再试");
				}
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			Log.d("==Register result==" + result + "===");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (null != result && !result.trim().equals("")) {

				HashMap<String, String> hms = Utils
						.parseXml(new ByteArrayInputStream(result.getBytes()));
				if (null != hms && String.valueOf(hms.get("result")).matches("-?\\d+")) {

					int recode = Integer.parseInt(hms.get("result"));
					// 113 means requests are too frequent, -1 means the SMS failed, and 0 means
					// sent and starts a 60-second countdown ticking every second. Other codes show
					// nothing and leave the verify button enabled.
					switch (recode) {
					case 113:
						setToast("发送过于频繁,请休息一下~");
						break;
					case -1:
						setToast("短信发送失败,请您稍后重试");
						break;
					case 0:
						setToast("短信已发送");
						time = new TimeCount(60000, 1000);
						time.start();
						break;

					default:
						break;
					}

				} else {
					setToast("网络异常请稍后再试");
				}
			} else {
				setToast("网络异常请稍后再试");
			}

		}

	}
}
