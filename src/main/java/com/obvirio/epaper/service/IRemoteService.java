/*
 * Lets screens register and unregister progress callbacks with the download service. The service
 * runs in the same process, so no marshalling takes place.
 */
package com.obvirio.epaper.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Callback registration of DownloadService. Written by hand (no aidl here): the service runs in
 * the app's process, so the binder is the Stub object itself.
 */
public interface IRemoteService {
	void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

	void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteService {
		public static IRemoteService asInterface(IBinder b) {
			// A plain cast, so it throws ClassCastException unless the binder is an IRemoteService
			// object.
			return (IRemoteService) b;
		}
	}
}
