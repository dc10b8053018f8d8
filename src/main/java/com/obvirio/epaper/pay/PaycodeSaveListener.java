/*
 * OK handler for Demo's paycode dialog: stores the trimmed text in preferences and in
 * Demo.mPaycode, so later orders and queries use it.
 */
package com.obvirio.epaper.pay;

import android.content.DialogInterface;

class PaycodeSaveListener implements DialogInterface.OnClickListener {
    PaycodeSaveListener(Demo demo) {
        this.demo = demo;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Does nothing if the menu dialog was never built.
        if (demo.mPaycodeView != null) {
            String s = demo.mPaycodeView.getText().toString().trim();
            demo.savePaycode(s);
            Demo.mPaycode = s;
        }
    }

    final Demo demo;
}
