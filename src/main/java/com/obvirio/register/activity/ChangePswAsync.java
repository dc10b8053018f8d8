/*
 * Submits a password reset for ModifyPswActivity in the background and handles the server's answer
 * on the UI thread. onPreExecute shows a cancelable progress dialog whose listener cancels this
 * task. doInBackground sends nine ordered parameters as a GET query and returns the raw XML reply,
 * or an empty string on failure. onPostExecute dismisses the dialog, parses the XML and branches
 * on its "result" code. On code 0 it saves the trimmed mobile and password fields to preferences,
 * reads them back into the result Intent and finishes the activity with RESULT_OK.
 */
package com.obvirio.register.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

class ChangePswAsync extends AsyncTask<String, Void, String> {
    final ModifyPswActivity activity;
    ProgressDialog dialog;

    ChangePswAsync(ModifyPswActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold nine entries in this order: version, device id, net type, scode, from,
        // pcode, mobile, new password and verification code. This is the order of the array
        // ModifyPswActivity builds, and fewer entries throw ArrayIndexOutOfBoundsException.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ver", params[0]);
        map.put("did", params[1]);
        map.put("ct", params[2]);
        map.put("scode", params[3]);
        map.put("from", params[4]);
        map.put("pcode", params[5]);
        map.put("mbe", params[6]);
        map.put("npw", params[7]);
        map.put("verify", params[8]);
        String url = Utils.getURL("http://account.example/accountif/account/pf.do", map);
        // result stays empty when the stream is null or the request throws, and onPostExecute
        // treats that as a network error.
        String result = "";
        NetConnection connection = new NetConnection(activity);
        try {
            InputStream stream = connection.requestGetInputStream(url);
            if (stream != null) {
                result = Utils.getString(stream);
            } else {
                activity.setToast("网络异常");
            }
        } catch (ConnectionException e) {
            e.printStackTrace();

        }
        Log.e("forget password result = " + result);
        return result;

    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (result != null && !result.trim().equals("")) {
            HashMap<String, String> data = Utils.parseXml(new ByteArrayInputStream(result.getBytes()));
            // A reply without a "result" element counts as a network failure, so responseCode
            // below is never null.
            if (data == null || data.size() <= 0 || data.get("result") == null) {
                activity.setToast("网络异常");
                return;
            }
            String responseCode = data.get("result");
            if (responseCode.equals("0")) {
                // Both values come from the current field text, not from the server reply. The
                // saved password is the plain field text, not the transformed value the activity
                // sent as params[7].
                Utils.saveData2Preferences(activity, "mobile", activity.chpw_mobile.getText().toString().trim());
                Utils.saveData2Preferences(activity, "password", activity.chpw_psw.getText().toString().trim());
                activity.setToast("密码修改成功，请牢记新密码！");
                activity.setToast("请登录");
                Intent intent = new Intent();
                intent.putExtra("mobile", Utils.getDataFromPreferences(activity, "mobile"));
                intent.putExtra("psw", Utils.getDataFromPreferences(activity, "password"));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else if (responseCode.equals("112")) {
               
                // Code 112 keeps the typed passwords, so only the verification code needs
                // re-entry. Codes 115 and -1 clear both password fields through resetPsw, and any
                // other code falls through with no message.
                activity.setToast("校验码错误");
            } else if (responseCode.equals("115")) {
            	activity.setToast("您输入的用户名有误");
            	activity.resetPsw();
            	
            } else if (responseCode.equals("-1")) {
            	activity.setToast("接口异常");
            	activity.resetPsw();
              

            }
        } else {
            activity.setToast("网络异常");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        
        // The last two arguments make the dialog indeterminate and cancelable, so cancelling it
        // fires the listener set on the next line.
        dialog = ProgressDialog.show(activity, "", "正在修改密码…", true, true);
        dialog.setOnCancelListener(new ChangePswAsyncCancelListener(this));

    }
}
