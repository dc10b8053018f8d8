/*
 * Main screen that hosts five tab activities inside one window. LocalActivityManager starts the
 * child for each bottom-bar radio button, and its decor view replaces the contents of mContainer.
 * onCreate builds the bar, then either warns that the network cannot supply a user id or runs
 * RequestUID. RequestUID stores the new id in default preferences and picks the first tab.
 * onCreate also schedules a delayed version check. dispatchKeyEvent sends Menu and Back to the
 * local-paper child, closing its search panel before offering to quit the app.
 */
package com.obvirio.epaper.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.TaskListAdapter;
import com.obvirio.epaper.core.VersionChecker;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bar contains entries listed as follows as bottom bar of main GUI. They
 * are "Stand", "Paper", "Online", "Interactive", and "More"
 * 
 * 
 */
public class MainActivity extends ActivityGroup {

	/**
	 * Equals ViewLocalPaperActivity's simple name, which updateView uses as the child id, so
	 * getCurrentId matches it while that tab is shown.
	 */
	private final String ACTIVITY_NAME_NEWS_BOX = "ViewLocalPaperActivity";

	RadioButton mBtnStand;

	RadioButton mBtnPaper;

	RadioButton mBtnOnline;

	RadioButton mBtnInteractive;

	RadioButton mBtnMore;

	private LocalActivityManager mActivityManager;

	private ViewGroup mContainer;

	private PaperSharePreference prefs;
	private PaperShelfManager mPaperShelfManager;

	private ConfigureManager mConfigureManager;

	/**
	 * A shelf with at least one paper opens the local-paper tab; an empty shelf (count 0) opens
	 * the subscribe home tab.
	 */
	final void initBarView() {
		if (mPaperShelfManager.statisticsPaperCount() > 0) {
			updateView(ViewLocalPaperActivity.class);
			mBtnPaper.setChecked(true);
		} else {
			updateView(ViewSubscribeHomeActivity.class);
			mBtnStand.setChecked(true);
		}
	}

	/**
	 * Draw main GUI of the application
	 */
	private void initUI() {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		//不显示缺省的进度条
		setProgressBarIndeterminateVisibility(false);
		mContainer = (ViewGroup) findViewById(R.id.mainbar_container);
		mActivityManager = getLocalActivityManager();
		mConfigureManager = new ConfigureManager(this);

		mBtnStand = (RadioButton) findViewById(R.id.main_bar_button_stand);
		mBtnStand.setOnClickListener(onClickHandler);
		mBtnStand.setChecked(true);

		mBtnPaper = (RadioButton) findViewById(R.id.main_bar_button_paper);
		mBtnPaper.setOnClickListener(onClickHandler);

		mBtnOnline = (RadioButton) findViewById(R.id.main_bar_button_online);
		mBtnOnline.setOnClickListener(onClickHandler);

		mBtnInteractive = (RadioButton) findViewById(R.id.main_bar_button_interactive);
		mBtnInteractive.setOnClickListener(onClickHandler);

		mBtnMore = (RadioButton) findViewById(R.id.main_bar_button_more);
		mBtnMore.setOnClickListener(onClickHandler);

		// mPaperShelfManager is created here, so initBarView works only after initUI.
		prefs = new PaperSharePreference(this);
		mPaperShelfManager = new PaperShelfManager(this);
	}

	View.OnClickListener onClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.main_bar_button_stand) {
				updateView(ViewSubscribeHomeActivity.class);
				mBtnStand.setChecked(true);

			} else if (v.getId() == R.id.main_bar_button_paper) {
				updateView(ViewLocalPaperActivity.class);
				mBtnPaper.setChecked(true);

			} else if (v.getId() == R.id.main_bar_button_online) {
				updateView(ViewOnlineNewsActivity.class);
				mBtnOnline.setChecked(true);

			} else if (v.getId() == R.id.main_bar_button_interactive) {
				updateView(ViewInteractiveListActivity.class);
				mBtnInteractive.setChecked(true);

			} else if (v.getId() == R.id.main_bar_button_more) {
				updateView(ViewMoreSettingsActivity.class);
				mBtnMore.setChecked(true);
			}

		}
	};

	/**
	 * Values for notifyUnread's type: 2 picks the interactive dot, and any other value picks the
	 * paper dot.
	 */
	protected final static int TYPE_LOCAL_PAPER = 1;

	protected final static int TYPE_INTERACTIVE_LIST = 2;

	/**
	 * Clears every tab's checked state so the caller can then check only the button for the tab it
	 * shows.
	 */
	final void updateView(final Class activityClass) {
		// first reset all toggle button states
		mBtnStand.setChecked(false);
		mBtnPaper.setChecked(false);
		mBtnOnline.setChecked(false);
		mBtnInteractive.setChecked(false);
		mBtnMore.setChecked(false);
		// The extras of MainActivity's own launch intent are passed on to each child activity.
		final Bundle bundle = getIntent().getExtras();
		final Intent intent = new Intent(this, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		// The child id is the class simple name, for example "ViewLocalPaperActivity".
		final Window window = mActivityManager.startActivity(activityClass
				.getSimpleName(), intent);
		View view = window.getDecorView();
		mContainer.removeAllViews(); // required when use
		// LocalActivityManager
		mContainer.addView(view);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Not limited to ACTION_DOWN, so both the press and the release of Menu open the child's
		// options menu and bypass default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& ACTIVITY_NAME_NEWS_BOX.equals(mActivityManager.getCurrentId())) {
			mActivityManager.getCurrentActivity().openOptionsMenu();
			flag = true;// 不执行默认事件
		}
		// 按下键时
		else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (ACTIVITY_NAME_NEWS_BOX.equals(mActivityManager.getCurrentId())) {

					View currentView = mActivityManager.getCurrentActivity().findViewById(R.id.search_panel_container);
					// Back first closes an open search panel in the local-paper tab and leaves
					// search mode. Only when the panel is already hidden does it reach the exit
					// confirmation below.
					if (toggleSearchPanel(currentView,
							false)) {
						flag = true;// 不执行默认事件
						((ViewLocalPaperActivity) mActivityManager
								.getCurrentActivity()).exitSearchMode();
						break;
					}
				}

				new AlertDialog.Builder(MainActivity.this).setTitle(
						R.string.dialog_exit_title).setMessage(
						R.string.dialog_msg_exit_app).setNegativeButton(
						R.string.dialog_btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.finish();
							}
						}).show();

				// Back is consumed even when the user cancels, so the activity finishes only
				// through the OK button.
				flag = true;// 不执行默认事件

				break;

			}
		}
		// 非上述按键触发的情况执行默认动作
		if (!flag) {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * Returns true only when visibility actually changes. For example, with isVisual false and the
	 * panel VISIBLE, it hides the panel, clears et_search and returns true; if the panel is
	 * already GONE, it returns false and nothing changes.
	 */
	protected boolean toggleSearchPanel(View currentView, boolean isVisual) {

		boolean flag = false;
		if (currentView == null) {
			return flag;
		}
		View searchPanel = currentView.findViewById(R.id.search_panel_container);
		if (searchPanel == null) {
			return flag;
		}
		if (isVisual) {
			if (searchPanel.getVisibility() == View.VISIBLE) {
				return flag;
			}
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(searchPanel.getWindowToken(), 0);
			searchPanel.setVisibility(View.VISIBLE);
			searchPanel.requestFocus();
		} else {
			if (searchPanel.getVisibility() == View.GONE) {
				return flag;
			}
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(searchPanel.getWindowToken(), 0);
			searchPanel.setVisibility(View.GONE);
			((EditText) currentView.findViewById(R.id.et_search))
					.setText("");

			// Only a ListView holder has its adapter filter cleared; that adapter must be a
			// TaskListAdapter for the cast to succeed.
			if (currentView instanceof ListView) { // rollback all items
				TaskListAdapter taskListAdapter = (TaskListAdapter) ((ListView) currentView)
						.getAdapter();
				taskListAdapter.clearFilter();
				taskListAdapter.refresh();
			}

		}
		flag = true;
		return flag;
	}

	protected void loadUID() {
		String uid = mConfigureManager.getUID();
		// The warning dialog appears only when no id is stored and the network is unusable or the
		// CMMM default APN is available. In every other case a new id is requested, even if one is
		// already stored.
		if (TextUtils.isEmpty(uid)
				&& (!Common.checkNetWorkState(this)
						|| Common.isCMMMDefaultAPNAvailable(this))) {
			showDialog(DIALOG_NETWORK_INVALID_AND_UID_NULL);
		} else {
			RequestUID requestUID = new RequestUID(this, this);
			requestUID.execute();
		}
	}

	private final int DIALOG_NETWORK_INVALID_AND_UID_NULL = 1;

	/**
	 * A positive count is shown as a number on the dot; zero or a negative count hides the dot.
	 */
	protected void notifyUnread(final int type, final int count) {
		TextView dot = null;
		if (type == TYPE_INTERACTIVE_LIST) {
			dot = ((TextView) findViewById(R.id.update_dot_for_interactive));
		} else {
			dot = ((TextView) findViewById(R.id.update_dot_for_paper));
		}

		if (count > 0) {
			dot.setText(String.valueOf(count));
			dot.setVisibility(View.VISIBLE);
		} else {
			dot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
		loadUID();
		// Runs after loadUID has started RequestUID, so the version check overlaps the id request.
		new CheckVersion().execute();

	}

	private final int DIALOG_NETWORK_GET_UID_FAIL = 10001;

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {

		case DIALOG_NETWORK_GET_UID_FAIL:
			// Not cancelable, so OK is the only way out, and it closes the app.
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_exit_title).setMessage(
					R.string.dialog_msg_get_uid_fail).setCancelable(false)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
									MainActivity.this.finish();
								}

							}).create();
			break;
		case DIALOG_NETWORK_INVALID_AND_UID_NULL:
			// Sends the user to wireless settings and finishes this activity.
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_warn_title).setMessage(
					R.string.dialog_warn_found_network_invalid_and_uid_null)
					.setCancelable(false).setPositiveButton(
							R.string.dialog_btn_connection,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
									finish();
									dialog.dismiss();
								}

							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	class RequestUID extends AsyncTask<String, Void, String> {

		private Context mContext;
		private ProgressDialog mProgressDialog;
		private PaperSubscribeManager mPaperSubscribeManager;

		/**
		 * The progress dialog is shown here, when the task is created, before execute is called.
		 */
		public RequestUID(MainActivity mainActivity, Context context) {
			mContext = context;
			mPaperSubscribeManager = new PaperSubscribeManager(context);
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling hides the dialog but does not stop the task; onPostExecute
						// still runs.
						public void onCancel(DialogInterface dialog) {
							return;
						}
					});
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(mainActivity.getResources().getString(
					R.string.before_load_uid));
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String uid = null;

			uid = mPaperSubscribeManager.getNewUID();
			return uid;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the activity is finishing, the result is discarded and the progress dialog is not
			// dismissed.
			if (MainActivity.this.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// A null or empty id counts as failure and shows the dialog that closes the app.
				if (TextUtils.isEmpty(result)) {
					showDialog(DIALOG_NETWORK_GET_UID_FAIL);
				} else {
					// The tab is picked only after an id is obtained, so a failed request leaves
					// the default tab chosen in initUI.
					initBarView();
					// save the uid
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					// Stored under the key "uid" in the default shared preferences.
					editor.putString("uid", result);
					editor.commit();
				}

			}

		}

	}

	/**
	 * Check the paper over due date.
	 * 
	 */
	class CheckPaperOverdueTask extends AsyncTask<String, Void, XmlResponse> {

		@Override
		protected XmlResponse doInBackground(String... params) {
			XmlResponse response = null;
			// The request URL is expected as the first execute argument.
			String url = params[0];
			NetConnection connect = new NetConnection(MainActivity.this);
			InputStream input = null;
			try {
				input = connect.requestGetInputStream(url);
				input = Common.printInputStream(input);
			} catch (ConnectionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed request returns null before parsing, so onPostExecute exits early.
			if (input == null) {
				Log.w("Check Paper Overdue input stream is null.");
				return null;
			}
			IXmlParser parser = new ResponseTypeXmlParser();
			try {
				response = (XmlResponse) parser.parse(input);
			} catch (Exception e) {
				Log.w("Parser xml failure when check the paper overdue");
				return null;
			} finally {
				// The stream is closed whether parsing succeeds or not.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return response;

		}

		protected void onPostExecute(XmlResponse result) {
			if (MainActivity.this.isFinishing() || result == null) {
				return;
			}
			result.getResponse_code();

		}

	}

	class CheckVersion extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// Waits ten seconds on the background thread before the check runs on the UI
				// thread.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// The check runs only if MainActivity is still running after the wait.
			if (Common.isActivityRunning(MainActivity.this.getApplication(),
					MainActivity.class.getName())) {
				new VersionChecker(MainActivity.this, false, false, false).check();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls closeDB on a new DatabaseHelper when the activity is destroyed.
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		databaseHelper.closeDB();		
	}

}
