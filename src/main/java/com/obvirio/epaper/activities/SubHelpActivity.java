/*
 * Shows the bundled help page full screen, with no title bar, in a WebView that loads an asset
 * file. Zoom and JavaScript are turned off before the page loads.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvirio.epaper.R;

/**
 * 
 * @ClassName: SubHelpActivity
 */
public class SubHelpActivity extends Activity {

	private void initUI() {
		// Window features and flags are set before setContentView, which is the order Android
		// requires for requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.subscribe_help);

		WebView webView = (WebView) findViewById(R.id.info_contents);

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(false);

		webView.loadUrl("file:///android_asset/help/help.htm");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
}
