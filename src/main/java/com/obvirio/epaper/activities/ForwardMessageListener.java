/*
 * Forwards a piece of reader text through another app once the user picks a forward method. Only
 * row 0, the messaging option, is handled.
 */
package com.obvirio.epaper.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obvirio.epaper.R;
import com.obvirio.epaper.util.ToastUtil;

class ForwardMessageListener implements DialogInterface.OnClickListener {

    /**
     * Text captured when the forward dialog is built and sent unchanged as the message body.
     */
    private final String message;

	final ReaderActivity activity;

    ForwardMessageListener(ReaderActivity activity, String message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // sms;
                Uri mmsTo = Uri.parse("");
                Intent sendIntentMms = new Intent(
                        Intent.ACTION_VIEW, mmsTo);
                // The text travels as the sms_body extra, and the MIME type targets messaging apps
                // that read that extra.
                sendIntentMms.putExtra("sms_body", message);
                sendIntentMms.setType("vnd.android-dir/mms-sms");
                // If no installed app handles the intent, the exception is caught and a short
                // toast is shown instead of crashing the reader.
                try {
                    activity.startActivity(sendIntentMms);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.ToastShort(
                            activity.getBaseContext(),
                            R.string.ms_forward_message_erro);
                }
                break;
        }
    }

}
