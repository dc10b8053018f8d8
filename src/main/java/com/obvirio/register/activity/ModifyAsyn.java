/*
 * Changes a logged-in user's password by sending the old and new passwords to the account service
 * while a cancelable progress dialog is shown. doInBackground builds a GET query from eight
 * ordered parameters plus a fixed "ut" value of 1. It returns the XML reply text, or an empty
 * string on failure. onPostExecute parses the reply and toasts an outcome for codes 0, 116 and -1.
 * setToast here calls Toast directly, so it is only used from the UI-thread callbacks.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ModifyAsyn extends AsyncTask<String, Void, String> {
	public static final String CHANGE_PERSON_DATA_URL = "http://account.example/accountif/account/mi.do";
	public ProgressDialog dialog;
	private Context context;

	public ModifyAsyn(Context context){
		this.context = context;
	}
	
	private void setToast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		// params order: version, device id, net type, scode, from, pcode, old password, new
		// password.
		map.put("ver", params[0]);
		map.put("did",params[1]);
		map.put("ct", params[2]);
		map.put("scode", params[3]);
		map.put("from", params[4]);
		map.put("pcode", params[5]);
		map.put("opw", params[6]);
		map.put("npw", params[7]);
		map.put("ut","1");
		
		String result = "";
		NetConnection netConnection = new NetConnection(context);
		try {
			InputStream input = netConnection.requestGetInputStream(Utils.getURL(CHANGE_PERSON_DATA_URL, map));
			if(input!=null){
				result = Utils.getString(input);
			}else{
				// no toast here (background thread): onPostExecute shows "网络异常请稍后再试" for an empty result
			}
			Log.i("ModifyPassword result = " + result);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		if(result!=null&&!result.trim().equals("")){
			 HashMap<String, String> data = Utils
		               .parseXml(new ByteArrayInputStream(result.getBytes()));
			 // A missing "result" becomes "null" and fails the pattern. That case, and numeric
			 // codes other than 0, 116 and -1, finish without any message.
			 if(data!=null && String.valueOf(data.get("result")).matches("-?\\d+")){
				 Log.i("modifypassword <result> = "+data.get("result"));
				 int code = Integer.valueOf(data.get("result"));
		         String showInfo = data.get("show_info");
		         if(code==0){
		        	 setToast("密码修改成功");
		        	 
		         }else if(code==116){
		        	 // Here show_info goes before the local text, the reverse of the order
		        	 // LoginAsyn uses.
		        	 setToast(showInfo + "旧密码输入错误，密码修改失败");
		         
		         }else if(code==-1){
		        	 setToast(showInfo + "接口异常");
		         
		         }

			 }
			 
		}else{
			setToast("网络异常请稍后再试");
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cancelling this dialog cancels the task, so onCancelled runs and onPostExecute, with its
		// toasts, does not.
		dialog = ProgressDialog.show(context, "", "正在修改密码…", true, true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				ModifyAsyn.this.cancel(true);

			}
		});

	}
}
