/*
 * Closes the dialog it is attached to when clicked; Demo.showDialog uses it for its OK button.
 */
package com.obvirio.epaper.pay;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int which) {
       dialog.dismiss();
    }

    DismissListener(Demo demo) {
        this.demo = demo;
    }

    final Demo demo;
}
