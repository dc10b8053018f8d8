/*
 * Shows a splash screen while a background thread does startup cleanup, then opens the next
 * screen. The thread first removes expired papers and their delete records through the paper shelf
 * manager. It then drops online news cache files and items older than the configured save period.
 * After that it waits two seconds and switches to the UI thread, opening the login screen or the
 * main screen depending on a string resource. Finally it finishes itself so the splash does not
 * stay in the back stack.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.paper.IPaperShelfManager;
import com.obvirio.epaper.paper.OnlineNewsManager;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.register.activity.LoginActivity;

public class SplashLoadingActivity extends Activity {
	/**
	 * Cleanup does file and storage work, so it runs on a new thread instead of blocking onCreate.
	 */
	private void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IPaperShelfManager papershelfManager = new PaperShelfManager(SplashLoadingActivity.this);
				papershelfManager.removeExpiredPaper();
				papershelfManager.removeExpiredDeletePaperRecord();
				
				ConfigureManager confManager = new ConfigureManager(SplashLoadingActivity.this);
				OnlineNewsManager onManager = new OnlineNewsManager(SplashLoadingActivity.this);
				// Cutoff is now minus the configured save period in milliseconds, e.g. 7 days
				// gives 7 * 86,400,000 = 604,800,000 ms before now (in long: 25 days or more overflow an int).
				long timestamp = System.currentTimeMillis() - confManager.getPaperSaveDays() * 24L * 3600 * 1000;
				onManager.deleteOnlineNewsCacheFiles(timestamp);
				onManager.deleteExpiredOnlineNewsItems(timestamp);
				
				// Holds the splash for a further 2 seconds after cleanup, so the screen shows for
				// at least that long even when cleanup is instant.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Starting activities and finishing must happen on the UI thread, so control hops
				// back from the worker thread here.
				SplashLoadingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The flag is a string resource compared literally with "true"; any other
						// value, including "TRUE", opens MainActivity.
						if (SplashLoadingActivity.this.getResources().getString(R.string.paper_login_support).equals("true")) {
							Intent intent = new Intent(SplashLoadingActivity.this, LoginActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(SplashLoadingActivity.this, MainActivity.class);
							startActivity(intent);
						}
						// to release the resource and memory
						finish();
					}
				});				
			}

		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_loading);
		init();
	}
}
