/*
 * Sends edited personal data to the server and, on success, saves it locally and closes
 * EditPersonalDataActivity. The progress dialog lives in this task's own field, not in the
 * activity. doInBackground maps the eleven positional strings from the activity's onClick to query
 * keys. onPostExecute parses the XML reply, and only result 0 triggers saveData2DB. saveData2DB
 * rereads the activity's views rather than the parameters that were sent.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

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
 * 修改个人资料
 */
class UpOnDataAsy extends AsyncTask<String, Void, String> {
	final EditPersonalDataActivity activity;
	ProgressDialog dialog;

	/**
	 * 1、发起网络请求网络取数据 2、设置"正在修改…"
	 */
	UpOnDataAsy(EditPersonalDataActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Strips the zero padding that onClick added for the request, so 1990-03-05 becomes 1990-3-5,
	 * the picker's display form; an empty field gives an empty string.
	 */
	private String getBirthday(){
		String birthDay = "";
		if (!TextUtils
				.isEmpty(activity.more_birthday.getText())) {
			String birthday = activity.more_birthday.getText()
					.toString();
			String[] birthdayArray = birthday.split("-");
			birthDay = new StringBuilder().append(Integer.parseInt(birthdayArray[0]))
					.append("-")
					.append(Integer.parseInt(birthdayArray[1]))
					.append("-")
					.append(Integer.parseInt(birthdayArray[2])).toString();
		}
		return birthDay;
	}

	/**
	 * Keeps the stored luid, as LoginAsy does. Any radio selection other than female, including
	 * none, is saved as "0".
	 */
	private synchronized void saveData2DB() {
		PersonalData personalData = PersonalDataUtils.getPersonalData(activity);
		String luid = null;
		if (personalData != null) {
			luid = personalData.luid;
		}
		if (activity.more_radiogroup.getCheckedRadioButtonId() == Utils
				.getResId(activity, "id", "sex_female")) {
			activity.sex = "1";
		} else {
			activity.sex = "0";
		}
		// State is written as "1"; uid and mobile come from the activity fields loaded at startup.
		PersonalDataUtils.insertPersonalData(activity, activity.uid,
				activity.mobile, "1", activity.more_email
						.getText().toString(), activity.sex,
						getBirthday(),
				activity.more_address.getText().toString(), luid);
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ver", params[0]);
		map.put("did", params[1]);
		map.put("ct", params[2]);
		map.put("scode", params[3]);
		map.put("from", params[4]);
		map.put("pcode", params[5]);
		map.put("ut", params[6]);
		map.put("sex", params[7]);
		map.put("bd", params[8]);
		// 使用URL扩展码编码格式
		map.put("as", Utils.encode(params[9]));
		map.put("email", params[10]);

		InputStream inputStream = null;
		String result = "";
		NetConnection netConnection = new NetConnection(activity);
		try {
			inputStream = netConnection.requestGetInputStream(Utils.getURL(
					"http://api.example/accountif/account/mi.do", map));

			if (inputStream != null) {
				result = Utils.getString(inputStream);
			} else {
				activity.setToast("网络异常请稍后再试");
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		Log.e("personal result = " + result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// Codes other than 0, 116 and -1 close the dialog with no toast and leave the screen open.
		if (result != null && !result.trim().equals("")) {
			HashMap<String, String> map = Utils.parseXml(new ByteArrayInputStream(
					result.getBytes()));
			if (map != null && String.valueOf(map.get("result")).matches("-?\\d+")) {
				Log.i("update personaldata result " + map.get("result"));
				int resultInt = Integer.valueOf(map.get("result"));
				String show_info = map.get("show_info");
				if (resultInt == 0) {
					activity.setToast("修改成功");
					// Saving happens only after the server confirms, so a failed update leaves the
					// stored record unchanged.
					saveData2DB();
					activity.setResult(EditPersonalDataActivity.RESULT_OK);
					activity.finish();
				} else if (resultInt == 116) {
					activity.setToast(show_info + "用户或密码错误");
				} else if (resultInt == -1) {
					activity.setToast(show_info + "接口异常");

				}
			} else {
				activity.setToast("网络异常请稍后再试");
			}

		} else {
			activity.setToast("网络异常请稍后再试");
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cancelling the dialog cancels this task, so onPostExecute does not run and nothing is
		// saved.
		dialog = ProgressDialog.show(activity, "", "正在修改…",
				true, true);
		dialog.setOnCancelListener(new UpOnDataAsyCancelListener(this));

	}
}
