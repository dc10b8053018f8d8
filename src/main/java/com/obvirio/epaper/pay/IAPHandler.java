/*
 * Base Handler for billing results that keeps the activity it was built with, so the
 * progress-dialog handling in handleMessage and the dialogs of showDialog both act on that
 * activity.
 */
package com.obvirio.epaper.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Receives the billing results that IAPListener posts (10000 init, 10001 order, 10002 query; arg1
 * is the SDK code, obj the map the SDK returned). The subclasses call super.handleMessage first
 * and then show their own dialogs through showDialog, so this class shows none of its own: it only
 * takes down the Demo's progress dialog.
 */
public class IAPHandler extends Handler {

	protected final Activity mActivity;

	/**
	 * Built on the UI thread, so the messages are handled there.
	 */
	public IAPHandler(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Any other activity has no progress dialog to take down here.
		if (mActivity instanceof Demo) {
			((Demo) mActivity).dismissProgressDialog();
		}
	}

	/**
	 * An alert on the activity with an OK button; a null message shows "Undefined error".
	 */
	protected void showDialog(String title, String msg) {
		// Showing a dialog on a finishing activity fails with a window error, so the result is
		// dropped instead.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(msg == null ? "Undefined error" : msg);
		// OK only closes the dialog; nothing is reported back.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
