/*
 * Shows the App's list of online news items as swipeable pages, each holding a WebView. initUI
 * inflates one page per item. Every page selection calls loadNewsContent, which splits the url
 * into host and file name and starts a LoadNewsContentTask that calls renderWebView on the current
 * page. renderWebView switches a page between its loading, content and error panels and routes
 * link taps to the sub-paper screen, the player, or the same WebView. handleResult renders files
 * that cache tasks report, and a menu item opens a brightness panel that the handler hides three
 * seconds later.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.OnlineNewsPagerAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.ScreenBrightnessView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnlineNewsReaderActivity extends Activity implements IAsyncTaskHandler {

	/**
	 * Message 1 hides the brightness panel. It is sent with a 3000 ms delay both when the panel
	 * opens and when a slider drag ends.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mScreenBrightnessView.dismiss();
				break;
			}
		};
	};
	ScreenBrightnessView mScreenBrightnessView;
	/**
	 * Holds one inflated news_reader view per item, indexed the same as the item list and the
	 * pager. LoadNewsContentTask and handleResult both read it at the pager's current item.
	 */
	List mListPagerViews;
	ViewPager mNewsContentViewPager;
	WindowManager.LayoutParams lp;
	/**
	 * The url prefix, up to and including the last separator, of the most recently loaded page.
	 * Every loadNewsContent call overwrites it, and the media branch uses it to build play urls.
	 */
	String host;

	/**
	 * Returns the text after the last '='. For example, "a?x=1&pid=42" gives "42". With no '='
	 * lastIndexOf returns -1, so the whole url comes back. A null or empty url gives null.
	 */
	final String getPidFromUrl(String url) {
		String pid = null;
		if (TextUtils.isEmpty(url)) {
			return pid;
		}

		int pos = url.lastIndexOf("=");
		pid = url.substring(pos + 1);

		return pid;
	}

	private void initNewsReaderViewPager(final List<OnlineNewsInfo> list, int position) {

		if (list != null) {
			// Old pages are cleared before inflating, so the view list stays the same length as
			// the item list.
			mListPagerViews.clear();
			mNewsContentViewPager.removeAllViews();

			View pageView;
			for (int i = 0; i < list.size(); i++) {
				pageView = LayoutInflater.from(this).inflate(R.layout.news_reader, null);
				mListPagerViews.add(pageView);
			}

			mNewsContentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int page) {
					// list is the App's list captured by this listener, so a page index maps
					// straight onto an item.
					OnlineNewsInfo onlineNewsInfo = list.get(page);
					String url = onlineNewsInfo.getUrl();
					loadNewsContent(url);
				}
			});

			OnlineNewsPagerAdapter pagerAdapter = new OnlineNewsPagerAdapter(mListPagerViews);
			mNewsContentViewPager.setAdapter(pagerAdapter);
			mNewsContentViewPager.setCurrentItem(position);

			Log.i("items size = " + list.size() + ", position = " + position);

			// The starting page is loaded here explicitly. position must lie inside the list, or
			// list.get throws.
			OnlineNewsInfo onlineNewsInfo = list.get(position);
			String url = onlineNewsInfo.getUrl();
			loadNewsContent(url);
		} else {
			Log.w("unexception news reader items");
		}
	}

	private void initUI() {
		setContentView(R.layout.activity_online_news_reader);

		// The window attributes are kept so the brightness slider can change screenBrightness and
		// apply them again.
		lp = getWindow().getAttributes();

		mNewsContentViewPager = (ViewPager) findViewById(R.id.news_reader_content_viewpager);

		mScreenBrightnessView = new ScreenBrightnessView(this, mNewsContentViewPager, mBrightnessOnSeekBarChangeListener);

		mListPagerViews = new ArrayList();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so the reader then opens at the
			// first item.
			int position = extras.getInt("position");
			App app = (App) getApplication();
			List<OnlineNewsInfo> items = app.getItems();
			initNewsReaderViewPager(items, position);
		} else {
			// Without extras there is nothing to show, so the reader reports an error and closes.
			ToastUtil.ToastLong(this, R.string.loading_error_retry);
			finish();
		}
	}

	final void loadNewsContent(String url) {
		if (TextUtils.isEmpty(url)) {
			Log.w("unexpection url load news content");
			return;
		}

		int pos = url.lastIndexOf(File.separator);
		pos = pos + 1;
		String cacheFileName = url.substring(pos);
		host = url.substring(0, pos);

		Log.d("load news contetn cacheFileName = " + cacheFileName + ", url = " + url + ", host = " + host);

		// The task takes the pager's current view when it is constructed, so it renders into
		// whichever page is current at this call.
		new LoadNewsContentTask(OnlineNewsReaderActivity.this).execute(new String[] { url, cacheFileName });
	}

	/**
	 * When offline, the page goes straight to its error panel. Otherwise it shows the loading
	 * state and loads path into that page's WebView.
	 */
	final void renderWebView(final View view, String path) {

		boolean isConnected = Common.isNetworkConnected(this);

		if (false == isConnected) {
			setWebViewLoadResult(view, false);
		} else {
			setWebViewLoading(view);

			WebView wv = (WebView) view.findViewById(R.id.webView);

			wv.loadUrl(path);

			wv.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
					super.onReceivedError(webView, errorCode, description, failingUrl);
					Log.d("onReceivedError errorCode = " + errorCode + ", description = " + description);
					setWebViewLoadResult(view, false);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					Log.d("------shouldOverrideUrlLoading url = " + url);
					// Links tagged x_type=na open SubPaperInfoActivity with a rebuilt url and the
					// pid taken from the link.
					if (url.contains("x_type=na")) {
						Log.e("jump to sub paper info");
						Intent intent = new Intent(OnlineNewsReaderActivity.this, SubPaperInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", OnlineNewsReaderActivity.this.transOldUrlToNew(url));
						bundle.putString("pid", OnlineNewsReaderActivity.this.getPidFromUrl(url));
						intent.putExtras(bundle);
						startActivity(intent);
					} else if (url.contains("x_type=audio-mp3") || url.contains("x_type=video-3gp")) {
						String dir = getCacheDir().getAbsolutePath();
						// offset of the part of the url that follows the cache dir (file://<cache dir>/...);
						// a web link shorter than that is logged as it is
						int prefixLength = dir.length() + 7;
						String playUrl = url.length() > prefixLength ? host + url.substring(prefixLength + 1) : url;

						Log.d("cache dir = " + dir + ", pos = " + prefixLength);
						Log.d("full url = " + playUrl);

						Bundle bundle = new Bundle();
						bundle.putString("url", url);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtras(bundle);

						intent.setClass(OnlineNewsReaderActivity.this, Player.class);
						startActivity(intent);
					} else {
						// Any other link loads in the same WebView. Returning true below tells the
						// WebView that this client has handled the url itself.
						webView.loadUrl(url);
					}

					return true;

				}

			});
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView webView, int newProgress) {
					super.onProgressChanged(webView, newProgress);
					Log.d("------onProgressChanged newProgress = " + newProgress);
					// Content is revealed once progress passes 50 rather than at 100. Later
					// progress calls just repeat the same visibility change.
					if (newProgress > 50) {
						setWebViewLoadResult(view, true);
					}
				}
			});
			WebSettings webSettings = wv.getSettings();
			webSettings.setSupportZoom(false);
			// LOAD_CACHE_ELSE_NETWORK uses cached resources whenever they exist, even stale ones,
			// and goes to the network only for missing ones.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setTextSize(WebSettings.TextSize.LARGER);

		}
	}

	/**
	 * Swaps the content and error panels. On failure it also puts up the retry text and hides the
	 * spinner. The success branch leaves both alone because the error panel they sit in is hidden.
	 */
	final void setWebViewLoadResult(View view, boolean loadOK) {
		if (loadOK) {
			View contentView = view.findViewById(R.id.reader_news_content);
			View errorPromptView = view.findViewById(R.id.reader_news_error_retry_prompt);
			errorPromptView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		} else {
			View contentView = view.findViewById(R.id.reader_news_content);
			View errorPromptView = view.findViewById(R.id.reader_news_error_retry_prompt);
			errorPromptView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);

			TextView loadProgressView = (TextView) view.findViewById(R.id.reader_news_progress_text);
			loadProgressView.setText(R.string.loading_error_retry);
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.reader_news_progress_bar);
			bar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Loading reuses the error panel as the progress panel: it is shown with the spinner and
	 * loading text while the content stays hidden. A null view is ignored.
	 */
	final void setWebViewLoading(View view) {
		if (view == null) {
			return;
		}

		View contentView = view.findViewById(R.id.reader_news_content);
		View errorPromptView = view.findViewById(R.id.reader_news_error_retry_prompt);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.reader_news_progress_bar);
		bar.setVisibility(View.VISIBLE);
		errorPromptView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);

		TextView loadProgressView = (TextView) view.findViewById(R.id.reader_news_progress_text);
		loadProgressView.setText(R.string.loading);
	}

	/**
	 * Returns NEW_URL + pid + "&pt=1". For example, a link ending "&pid=7" becomes NEW_URL +
	 * "7&pt=1". A null or empty url returns null.
	 */
	final String transOldUrlToNew(String url) {
		StringBuilder builder = new StringBuilder();
		String pid = getPidFromUrl(url);
		if (TextUtils.isEmpty(url)) {
			return null;
		} else {
			builder.append(NEW_URL).append(pid).append("&pt=1");
			return builder.toString();
		}

	}

	private static final String NEW_URL = "http://paper-service.example/ossnaif/naif/p.do?pid=";

	@Override
	public void handleResult(AsyncTaskResult result) {
		Log.e("handleResult --------------------");
		// Results that arrive after the activity has started closing are dropped.
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		int currentItem = mNewsContentViewPager.getCurrentItem();
		View view = (View) mListPagerViews.get(currentItem);

		if (view == null) {
			Log.w("Unexception get view from view list");
			return;
		}

		if (result == null) {
			Log.w("unexpected async task result");
			return;
		}

		Log.e("reader news info --------------------" + result.getInfo());
		// A successful result carries a path relative to the cache dir. It is made absolute and
		// rendered in the current page, while a failure shows that page's error panel.
		if (result.isSuccess()) {
			String relativePath = result.getInfo();
			String path = getCacheDir().getAbsolutePath() + File.separator + relativePath;

			renderWebView(view, path);
		} else {
			setWebViewLoadResult(view, false);
		}

	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.online_news_reader, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == R.id.action_brightness_setting) {
			// Opens the brightness panel and schedules message 1 to hide it after 3000 ms.
			mScreenBrightnessView.showBrightnessSettingView();
			handler.sendEmptyMessageDelayed(1, 3000);
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private SeekBar.OnSeekBarChangeListener mBrightnessOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			handler.sendEmptyMessageDelayed(1, 3000);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Maps slider progress to window brightness. Progress 0 gives 0.01, 49 gives 0.5 and
			// 99 gives 1.0, so nonnegative progress never turns the screen fully dark.
			float brightness = ((float) progress + 1.0f) / 100.0f;
			Log.i("onProgressChanged --------------- " + brightness);
			lp.screenBrightness = brightness;
			getWindow().setAttributes(lp);
		}
	};
}
