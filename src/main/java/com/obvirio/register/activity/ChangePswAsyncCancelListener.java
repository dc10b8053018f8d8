/*
 * Cancels the owning ChangePswAsync, allowing interruption, when the user cancels its progress
 * dialog.
 */
package com.obvirio.register.activity;

import android.content.DialogInterface;

class ChangePswAsyncCancelListener implements DialogInterface.OnCancelListener {
    final ChangePswAsync task;

    ChangePswAsyncCancelListener(ChangePswAsync task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
