/*
 * Logs a user in through the account service. On success it replaces the locally stored
 * personal-data rows with the profile fields the server returned. doInBackground builds a GET
 * query from eight ordered parameters and returns the XML reply text, or an empty string on
 * failure. onPostExecute parses the reply: code 0 leads to insertPersonalData2DB, and other codes
 * toast a message. A cancelable progress dialog spans the request and cancels the task when
 * dismissed.
 */
package com.obvirio.register.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class LoginAsyn extends AsyncTask<String, Void, String> {
	
    private ProgressDialog dialog;
	private Context context;
	public static final String LOGIN_URL = "http://account.example/accountif/account/login.do";
	
	public LoginAsyn(Context context){
		this.context = context;
	}


    /**
     * 把个人资料插入数据库
     */
    private void insertPersonalData2DB(String uid,
                                       String mobile,
                                       boolean isonline,
                                       String email,
                                       String sex,
                                       String birthday,
                                       String address) {

        ContentResolver cr = context.getContentResolver();
        Uri personalDataUri = Uri.parse("content://com.foread.mobile.personaldata.PersonalDataProvider/personaldata");
        // luid is read before the table is cleared so it carries over into the new row. With
        // several rows, the last row's luid wins; with no rows or a null cursor it stays null.
        String luid = null;
        Cursor mCursor = cr.query(personalDataUri, null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                luid = mCursor.getString(mCursor.getColumnIndex("luid"));
            }
            mCursor.close();

            // The delete runs only when the query returned a cursor; a null cursor skips it and
            // goes straight to the insert.
            cr.delete(personalDataUri, null, null);
        }
        Log.e("清除数据库");
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("mobile", mobile);
        // ContentValues stores this as a Boolean. The only call in this class passes true.
        cv.put("isonline", isonline);
        cv.put("email", email);
        cv.put("sex", sex);
        cv.put("birthday", birthday);
        cv.put("address", address);
        cv.put("luid", luid);

        Uri insertUri = cr.insert(personalDataUri, cv);
        Log.e(insertUri + "客户端数据已插入数据库++++++++++++++++++++++++++++++");
        Log.e("插入个人数据");
    }

	private void setLog(String result) {
		Log.i(result);
	}

	/** doInBackground calls it too, so the toast goes to the UI thread. */
	private void setToast(final String content) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected String doInBackground(String... params) {
		// params order: version, device id, net type, scode, from, pcode, login name, password. At
		// least eight entries are required.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ver", params[0]);
		map.put("did",params[1]);
		map.put("ct", params[2]);
		map.put("scode", params[3]);
		map.put("from", params[4]);
		map.put("pcode", params[5]);
		map.put("ln", params[6]);
		map.put("pw", params[7]);
		
		String result = "";
		NetConnection netConnection = new NetConnection(context);
		try {
			InputStream input = netConnection.requestGetInputStream(Utils.getURL(LOGIN_URL, map));
			if (input != null) {
				result = Utils.getString(input);
			}else{
				setToast("网络异常");
			}
			// The reply is logged even when it is empty.
			setLog(result);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		if(result!=null&&!result.trim().equals("")){
			  HashMap<String, String> data = Utils
              .parseXml(new ByteArrayInputStream(result.getBytes()));
			  // String.valueOf turns a missing "result" into the text "null", which fails the
			  // pattern, so a missing code lands in the network-error branch.
			  if(data!=null && String.valueOf(data.get("result")).matches("-?\\d+")){
				   int code = Integer.valueOf(data.get("result"));
	               // show_info is appended after the local message for codes 114 and -1.
	               String showInfo = data.get("show_info");
	               if(data.get("result") != null){
	            	  if(code==0){
	            		  // Success shows no toast; the only visible effect is the replaced
	            		  // provider data, written on the UI thread.
	            		  insertPersonalData2DB(data.get("user_id"),
	            				  data.get("user_mobile"),
	            				  true,data.get("email"),
	            				  data.get("sex"),
	            				  data.get("birthday"),
	            				  data.get("address"));
	            		
	            	  }else if(code==114){
	            		  setToast("用户名或密码错误"+showInfo);
	            	  }else if(code==-1){
	            		  setToast("接口异常"+showInfo);
	            	  }else{
	            		  // Every numeric code other than 0, 114 and -1 gets the too-many-attempts
	            		  // message.
	            		  setToast("密码输入错误次数过多，请稍后再试！");
	            		  
	            	  }
	              }else{
	            	  setToast("网络异常");
	              }
			  }else{
				  setToast("网络异常");
			  }
		}else{
			setToast("网络异常----");
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		// The dialog is indeterminate and cancelable. Cancelling it calls cancel(true) below,
		// after which AsyncTask calls onCancelled instead of onPostExecute, so that toast logic is
		// skipped.
		dialog = ProgressDialog.show(context, "", "正在登陆请稍后…", true, true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				LoginAsyn.this.cancel(true);
				
			}
		});
		
	}
}
