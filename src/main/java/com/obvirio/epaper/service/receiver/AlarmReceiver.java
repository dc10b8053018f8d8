/*
 * Receives the alarm set by QueryTimer.schedule. If DownloadService is already running, it
 * rebroadcasts the alarm's extras under a start action; otherwise it starts the service, which
 * receives none of those extras.
 */
package com.obvirio.epaper.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.util.Common;

/**
 * 基本的下载定时触发器
 */
public class AlarmReceiver extends BroadcastReceiver {

	private void startService(Context context) {
		Intent it = new Intent(context, DownloadService.class);
		it.setAction("com.obvirio.epaper.docool.cssn.service.action.startService");
		context.startService(it);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Common.isServiceRunning(context, DownloadService.class.getName())) {
			Intent it = new Intent();
			it.setAction("com.obvirio.epaper.docool.cssn.service.receiver.action.start");
			// Forwards notifyCallback and productType unchanged to the running service's receiver.
			it.putExtras(intent.getExtras());
			context.sendBroadcast(it);
		} else {
			startService(context);
		}
	}	
	
}
