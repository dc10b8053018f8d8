/*
 * Builds an email intent and shows it through a chooser, optionally as a new task.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Util {

	/**
	 * Opens a mail chooser addressed to <code>to</code>. newTask adds FLAG_ACTIVITY_NEW_TASK
	 * (needed with an application context).
	 */
	public static void launchEmailToIntent(Context context, String subject, String body, boolean newTask, String to) {
		// A null recipient gives "mailto:" with no address, so the user fills it in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The subject also serves as the chooser's title.
		Intent chooser = Intent.createChooser(intent, subject);
		if (newTask) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
