/*
 * Cancels the LoginAsy it was built with when the progress dialog is cancelled, passing true so a
 * running request may be interrupted.
 */
package com.obvirio.register.activity;

import android.content.DialogInterface;

/**
 * 进度框被取消时取消登录任务
 */
class LoginAsyCancelListener implements DialogInterface.OnCancelListener {

	final LoginAsy task;

	LoginAsyCancelListener(LoginAsy loginAsy) {
		this.task = loginAsy;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);

	}
}
