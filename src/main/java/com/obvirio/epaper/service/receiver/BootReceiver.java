/*
 * Starts DownloadService with its init-on-boot action once the device reports that booting has
 * completed.
 */
package com.obvirio.epaper.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.service.DownloadService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is ignored; any action other than boot-completed only logs a warning.
		if (intent != null) {
			// 收到开机启动广播，启动DownloadService进行初始化
			if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				Log.w("Unexcepted intent action while receive boot completed broadcast");
			} else {
			    Log.d(">>>>> start the DownloadService on boot completed!");
			    
				Intent it = new Intent(context, DownloadService.class);
				// Uses a different action from the one AlarmReceiver sends when it starts the
				// service.
				it.setAction("com.obvirio.epaper.docool.cssn.service.action.initOnBoot");
				context.startService(it);
			}
		}
	}

}
