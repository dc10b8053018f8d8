/*
 * Posts one status-bar notification that lists the titles of newly available papers; tapping it
 * opens MainActivity with a flag marking a new-paper update. One instance is shared per
 * application context. On API 26 and later, the constructor creates the notification channel that
 * the builder later names, so construction must come before any notify call.
 */
package com.obvirio.epaper.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.util.List;

/**
 * 状态栏的新报纸提醒
 */
public class NotificationManagerImpl {

	private static final int NOTIFY_ID_NEW_PAPER = 1;
	private static final String CHANNEL_ID = "new_paper";

	/**
	 * Shared instance, replaced whenever a caller passes a context whose application context
	 * differs.
	 */
	private static NotificationManagerImpl instance;

	private Context mContext;
	private NotificationManager mNotificationManager;

	private NotificationManagerImpl(Context context) {
		// Holding the application context rather than the caller's activity keeps the singleton
		// from outliving and pinning that activity.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.shelf_notify_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public static synchronized NotificationManagerImpl getInstance(Context context) {
		// Reference comparison: a new application context builds a new instance, and with it
		// recreates the channel.
		if (instance == null || instance.mContext != context.getApplicationContext()) {
			instance = new NotificationManagerImpl(context);
		}
		return instance;
	}

	/**
	 * "N new papers"; a tap opens the shelf (MainActivity hands key_new_paper_update on to it).
	 */
	public void updateNewPaperAlert(List tasks) {
		// A null or empty list posts nothing and leaves any earlier alert in place.
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		StringBuilder titles = new StringBuilder();
		for (Object o : tasks) {
			if (titles.length() > 0) {
				titles.append(", ");
			}
			// Every element must be a DownloadXebPaperTask; any other type throws
			// ClassCastException.
			titles.append(((DownloadXebPaperTask) o).getPaperTitle());
		}
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("key_new_paper_update", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
		// extras on each alert.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(mContext, CHANNEL_ID)
				: new Notification.Builder(mContext);
		int icon = mContext.getApplicationInfo().icon;
		// An application icon of 0 means none is set, so a system download icon is used instead.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download_done)
				.setContentTitle(mContext.getString(R.string.shelf_notify_new_paper_title))
				.setContentText(mContext.getString(R.string.shelf_notify_new_paper_text, tasks.size(), titles.toString()))
				.setContentIntent(pi).setAutoCancel(true);
		// The fixed id makes each alert replace the previous one; for example, two papers now and
		// then three later leave a single alert that counts three.
		mNotificationManager.notify(NOTIFY_ID_NEW_PAPER, builder.build());
	}

	public void clearAllNotification() {
		// Cancels every notification this app posted, not only the new-paper alert.
		mNotificationManager.cancelAll();
	}
}
