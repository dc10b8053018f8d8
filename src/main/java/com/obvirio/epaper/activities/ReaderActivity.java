/*
 * Base screen for the e-paper reader. onCreate loads settings and builds the layout, custom menu
 * and brightness panel. Page content, bookmarks, navigation and exit are left to subclasses
 * through abstract methods. The listener classes in this package hold this activity and call its
 * package-visible fields and methods, so every dialog and menu acts on the same state. The
 * flip-page sound player is created in onStart when enabled and released in onStop.
 */
package com.obvirio.epaper.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.widget.CustomMenuView;
import com.obvirio.epaper.widget.FlipPageWidget;
import com.obvirio.epaper.widget.ScreenBrightnessView;

import java.io.IOException;

public abstract class ReaderActivity extends AbstractActivity {

	protected final int REQUEST_CODE_VIEW_IMAGE = 1;
	protected final int REQUEST_CODE_VIEW_BOOKMARK = 2;

	protected boolean hasContentTablePage;// Does have contents
											// table?
	protected boolean hasCoverPage;// Does have cover page?

	/**
	 * Created in onCreate and again in onStart if still null. It is read here and by
	 * FontSettingListener for font and flip-sound settings.
	 */
	protected ConfigureManager mConfigureManager;

	protected ViewGroup mViewContainer;
	protected ViewGroup mToolBarContent;
	protected FlipPageWidget mFlipPageWidget;
	protected View mFlipPageHead;

	protected String mFilePath;

	CustomMenuView mCustomMenuView;

	ScreenBrightnessView mScreenBrightnessView;

	WindowManager.LayoutParams lp;

	/**
	 * Null unless flip sound is enabled. stopFlipPageSound releases it and resets it to null, so
	 * later play calls do nothing.
	 */
	private MediaPlayer mMediaPlayer = null;

	protected String mImagePath = null;
	protected String mAid = null;
	protected String mTitle = null;

	/**
	 * Exceptions thrown while creating or preparing the player are only printed.
	 */
	private void createFlipPageSound() {
		try {
			mMediaPlayer = MediaPlayer.create(this, R.raw.click_flip_page);
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private PopupWindow.OnDismissListener customMenuOnDismissListener = new CustomMenuDismissListener(
			this);

	private View.OnClickListener btnMenuOnClickListener = new MenuButtonClickListener(
			this);

	private View.OnClickListener btnMenuItemOnClickListener = new MenuItemClickListener(
			this);

	/**
	 * The custom menu and the brightness panel are both built on the same custom_menu_linearlayout
	 * view. The flip page widget is inflated with attachToRoot false, so inflating it does not add
	 * it to mViewContainer.
	 */
	private void initReaderUI() {
		setContentView(R.layout.reader_main);

		lp = getWindow().getAttributes();

		mViewContainer = (ViewGroup) findViewById(R.id.widget_frame);

		final View menuLayout = findViewById(R.id.custom_menu_linearlayout);
		mCustomMenuView = new CustomMenuView(getBaseContext(), menuLayout,
				btnMenuItemOnClickListener);
		mCustomMenuView.setOnDismissListener(customMenuOnDismissListener);
		mScreenBrightnessView = new ScreenBrightnessView(getBaseContext(),
				menuLayout, mBrightnessOnSeekBarChangeListener);
		mToolBarContent = (ViewGroup) findViewById(R.id.toolbar_contents);

		LayoutInflater inflater = LayoutInflater.from(this);
		mFlipPageWidget = (FlipPageWidget) inflater.inflate(
				R.layout.flip_page_widget, mViewContainer, false);


		ImageView btnMenu = (ImageView) findViewById(R.id.btn_menu);
		btnMenu.setOnClickListener(btnMenuOnClickListener);
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(btnMenuOnClickListener);
	}

	/**
	 * MenuItemClickListener calls this just before onForwardClicked, so forwarding starts with
	 * these three fields null.
	 */
	public void initData() {
		this.mImagePath = null;
		this.mAid = null;
		this.mTitle = null;
	}

	protected abstract void onFontChanged(String fontSetName);

	@Override
	public void onBackPressed() {
		exitReader();
	}

	private SeekBar.OnSeekBarChangeListener mBrightnessOnSeekBarChangeListener = new BrightnessSeekBarListener(this);
	
	Handler handler = new ReaderHandler(this);

	protected void onBookmarkClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ms_bookmark).setCancelable(true);
		// Row indexes of bookmark_listitem drive BookmarkListener: row 0 adds a bookmark and row 1
		// manages bookmarks.
		builder.setItems(R.array.bookmark_listitem, bookmarkListener);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Each call queues another delayed message, so repeated taps leave several pending.
	 */
	public void onBrightness() {
		mScreenBrightnessView.showBrightnessSettingView();
		// 三秒后自动隐藏
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfigureManager = new ConfigureManager(getBaseContext());

		initReaderUI();
	}

	/**
	 * Adds one placeholder item so the menu has something to open. onMenuOpened then replaces it
	 * with the custom menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private DialogInterface.OnClickListener fontSettingListener = new FontSettingListener(this);

	/**
	 * Sets the dialog's checked row to 0 or 1 on an exact match with the first two fonts_setting
	 * entries and to 2 otherwise. For example, a saved value matching neither shows the third row
	 * checked.
	 */
	protected void onFontClicked() {
		String currentFontSetting = mConfigureManager.getFontSettingValue();
		String[] fontSizeSettingValues = getResources().getStringArray(
				R.array.fonts_setting);

		int currentSettingIndex = 0;
		if (currentFontSetting.equals(fontSizeSettingValues[0])) {
			currentSettingIndex = 0;
		} else if (currentFontSetting.equals(fontSizeSettingValues[1])) {
			currentSettingIndex = 1;
		} else {
			currentSettingIndex = 2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ms_text_size_title).setCancelable(true);
		builder.setSingleChoiceItems(R.array.fonts_setting_listitem,
				currentSettingIndex, fontSettingListener);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	protected abstract void onForwardClicked();

	/**
	 * getIntent returns this activity's own intent object, so retargeting it keeps its extras but
	 * also changes the stored intent. The same applies in viewVideo and viewImage.
	 */
	protected void onHelpClicked() {
		Intent intent = getIntent();
		intent.setClass(this, SubHelpActivity.class);
		startActivity(intent);
	}

	/**
	 * Returning false stops the system menu from opening, so the custom menu and flip-page head
	 * are shown instead.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		mCustomMenuView.setMenuEvent();
		mFlipPageHead.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	protected void onStart() {
		if (mConfigureManager == null) {
			mConfigureManager = new ConfigureManager(getBaseContext());
		}
		// The player is rebuilt on each start and released in onStop, so it exists only while the
		// activity is started.
		boolean checked = mConfigureManager.isFlipPageSound();
		if (checked)
			createFlipPageSound();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (mCustomMenuView != null && mCustomMenuView.isShowing()) {
			mCustomMenuView.dismiss();
		}
		stopFlipPageSound();
		super.onStop();
	}

	/**
	 * Does nothing when the sound is off or the player has been released.
	 */
	protected void playFlipPageSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			mMediaPlayer
					.setOnErrorListener(new PlayFlipPageErrorListener(this));
		}
	}

	private void stopFlipPageSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;

		}
	}

	/**
	 * Rows of forward_type_items reach ForwardMessageListener by index, and only row 0 is acted
	 * on.
	 */
	protected void showForwardMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.forward_type_items,
				new ForwardMessageListener(this, message));
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	protected abstract void showManageBookmark();

	protected abstract void backToContable();

	protected abstract void exitReader();

	/**
	 * Consumes the back key's down event and calls backToContable. Other keys and actions go to
	 * the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				backToContable();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private DialogInterface.OnClickListener bookmarkListener = new BookmarkListener(this);

	/**
	 * BookmarkListener asks for 20 characters and treats a null or empty result as no current
	 * page.
	 */
	protected abstract String fetchCurrentBookmarkText(int maxLength);

	protected abstract void addBookmark();

	/**
	 * A null or empty path is only logged. Otherwise the path is sent both as intent data and as
	 * the url extra for Player.
	 */
	protected void viewVideo(String videoPath) {
		if (TextUtils.isEmpty(videoPath)) {
			Log.v("video path is null, you need to set it value ");
			return;
		}
		
		Intent intent = getIntent();
		intent.setData(Uri.parse(videoPath));
		intent.putExtra("url", videoPath);
		intent.setClass(this, Player.class);
		startActivity(intent);
	}

	protected void viewImage(String imageUrl) {
		Intent intent = getIntent();
		intent.setClass(this, SubImageActivity.class);
		intent.putExtra("imageUrl", imageUrl);
		startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
	}

	/**
	 * Shows the text in a dialog with no buttons that closes on an outside touch. Any exception
	 * while building or showing it is printed and swallowed.
	 */
	protected void viewText(String textString) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(textString);
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	DialogInterface.OnClickListener addBookmarkListener = new AddBookmarkListener(this);
}
