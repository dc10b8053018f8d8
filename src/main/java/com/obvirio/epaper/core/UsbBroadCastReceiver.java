/*
 * Passes storage-card broadcasts on to registered IUsbListener objects. A mount calls onSdConnect;
 * eject, unmount, removal, bad removal or sharing calls onSdEject; other actions are only logged.
 */
package com.obvirio.epaper.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvirio.epaper.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储卡挂载/卸载的广播
 */
public class UsbBroadCastReceiver extends BroadcastReceiver {

	/**
	 * Static, so the listeners are shared across receiver instances and stay registered until
	 * removeListener is called.
	 */
	private static List<IUsbListener> listeners = new ArrayList<IUsbListener>();

	public static void addListener(IUsbListener listener) {
		synchronized (listeners) {
			// Null and duplicate listeners are ignored, so each listener is called once per
			// broadcast.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(IUsbListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("storage broadcast " + action);
		List<IUsbListener> list;
		synchronized (listeners) {
			// The copy lets listeners add or remove themselves during a callback without changing
			// the list being looped over, and the lock is not held while they run.
			list = new ArrayList<IUsbListener>(listeners);
		}
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			for (IUsbListener l : list) {
				l.onSdConnect();
			}
		} else if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
				|| Intent.ACTION_MEDIA_SHARED.equals(action)) {
			for (IUsbListener l : list) {
				l.onSdEject();
			}
		}
	}
}
