package com.obvirio.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.activities.SplashLoadingActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, then the main tab host with a uid from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private StubServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Before
	public void host() {
		Host.init();
	}

	@Test
	public void splashLeadsToTheTabBarWithAUidFromTheServer() throws Exception {
		// A fresh temp folder serves as the server's store, so any uid found later was written
		// during this test.
		server = StubServer.startAndPoint(StubServer.defaultData(), Files.createTempDirectory("store").toFile());
		Activity splash = Robolectric.setupActivity(SplashLoadingActivity.class);
		Intent[] next = new Intent[1];
		// next[0] is reassigned on every poll, so once the wait succeeds it holds the first start.
		assertTrue(Host.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

		// The main screen is built from the splash screen's own intent, so any extras it carries
		// reach MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		ViewGroup container = main.findViewById(R.id.mainbar_container);
		assertTrue(Host.await(() -> container.getChildCount() > 0));
		// The tab host's current id is the simple class name of the child activity.
		assertEquals(ViewSubscribeHomeActivity.class.getSimpleName(), main.getLocalActivityManager().getCurrentId());
		String uid = new ConfigureManager(main).getUID();
		// The uid read from the app's settings must appear in column 0 of some row of the store's
		// uids table.
		assertNotNull(server.store.find("uids", 0, uid));
	}

	@Test
	public void withoutTheServerTheUidFailureDialogShows() throws Exception {
		// No server is started in this test, so requests through this proxy port fail and the uid
		// cannot be fetched.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// the loading dialog cancelled, menu and back before any tab shows: back asks to exit
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) d.cancel();
		}
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The exit question is the latest alert at this point. The failure dialog is awaited
		// afterwards because it shows only once the request fails.
		assertEquals(main.getString(R.string.dialog_msg_exit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String fail = main.getString(R.string.dialog_msg_get_uid_fail);
		assertTrue(Host.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& fail.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))));
	}
}
