/*
 * Base for the register screens. It supplies a toast helper that any thread may call and a
 * network-error dialog, and it leaves control setup to initControl in subclasses.
 */
package com.obvirio.register.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.obvirio.epaper.util.Utils;

/**
 * 注册模块各界面的基类
 */
public abstract class BaseActivity extends Activity {

	ProgressDialog dialog;

	public abstract void initControl();

	/**
	 * 提示信息，后台线程也会调用，所以交给UI线程显示
	 */
	void setToast(final String tips) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, tips, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Unlike setToast, this builds and shows the dialog directly, so it must be called on the UI
	 * thread. The null button listener means a tap only dismisses the dialog.
	 */
	void openNetErrDialog() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("联网失败，请检查您的联网设置！")
				.setPositiveButton(Utils.getResId(this, "string", "btn_ok_txt"), null)
				.create().show();
	}
}
