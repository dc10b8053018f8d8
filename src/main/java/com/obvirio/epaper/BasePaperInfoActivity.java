/*
 * Base activity that stays connected to DownloadService only while it is in the foreground:
 * onResume starts the service and binds it twice, and onPause undoes both bindings. One binding
 * returns an in-process IBinderService, which is given this activity's Handler. The other returns
 * an IRemoteService, with which a callback is registered. Messages arriving at the Handler become
 * toasts through App.handleMessageByToast using arg1. Subclasses get a PaperShelfManager from
 * onCreate, a refresh call forwarded to the service, and a network warning dialog id.
 */
package com.obvirio.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperItem;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.service.IRemoteServiceCallback;

public class BasePaperInfoActivity extends Activity {

	/**
	 * Set asynchronously in onServiceConnected, so it is still null right after onResume until the
	 * bind completes; refresh and the Handler check for that.
	 */
	protected IBinderService mIBinderService;
	protected PaperShelfManager mPaperShelfManager;
	/**
	 * True from the bind requests until unbinding, not from when the connections arrive; it keeps
	 * doUnbindDownloadService from unbinding twice.
	 */
	private boolean mIsBound = false;
	/**
	 * Null until mRemoteConnection connects and again after a disconnect.
	 */
	IRemoteService mRemoteService;
	protected boolean isSearchMode = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Hands the service this activity's Handler so that service events arrive as messages
			// in mHandler.
			mIBinderService = ((DownloadService.DownloadServiceBinder) service).getService();
			mIBinderService.setHandler(mHandler);
		}

		public void onServiceDisconnected(ComponentName className) {
			mIBinderService = null;
		}
	};

	private ServiceConnection mRemoteConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mRemoteService = ((IRemoteService) service);
			try {
				// Without registration the service has no callback for this activity; the
				// callback's valueChanged ignores what it gets.
				mRemoteService.registerCallback(mCallback);

			} catch (RemoteException e) {
				// A failed registration is only logged; the connection stays in place.
				Log.e("ServiceStub", "call remote method error:", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mRemoteService = null;
		}
	};

	/**
	 * Receives an item and its progress but does nothing with them.
	 */
	IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		public void valueChanged(PaperItem pItem, int progress) {
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per activity instance, before the first onResume binds the service.
		mPaperShelfManager = new PaperShelfManager(this.getApplicationContext());
	};

	private void doBindDownloadService() {
		// Starting before binding keeps the service alive after onPause unbinds; a service that is
		// only bound stops once its last client leaves.
		Intent startIntent = new Intent(getApplicationContext(), DownloadService.class);
		startIntent.setAction("com.obvirio.epaper.docool.cssn.service.action.startService");
		getApplicationContext().startService(startIntent);
		// Bind to the remote service
		Intent binderIntent = new Intent(IBinderService.class.getName());
		// Both intents name DownloadService and differ only in action, so each binding gets its
		// own onBind call.
		binderIntent.setClassName(this, DownloadService.class.getName());
		getApplicationContext().bindService(binderIntent, mConnection,
				Context.BIND_AUTO_CREATE);

		Intent remoteIntent = new Intent(IRemoteService.class.getName());
		remoteIntent.setClassName(this, DownloadService.class.getName());
		getApplicationContext().bindService(remoteIntent, mRemoteConnection,
				Context.BIND_AUTO_CREATE);
		// Set right after the requests, before either connection has arrived.
		mIsBound = true;

	}

	private void doUnbindDownloadService() {
		if (mIsBound) {
			// The service drops this activity's callback and handler; onResume hands them over again.
			try {
				// Still null if the remote connection never arrived before the pause.
				if (mRemoteService != null) {
					mRemoteService.unregisterCallback(mCallback);
				}
			} catch (RemoteException e) {
				Log.e("ServiceStub", "call remote method error:", e);
			}
			if (mIBinderService != null) {
				mIBinderService.setHandler(null);
			}
			// Detach our existing connection.
			getApplicationContext().unbindService(mRemoteConnection);
			getApplicationContext().unbindService(mConnection);
			// Cleared so the next onResume binds afresh.
			mIsBound = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding on every pause means handler toasts reach only the activity in the foreground.
		doUnbindDownloadService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume rebinds, which hands this activity's Handler and callback to the service
		// again.
		doBindDownloadService();
	}

	/**
	 * Does nothing until onServiceConnected has run.
	 */
	public void refresh(String uCode) {
		if (mIBinderService != null) {
			mIBinderService.refreshQueryTask(false, uCode);
		}
	}

	/**
	 * Made with the no-argument Handler constructor, so it is tied to the looper of the thread
	 * that creates the activity, the main thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A negative what is rejected. arg1 carries the code passed to
			// App.handleMessageByToast, and a toast is shown only while bound and not finishing.
			if (msg == null || msg.what < 0) {
				Log.w("unexcepted message object when handle the message");
				return;
			}
			if (mIBinderService != null && !BasePaperInfoActivity.this.isFinishing()) {
				App app = (App) BasePaperInfoActivity.this.getApplication();
				app.handleMessageByToast(msg.arg1);
			}
		}
	};
	/**
	 * Any other id makes onCreateDialog return null.
	 */
	protected final int DIALOG_NETWORK_INVALID_AND_WARN = 100;

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK_INVALID_AND_WARN:
			dialog = new AlertDialog.Builder(BasePaperInfoActivity.this)
					.setTitle(R.string.str_warn_title)
					.setMessage(R.string.str_network_invalid)
					.setPositiveButton(R.string.str_warn_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the system wireless settings screen.
									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.cancle,
							new OnClickListener() {
								// Empty on purpose: an AlertDialog button dismisses the dialog by
								// itself.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;
		}
		return dialog;
	}
}
