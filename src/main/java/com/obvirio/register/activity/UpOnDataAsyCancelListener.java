/*
 * Cancels its UpOnDataAsy, allowing interruption, when the progress dialog is cancelled, so the
 * update result is never applied.
 */
package com.obvirio.register.activity;

import android.content.DialogInterface;

/**
 * 进度框被取消时取消任务
 */
class UpOnDataAsyCancelListener implements DialogInterface.OnCancelListener {

	final UpOnDataAsy task;

	UpOnDataAsyCancelListener(UpOnDataAsy task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
