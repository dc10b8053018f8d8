/*
 * Cancels the owning ChpwVerifyAsync, allowing interruption, when the user cancels its progress
 * dialog.
 */
package com.obvirio.register.activity;

import android.content.DialogInterface;

class ChpwVerifyCancelListener implements DialogInterface.OnCancelListener {
    final ChpwVerifyAsync task;

    ChpwVerifyCancelListener(ChpwVerifyAsync task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
