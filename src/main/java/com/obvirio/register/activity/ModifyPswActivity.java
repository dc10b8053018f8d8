/*
 * Screen for resetting a password by SMS verification: the user requests a code, then submits
 * mobile, code and a confirmed new password. onCreate creates ConfigureManager before setting the
 * layout and calling initControl, and onClick relies on both. The request-code button starts
 * ChpwVerifyAsync and the submit button starts ChangePswAsync. Those tasks and TimeCount reach
 * back into the package-private fields chpw_mobile, chpw_psw, btn_vertical and time, and call
 * setToast and resetPsw. Any other view using this listener finishes the activity.
 */
package com.obvirio.register.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.util.Utils;

public class ModifyPswActivity extends BaseActivity implements View.OnClickListener{
	//修改密码界面的输入框输入内容  
	EditText chpw_mobile;
	private EditText chpw_vertical;
	Button btn_vertical;
	/**
	 * ChangePswAsync reads this after success to save the new password, so it must still hold the
	 * submitted text at that point.
	 */
	EditText chpw_psw;
	private EditText chpw_confirm;
	private Button btn_chpw;
	private Button btn_cancel;
	ConfigureManager mConfigureManager = null;
	TimeCount time;
	
	/**
	 * Clears both new-password fields after ChangePswAsync reports code 115 or -1.
	 */
	final void resetPsw() {
        chpw_psw.setText("");
        chpw_confirm.setText("");
    }
	
	 /**
	  * Checks stop at the first failure, so only one toast shows. For example, a 10-digit mobile
	  * gives the format message even if the code field is also empty. Password rules come from
	  * Utils.checkPwd.
	  */
	 boolean checkSubmit() {
	        boolean flag = true;
	        // Only the length is checked here; the request-code path also applies
	        // Utils.isMobileNum.
	        if (chpw_mobile.getText().toString().trim().length() != 11) {
	            setToast("手机格式不正确");
	            flag = false;
	        } else if (chpw_vertical.getText().toString().trim().length() == 0) {
	            setToast("请输入验证码");
	            flag = false;
	        } else if (!Utils.checkPwd(chpw_psw.getText().toString().trim())) {
	            setToast("密码格式有误,请输入4~16位字母或数字");
	            flag = false;
	            //判断两次输入密码是否一致
	        } else if (!chpw_psw.getText().toString().trim()
	                .equals(chpw_confirm.getText().toString().trim())) {
	            setToast("两次输入密码不一致");
	            flag = false;
	        }
	        return flag;

	    }

	@Override
	public void initControl() {
		chpw_mobile = (EditText) findViewById(Utils.getResId(this, "id", "chpw_mobile"));
		chpw_vertical = (EditText) findViewById(Utils.getResId(this, "id", "chpw_vertical"));
		btn_vertical = (Button) findViewById(Utils.getResId(this, "id", "btn_vertical"));
		btn_vertical.setOnClickListener(this);
		chpw_psw = (EditText) findViewById(Utils.getResId(this, "id", "chpw_psw"));
		chpw_confirm = (EditText) findViewById(Utils.getResId(this, "id", "chpw_confirm"));
		btn_chpw = (Button) findViewById(Utils.getResId(this, "id", "btn_chpw"));
		btn_chpw.setOnClickListener(this);
		btn_cancel = (Button) findViewById(Utils.getResId(this, "id", "btn_cancel"));
		btn_cancel.setOnClickListener(this);
		
	}
	
	

	@Override
	public void onClick(View v) {
		 int id = v.getId();
		 //获取验证码
	        if (id == btn_vertical.getId()) {
	        //判断手机号码输入框是否为空
	            if (chpw_mobile.getText() == null) {
	                setToast("请输入您的手机号");
	            }
	            //判断手机号码的长度是否为11位
	            if (chpw_mobile.getText().toString().trim().length() != 11) {
	                setToast("手机格式不正确");
	            } else if (!Utils.isMobileNum(chpw_mobile.getText().toString().trim())) {
               //判断手机格式是否正确
	                setToast("手机格式不正确");
	            } else if (!Utils.isNetAvailable(this)) {
	            //检查网络是否可用
	                openNetErrDialog();
	            } else {
	            	 //连接服务器 获取验证码
	                String[] params = new String[]{
	                		//客户端版本号
	                        mConfigureManager.getVersion(),
	                        //设备id 和 网络类型 
	                        Utils.getDeviceId(this), Utils.getNetType(this),
	                        mConfigureManager.getScode(), mConfigureManager.getFrom(), mConfigureManager.getPcode(),
	                        //手机号码加密处理 
	                        Utils.encryptMode(chpw_mobile.getText().toString().trim(), "CHANGEME")};
	                // Seven parameters, in the order ChpwVerifyAsync reads them. The trimmed
	                // mobile goes through Utils.encryptMode before being sent.
	                new ChpwVerifyAsync(this)
	                        .execute(params);
	            }
	          //提交修改密码  
	        } else if (id == btn_chpw.getId()) {
	        	//判断用户输入的信息是否合法
	            if (checkSubmit()) {
	            //检查网络是否可用
	                if (Utils.isNetAvailable(this)) {
	                    String mobile = chpw_mobile.getText().toString().trim();
	                    String psw = chpw_psw.getText().toString().trim();
	                    // Nine parameters, in the order ChangePswAsync reads them. The password
	                    // goes through Utils.getMD5Str, and the verification code comes last.
	                    String[] params = new String[]{mConfigureManager.getVersion(), Utils.getDeviceId(this),
	                            Utils.getNetType(this), mConfigureManager.getScode(), mConfigureManager.getFrom(),
	                            mConfigureManager.getPcode(), mobile, Utils.getMD5Str(psw), chpw_vertical.getText().toString().trim()};
	                    new ChangePswAsync(this).execute(params);
	                } else {
	                    openNetErrDialog();
	                }
	            }
	        } else {
	            // Any other view using this listener, such as btn_cancel, closes the screen.
	            finish();
	        }
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be created before any click, since both request paths read version, scode,
		// from and pcode from it.
		mConfigureManager = new ConfigureManager(this);
		// The layout and view ids are looked up by name at runtime through Utils.getResId.
		// Renaming a resource therefore means changing the matching string here or in initControl.
		setContentView(Utils.getResId(this, "layout", "r_changepsw"));
		initControl();
	}

	
}
