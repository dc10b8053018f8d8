/*
 * Checks the server for a newer client build, then leads the user through update, download and
 * install. check starts CheckVersionTask, which fetches and parses the response off the main
 * thread. Back on the main thread, the task either shows a toast or calls showUpdateDialog. The
 * download button calls download, and its finished listener calls install with the saved file. The
 * three flags fixed at construction decide which dialogs and toasts appear, and isGone stops all
 * UI work once an Activity context is finishing.
 */
package com.obvirio.epaper.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Asks the server for the newest client version. The answer is a response document whose first
 * item carries the version string in "title" (format of ConfigureManager.getSoftwareVersion),
 * the text in "info", the APK in "href" and the update type in "updateType" (2 = forced). A newer
 * version is offered in a dialog and downloaded with DownLoadFileAsyncTask into the update
 * folder, then handed to the installer.
 */
public class VersionChecker {
	/**
	 * Fetched by check with a GET request and no body.
	 */
	private static final String VERSION_URL = "http://mobile.epaper.example/req/mncp/npdis/ver.do";
	private static final int UPDATE_TYPE_FORCED = 2;

	private Context mContext;
	private ConfigureManager mConfigureManager;
	private boolean mShowProgress;
	private boolean mShowLatest;
	private boolean mShowError;

	/**
	 * A check the user asked for: a progress dialog, and a toast when the version is current or
	 * the check fails.
	 */
	public VersionChecker(Context context) {
		this(context, true, true, true);
	}

	/**
	 * @param showProgress show a progress dialog while asking
	 * @param showLatest   toast when the installed version is current
	 * @param showError    toast when the check fails
	 */
	public VersionChecker(Context context, boolean showProgress, boolean showLatest, boolean showError) {
		mContext = context;
		// One ConfigureManager per checker; its checkVersionUpdate decides whether the server's
		// title is newer than the installed build.
		mConfigureManager = new ConfigureManager(context);
		mShowProgress = showProgress;
		mShowLatest = showLatest;
		mShowError = showError;
	}

	public void check() {
		// Returns at once and reports nothing to the caller; every outcome is handled on the main
		// thread in CheckVersionTask.onPostExecute.
		new CheckVersionTask().execute(VERSION_URL);
	}

	private boolean isGone() {
		// Only an Activity can be finishing; with any other Context, such as the application, the
		// checker always goes on to show its dialogs and toasts.
		return mContext instanceof Activity && ((Activity) mContext).isFinishing();
	}

	private class CheckVersionTask extends AsyncTask<String, Void, XmlResponse> {
		/**
		 * Stays null when mShowProgress is false, which onPostExecute checks before dismissing.
		 */
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			if (mShowProgress) {
				// The final true makes the dialog cancelable; cancelling only hides it, and the
				// task still runs and onPostExecute still decides what to show.
				mProgress = ProgressDialog.show(mContext, null,
						mContext.getString(R.string.version_check_checking), true, true);
			}
		}

		@Override
		protected XmlResponse doInBackground(String... params) {
			InputStream in = null;
			// Any failure, from the network, the parser or the cast, ends in the catch and yields
			// null, which onPostExecute reports as a failed check; the finally closes the stream
			// on both paths.
			try {
				in = new NetworkRequest(mContext).buildRequestInputStream(params[0], "GET", null);
				IXmlParser parser = new ResponseTypeXmlParser();
				return (XmlResponse) parser.parse(in);
			} catch (Exception e) {
				Log.w("Version check failed: " + e);
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		protected void onPostExecute(XmlResponse result) {
			// Dismissed before the isGone test so a finishing Activity is not left holding the
			// dialog window.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			if (isGone()) {
				return;
			}
			XmlResponseItem item = null;
			// A null result, a response code other than 0 or an empty element list all leave item
			// null; only the first element is ever read.
			if (result != null && result.getResponse_code() == 0) {
				List list = result.getElements();
				if (list != null && !list.isEmpty()) {
					item = (XmlResponseItem) list.get(0);
				}
			}
			// An item without a version title counts the same as a failed request.
			if (item == null || TextUtils.isEmpty(item.getTitle())) {
				if (mShowError) {
					ToastUtil.ToastShort(mContext, R.string.version_check_failed);
				}
				return;
			}
			Log.i("server version: " + item.getTitle());
			if (mConfigureManager.checkVersionUpdate(item.getTitle())) {
				showUpdateDialog(item);
			} else if (mShowLatest) {
				ToastUtil.ToastShort(mContext, R.string.version_check_latest);
			}
		}
	}

	private void showUpdateDialog(final XmlResponseItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.version_check_new_title);
		builder.setMessage(item.getInfo());
		builder.setPositiveButton(R.string.version_check_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				download(item.getDownloadUrl());
			}
		});
		// For a forced update the dialog ignores back and outside touches and has no later button,
		// so download is the only way out.
		if (item.getUpdateType() == UPDATE_TYPE_FORCED) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton(R.string.version_check_later, null);
		}
		builder.show();
	}

	private void download(String url) {
		// An item without href does nothing even after the user agreed.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		DownLoadFileAsyncTask task = new DownLoadFileAsyncTask(mContext);
		task.setCachePath(new LocalFileManager(mContext).getPath("key_update"));
		// Saves under the last path segment: for "a/b/app.apk" lastIndexOf gives 3, so the name is
		// "app.apk"; a url with no slash gives -1 + 1 = 0 and keeps the whole string.
		task.setSaveFileName(url.substring(url.lastIndexOf('/') + 1));
		task.setTitle(mContext.getString(R.string.version_check_downloading));
		// Install starts only from this callback, with the path the download task reports.
		task.setFinishedListener(new DownLoadFileAsyncTask.onDownloadFinishedListener() {
			public void onDownloadFinished(String filepath) {
				install(filepath);
			}
		});
		task.execute(url);
	}

	private void install(String filepath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
		// Needed because mContext may be a non-Activity Context, which cannot start an activity
		// outside a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			// no installer (the app targets SDK 23, so a device takes the file:// URI)
			Log.w("Cannot install " + filepath + ": " + e);
		}
	}
}
