/*
 * Base screen for lists that mirror DownloadService's download queue. Each onResume starts
 * DownloadService and binds it twice: once for the in-process binder (mIBinderService) and once
 * for the AIDL interface (mRemoteService). The remote link registers mCallback, which turns
 * service notifications into messages for mHandler. mHandler reloads the adapter of mListView from
 * the download queue or the paper list. onPause unbinds both links, so the bindings and callback
 * registration last from one resume to the next pause. Subclasses must set mListView before
 * binding, because both the connection and the handler read its adapter.
 */
package com.obvirio.epaper.activities;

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
import android.widget.ListView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.adapter.BatOperateTaskListAdapter;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.service.IRemoteServiceCallback;

public abstract class BasePaperListActivity extends Activity {

	/**
	 * Its adapter is cast to BaseTaskListAdapter, so it must be that type or null.
	 */
	protected ListView mListView = null;

	/**
	 * Lets doUnbindDownloadService unbind only after doBindDownloadService has run, so an
	 * unbalanced onPause does not call unbindService twice.
	 */
	private boolean mIsBound = false;
	/**
	 * Passed with every queue reload so the adapter can apply search filtering.
	 */
	protected boolean isSearchMode = false;
	protected PaperShelfManager mPaperShelfManager;

	/**
	 * Set on local connect and cleared on disconnect; while it is null, handleMessage drops every
	 * message.
	 */
	protected IBinderService mIBinderService;

	IRemoteService mRemoteService;

	/**
	 * Connect and interact with the service in local process.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The cast holds only when the returned binder is
			// DownloadService.DownloadServiceBinder, as it is for this in-process bind.
			mIBinderService = ((DownloadService.DownloadServiceBinder) service)
					.getService();
			// Lets the service post messages straight to mHandler, besides those forwarded through
			// mCallback.
			mIBinderService.setHandler(mHandler);

			if (mIBinderService != null) {
				// Fills the list with the current queue as soon as the connection is up, without
				// waiting for the first message.
				BaseTaskListAdapter taskListAdapter = (BaseTaskListAdapter) mListView
						.getAdapter();
				if (taskListAdapter != null) {
					taskListAdapter.updateTaskList(mIBinderService
							.getDownloadQueue(), isSearchMode);
					Log.d("the queue size "
							+ mIBinderService.getDownloadQueue().size());
					Log
							.i(">>>>> the connection with the DownloadService has been established");
				}
			}

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mIBinderService = null;
			Log
					.i(">>>>> the connection with the DownloadService has been unexceptedly disconnected!");
		}
	};

	/**
	 * Connect and interact with the service in unlocal process
	 */
	private ServiceConnection mRemoteConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			mRemoteService = IRemoteService.Stub.asInterface(service);
			try {
				// After this, the service can reach mCallback.updateTaskList.
				mRemoteService.registerCallback(mCallback);

			} catch (RemoteException e) {
				Log
						.i(">>>>> the remote connection with the DownloadService has been expected disconnected!");
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Also called directly by doUnbindDownloadService with a null name, so the callback is
			// removed before the reference is dropped.
			try {
				if (mRemoteService != null) {
					mRemoteService.unregisterCallback(mCallback);
				}
				mRemoteService = null;
				Log
						.i(">>>>> the remote connection with the DownloadService has been expected disconnected!");
			} catch (RemoteException e) {
				Log
						.i(">>>>> the remote connection with the DownloadService has been unexpected disconnected!");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Binder calls arrive on a binder thread, so updateTaskList only forwards a message to
	 * mHandler, which runs on the activity's thread; the other three callbacks are ignored.
	 */
	IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

		@Override
		public void updateTaskList() throws RemoteException {
			if (mHandler != null) {
				// What 1 makes handleMessage reload the download queue.
				mHandler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onProgressing(final int progressing) throws RemoteException {
		}

		@Override
		public void onStarted(final String uniId) throws RemoteException {
		}

		@Override
		public void onFinished(final boolean result) throws RemoteException {
		}

	};

	//receive and handle mesage which DownloadService sends.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg == null || msg.what < 0) {
				Log
						.w("unexcepted message object when handle the message");
				return;
			}

			BaseTaskListAdapter taskListAdapter = ((BaseTaskListAdapter) mListView
					.getAdapter());
			if (taskListAdapter == null) {
				return;
			}

			// A batch-operation adapter is left as it is for every message.
			if (taskListAdapter instanceof BatOperateTaskListAdapter) {
				return;
			}

			if (mIBinderService == null) {
				return;// there is no my business

			}

			// What 1 reloads the queue, 2 the paper list, and 3 both. Any other non-negative value
			// sends arg1 to App.handleMessageByToast, unless the activity is finishing.
			if (msg.what == 1) {

				taskListAdapter.updateTaskList(mIBinderService
						.getDownloadQueue(), isSearchMode);

			} else if (msg.what == 2) {

				taskListAdapter.updatePaperList();

			} else if (msg.what == 3) {

				taskListAdapter.updateTaskList(mIBinderService
						.getDownloadQueue(), isSearchMode);
				taskListAdapter.updatePaperList();

			} else {
				if (!isFinishing()) {
					((App) BasePaperListActivity.this.getApplication())
							.handleMessageByToast(msg.arg1);
				}
			}
			// Reached by every branch, the toast branch included, so the list redraws after each
			// accepted message.
			taskListAdapter.refresh();
		}
	};

	/**
	 * The procedure bind the service working for the downloading task at the
	 * backend.
	 */
	private void doBindDownloadService() {

		Intent startIntent = new Intent(getApplicationContext(),
				DownloadService.class);
		startIntent.setAction("com.obvirio.epaper.docool.cssn.service.action.startService");
		// A started service is not destroyed when its last client unbinds, so downloads keep
		// running after onPause drops both bindings.
		getApplicationContext().startService(startIntent);

		// Both bindings target DownloadService; the intent action, set to the interface name, is
		// the only difference between them.
		getApplicationContext().bindService(
				new Intent(IBinderService.class.getName()).setClassName(this,
						DownloadService.class.getName()), mConnection,
				Context.BIND_AUTO_CREATE);

		getApplicationContext().bindService(
				new Intent(IRemoteService.class.getName()).setClassName(this,
						DownloadService.class.getName()), mRemoteConnection,
				Context.BIND_AUTO_CREATE);

		// Set without checking what bindService returned.
		mIsBound = true;

	}

	private void doUnbindDownloadService() {

		if (mIsBound) {
			// Unbinding calls no onServiceDisconnected, so the callback is unregistered here; onResume
			// registers it again.
			mRemoteConnection.onServiceDisconnected(null);
			// unbind the porgressing callback
			getApplicationContext().unbindService(mRemoteConnection);
			// unbind the localling connection to the IBnderService
			getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPaperShelfManager = new PaperShelfManager(getApplicationContext());
	}

	/**
	 * Shown through showDialog by subclasses; both buttons only dismiss it.
	 */
	protected final int DIALOG_NETWORK_INVALID_AND_WARN = 100;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_NETWORK_INVALID_AND_WARN:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_warn_title).setMessage(
					R.string.dialog_warn_found_network_invalid).setPositiveButton(
					R.string.dialog_btn_connection, new OnClickListener() {

						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}

					}).setNegativeButton(R.string.dialog_btn_ok,
					new OnClickListener() {

						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							dialog.dismiss();

						}

					}).create();

			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with doBindDownloadService in onResume, so the callback is unregistered and
		// registered again on every pause and resume.
		doUnbindDownloadService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doBindDownloadService();
	}

}
