/*
 * Callbacks through which the download service reports changes to the task list, the progress of
 * the current task, and the start and end of each task.
 */
package com.obvirio.epaper.service;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Download progress callbacks of DownloadService. Written by hand (no aidl here); Stub gives
 * empty bodies, so a screen overrides only what it needs.
 */
public interface IRemoteServiceCallback {
	void updateTaskList() throws RemoteException;

	void onProgressing(int progressing) throws RemoteException;

	void onStarted(String uniId) throws RemoteException;

	void onFinished(boolean result) throws RemoteException;

	/**
	 * Extending Binder makes a callback object usable where an IBinder is expected; the empty
	 * bodies mean an unimplemented event is silently ignored.
	 */
	public static abstract class Stub extends Binder implements IRemoteServiceCallback {
		public void updateTaskList() throws RemoteException {
		}

		public void onProgressing(int progressing) throws RemoteException {
		}

		public void onStarted(String uniId) throws RemoteException {
		}

		public void onFinished(boolean result) throws RemoteException {
		}
	}
}
