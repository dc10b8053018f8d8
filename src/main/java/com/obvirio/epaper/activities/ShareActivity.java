/*
 * Composes a Weibo post from the intent extras "content" (text) and "img" (an image url). initUI
 * fills the views. initData then checks the Weibo session through WeiboManager and shows either
 * the share toggle or a prompt to configure the account. Coming back from AuthorizeActivity runs
 * initData again. onClick handles the prompt, the toggle and the send button. Sending queues a
 * ShareTask on a shared executor and closes the screen, and ShareRequestListener reports the
 * outcome as toasts.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvirio.epaper.R;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.util.concurrent.ExecutorDelegate;
import com.obvirio.epaper.weibo.AuthorizeActivity;
import com.obvirio.epaper.weibo.ShareTask;
import com.obvirio.epaper.weibo.WeiboManager;
import com.obvirio.epaper.widget.SmartImageView;
import com.weibo.net.AsyncWeiboRunner;

public class ShareActivity extends Activity {
	private final int TOTAL_COUNT = 140;
	SmartImageView mImageView;
	EditText mEditText;
	TextView mTextView;
	TextView mTextViewConfig;
	TextView mTextViewHead;
	ToggleButton mToggleButton;
	Button mButton;
	String imgPath;
	String weiboContent;
	WeiboManager manager;
	/**
	 * Request code for AuthorizeActivity. onActivityResult reruns initData for this code whatever
	 * the result code is, so the views match the session afterwards.
	 */
	private final int CODE_REQ_AUTH = 100;

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the characters left out of 140, and the count can go negative: 150 characters
			// shows -10.
			int length = s.length();
			if (length == 0) {
				mTextView.setText(String.valueOf(TOTAL_COUNT));
				return;
			}
			mTextView.setText(String.valueOf(TOTAL_COUNT - length));
		}
	};

	private void share2weibo(String content, String imgUrl) {
		ShareTask task = new ShareTask(ShareActivity.this, content, imgUrl, mRequestListener);
		ExecutorDelegate.getInstance().execute(task);
		// The screen closes right after the task is queued; the post itself runs on the executor,
		// not on this activity.
		finish();
	}

	/**
	 * 初始化数据 微博会话是否有效 微博开关是否勾选
	 */
	public void initData() {
		manager = new WeiboManager(this);
		// With a valid session, the toggle is shown checked and "webo_checked" is saved as true
		// each time this runs.
		if (manager.isWeiboSessionVaild(1)) {
			mTextViewConfig.setVisibility(View.GONE);
			mToggleButton.setVisibility(View.VISIBLE);
			mToggleButton.setChecked(true);
			manager.saveBooleanValueToSharePreference("webo_checked", true);
		} else {
			mTextViewConfig.setVisibility(View.VISIBLE);
			mToggleButton.setVisibility(View.GONE);
		}
	}

	public void initUI() {
		mEditText = (EditText) findViewById(R.id.common_share_edittext);
		mEditText.addTextChangedListener(watcher);

		mTextView = (TextView) findViewById(R.id.common_share_textcount);

		mToggleButton = (ToggleButton) findViewById(R.id.account_toggleButton);
		mButton = (Button) findViewById(R.id.share_choose_btn);
		mButton.setVisibility(View.VISIBLE);
		mImageView = (SmartImageView) findViewById(R.id.common_share_imageview);

		mTextViewConfig = (TextView) findViewById(R.id.account_configuration_msg);

		// values passed in with the intent
		Intent intent = getIntent();
		imgPath = intent.getStringExtra("img");
		weiboContent = intent.getStringExtra("content");
		mTextViewHead = (TextView) findViewById(R.id.newspaper_detail_titlehead_text);
		mTextViewHead.setVisibility(View.VISIBLE);
		mTextViewHead.setText("微博分享");

		if (!TextUtils.isEmpty(imgPath)) {
			mImageView.setImageUrl(imgPath);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}

		// setText fires the watcher, so the counter already reflects the prefilled text.
		if (!TextUtils.isEmpty(weiboContent)) {
			mEditText.setText(weiboContent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case CODE_REQ_AUTH:
			initData();
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_configuration_msg:
			// This case has no break, so after starting authorization it falls through to the
			// toggle case. That case flips the switch only when the session is valid.
			if (!manager.isWeiboSessionVaild(1)) {
				Intent intent = new Intent();
				intent.setClass(this, AuthorizeActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, CODE_REQ_AUTH);
			}
		case R.id.account_toggleButton:
			if (manager.isWeiboSessionVaild(1)) {
				// The new state comes from the stored flag, not from the button, and its inverse
				// is written to both the button and the store.
				boolean checked = manager.isWeiBoChecked(1);
				mToggleButton.setChecked(!checked);
				manager.setWeiBoChecked(1, !checked);
			}
			break;
		case R.id.share_choose_btn:
			// isWeiboShare decides whether to send. When it is false, the stored switch picks the
			// toast: switch off, or account not configured.
			if (manager.isWeiboShare(1)) {
				weiboContent = mEditText.getText().toString();
				share2weibo(weiboContent, imgPath);
			} else {
				if (!manager.isWeiBoChecked(1)) {
					ToastUtil.ToastShort(ShareActivity.this, "请先打开新浪微博分享开关");
				} else {
					ToastUtil.ToastShort(ShareActivity.this, "请先配置新浪微博账户");
				}
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_share);
		initUI();
		initData();
	}

	private AsyncWeiboRunner.RequestListener mRequestListener = new ShareRequestListener(ShareActivity.this);
}
