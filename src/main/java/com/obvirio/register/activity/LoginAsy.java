/*
 * Runs the login request off the UI thread and applies its result to LoginActivity. onPreExecute
 * replaces any dialog in activity.dialog with a cancelable progress dialog tied to
 * LoginAsyCancelListener. doInBackground maps the positional parameters onto query keys and
 * fetches the response text. onPostExecute parses the reply as XML. On result 0 it stores the
 * returned profile through insertPersonalData2DB and finishes the activity with a result chosen
 * from its launch flags. Every failure path shows a toast and leaves the activity open.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 登录请求
 */
class LoginAsy extends AsyncTask<String, Void, String> {
	final LoginActivity activity;

	/**
	 * 1、发起网络请求网络取数据 2、设置"正在登陆请稍后…"
	 */
	LoginAsy(LoginActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Carries over the luid of the record stored before this login into the new insert; with no
	 * stored record, luid is null. The outcome of the insert is only logged.
	 */
	private void insertPersonalData2DB(String uid, String user_mobile,
			String user_state, String email, String sex, String birthday,
			String address) {
		String luid = null;
		// 登陆前数据库的个人信息数据时的luid

		PersonalData personalData = PersonalDataUtils.getPersonalData(activity);
		if(personalData != null){
			luid = personalData.luid;
		}
		// 成功获取数据保存到数据库
		boolean ret = PersonalDataUtils.insertPersonalData(activity, uid,
				user_mobile, user_state, email, sex, birthday, address, luid);
		if (ret) {
			Log.e("插入个人数据成功");
		} else {
			Log.e("插入个人数据失败");
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays empty if the stream is null or a ConnectionException occurs; onPostExecute treats
		// an empty result as a network error.
		String result = "";
		HashMap<String, String> map = new HashMap<String, String>();
		// Keys follow the index order that LoginActivity builds: index 6 is the mobile and index 7
		// is the hashed password.
		map.put("ver", params[0]);
		map.put("did", params[1]);
		map.put("ct", params[2]);
		map.put("scode", params[3]);
		map.put("from", params[4]);
		map.put("pcode", params[5]);
		map.put("ln", params[6]);
		map.put("pw", params[7]);

		InputStream inputStream = null;
		NetConnection netConnection = new NetConnection(activity);
		try {
			inputStream = netConnection.requestGetInputStream(Utils.getURL(
					"http://api.example/accountif/account/login.do", map));
			if (inputStream != null) {
				result = Utils.getString(inputStream);
			} else {
				activity.setToast("网络异常请稍后重试");
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		Log.e("LoginActivity result=" + result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (activity.dialog != null && activity.dialog.isShowing()) {
			activity.dialog.dismiss();
		}

		if (result == null || result.trim().equals("")) {
			activity.setToast("网络异常请稍后重试");
			return;
		}

		HashMap<String, String> map = Utils.parseXml(new ByteArrayInputStream(
				result.getBytes()));
		// The result must be an optional minus sign followed by digits. A missing value becomes
		// the string "null" through String.valueOf and falls through to the network-error toast.
		if (map != null && String.valueOf(map.get("result")).matches("-?\\d+")) {
			int resultInt = Integer.valueOf(map.get("result"));
			if (resultInt == 0) {
				String user_id = map.get("user_id");
				String user_mobile = map.get("user_mobile");
				// The stored state is always "1" and is not taken from the response.
				String user_state = "1";
				String email = map.get("email");
				String sex = map.get("sex");
				String birthday = map.get("birthday");
				String address = map.get("address");

				insertPersonalData2DB(user_id, user_mobile, user_state, email,
						sex, birthday, address);

				activity.setToast("登陆成功");

				// fromreg wins over frompersonal when both are set, giving result 1000 before
				// 9998; with neither set, RESULT_OK is returned.
				if (activity.fromreg) {
					activity.setResult(1000);
					activity.finish();
				} else if (activity.frompersonal) {
					Log.e("=========================  frompersonal  ==========================");
					activity.setResult(9998);
					activity.finish();
				} else {
					activity.setResult(LoginActivity.RESULT_OK);
					activity.finish();
				}
			} else if (resultInt == 114) {
				activity.setToast("用户名或密码错误");
				return;
			} else if (resultInt == -1) {
				activity.setToast("接口异常");
				return;
			} else {
				activity.setToast("密码输入错误次数过多，请稍后再试！");
				return;
			}
		} else {
			activity.setToast("网络异常请稍后重试");
			return;
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (activity.dialog != null && activity.dialog.isShowing()) {
			activity.dialog.dismiss();
		}

		// Indeterminate and cancelable; cancelling the dialog cancels this task.
		activity.dialog = ProgressDialog.show(activity, "", "正在登陆请稍后…",
				true, true);
		activity.dialog.setOnCancelListener(new LoginAsyCancelListener(this));

	}

}
