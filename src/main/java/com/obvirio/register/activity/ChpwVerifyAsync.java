/*
 * Requests an SMS verification code for the mobile number typed in ModifyPswActivity. The activity
 * passes seven ordered parameters, the last being the encrypted mobile. doInBackground sends them
 * as a GET query and returns the XML reply text, or an empty string on failure. onPostExecute
 * parses the reply and, on code 0, starts a 60-second TimeCount that locks the request button. A
 * cancelable progress dialog covers the request and cancels the task when dismissed.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

//异步加载线程
class ChpwVerifyAsync extends AsyncTask<String, Void, String> {
    final ModifyPswActivity activity;
    ProgressDialog dialog;

    ChpwVerifyAsync(ModifyPswActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // The first six keys match ChangePswAsync. params needs at least seven entries, or the
        // array access throws.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ver", params[0]);
        map.put("did", params[1]);
        map.put("ct", params[2]);
        map.put("scode", params[3]);
        map.put("from", params[4]);
        map.put("pcode", params[5]);
        map.put("mbe", params[6]);
        String url = Utils.getURL("http://account.example/accountif/account/gvc.do", map);
        // Stays empty if the stream is null or the connection throws, which sends onPostExecute to
        // the network-error branch.
        String result = "";
        //初始化数据连接
        NetConnection connection = new NetConnection(activity);
        try {
            //请求网络数据 返回的数据是一个输入流
            InputStream stream = connection.requestGetInputStream(url);
            if (stream != null) {
                result = Utils.getString(stream);
            } else {
                activity.setToast("网络异常");
            }
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        Log.d("==========modifyPswActivity verify result = " + result);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (result != null && !result.trim().equals("")) {
           //解析返回的xml字符串
            HashMap<String, String> data = Utils.parseXml(new ByteArrayInputStream(result.getBytes()));
            // Unlike ChangePswAsync, a missing "result" is let through here; the numeric check
            // below filters it out.
            if (data == null || data.size() <= 0) {
                activity.setToast("网络异常");
                return;
            }
            String responseCode = data.get("result");
            // The pattern accepts an optional minus sign followed by digits, such as "-1" or
            // "113". A missing or non-numeric code is ignored without a message.
            if (responseCode != null && responseCode.matches("-?\\d+")) {
                switch (Integer.parseInt(responseCode)) {
                    case 0:
                        activity.setToast("短信已发送");
                        // 60000 ms in total with 1000 ms ticks gives about sixty onTick calls that
                        // count down the button label. The new timer replaces whatever the
                        // activity's time field held.
                        activity.time = new TimeCount(activity, 60000L, 1000);
                        activity.time.start();
                        break;
                    case 113:
                        activity.setToast("发送过于频繁,请休息一下~");
                        break;
                    case -1:
                        activity.setToast("接口异常，短信发送失败");
                        break;
                    // Numeric codes other than 0, 113 and -1 show nothing.
                    default:
                        break;
                }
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
      //显示一个进度框
        dialog = ProgressDialog.show(activity, "", "正在获取验证码…", true, true);
        dialog.setOnCancelListener(new ChpwVerifyCancelListener(this));

    }
}
