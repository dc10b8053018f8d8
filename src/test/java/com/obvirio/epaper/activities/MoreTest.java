package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.core.VersionChecker;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.widget.NumberPicker;
import com.obvirio.epaper.widget.NumberPickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** The more tab (settings list, settings, about, help, feedback, version check). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.init();
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder("store"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// --- jobs ---

	@Test
	public void moreListOpensItsScreens() {
		ViewMoreSettingsActivity more = Robolectric.buildActivity(ViewMoreSettingsActivity.class).setup().get();
		ListView list = more.findViewById(R.id.settings_item_listview);
		// populateItems lays out the list, so getChildAt returns real row views for the clicks
		// below.
		shadowOf(list).populateItems();
		// By index, the four rows lead outside this package, to the settings, to about, and to the
		// version check used in a later test.
		assertEquals(4, list.getCount());
		assertEquals(more.getString(R.string.setting_title_about),
				((TextView) list.getChildAt(2).findViewById(R.id.setting_list_item_title)).getText().toString());
		assertEquals(SubMoreSettingsActivity.class.getName(), clickRow(more, list, 1).getComponent().getClassName());
		assertEquals(SubAboutActivity.class.getName(), clickRow(more, list, 2).getComponent().getClassName());
		assertTrue(clickRow(more, list, 0).getComponent().getClassName().startsWith("com.obvirio.register.activity."));
	}

	@Test
	public void settingsAreSavedAndReadBack() {
		SubMoreSettingsActivity s = Robolectric.buildActivity(SubMoreSettingsActivity.class).setup().get();
		ConfigureManager cm = new ConfigureManager(s);
		// With fresh preferences, online reading starts on. Each clickPref toggles one checkbox,
		// and a new read through ConfigureManager shows the change at once.
		assertTrue(cm.isNetworkOpen());
		clickPref(s, R.string.app_online_read);
		assertFalse(cm.isNetworkOpen());
		clickPref(s, R.string.app_wifi_download);
		assertTrue(cm.isWifiOnly());
		clickPref(s, R.string.app_sound_flipping);
		assertTrue(cm.isFlipPageSound());
		clickPref(s, R.string.app_receive_full_paper);
		assertTrue(cm.isReceiveFullPaper(s));
		clickPref(s, R.string.app_save_forever);
		assertFalse(cm.shouldSavePaperForever());
		// the second recommend title is refused: the first stays
		clickPref(s, R.string.settings_receive_recommend_key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("By notification", ((ListPreference) s.findPreference(s.getString(R.string.settings_receive_recommend_key))).getValue());

		// keep for N days: the number picker
		clickPref(s, R.string.settings_autp_save_days_key);
		NumberPickerDialog picker = (NumberPickerDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberpicker)).setCurrent(30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(30, cm.getPaperSaveDays());

		// free net: on asks for the SMS, off restarts the query
		clickPref(s, R.string.settings_switch_free_net_key);
		Dialog sms = ShadowDialog.getLatestDialog();
		assertTrue(sms.isShowing());
		assertNotNull(sms.findViewById(R.id.tv_help));
		sms.dismiss();
		clickPref(s, R.string.settings_switch_free_net_key);
		boolean sent = false;
		// The intents broadcast so far are searched for one aimed at AlarmReceiver whose
		// productType extra holds exactly this value.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			sent |= i.getComponent() != null && i.getComponent().getClassName().equals(AlarmReceiver.class.getName())
					&& "0,1,2,3".equals(i.getStringExtra("productType"));
		}
		assertTrue("no query broadcast", sent);
	}

	@Test
	public void aboutHelpAndFeedback() throws Exception {
		// A uid stored before the about screen is built is shown after the "UID: " prefix.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", "D42").commit();
		SubAboutActivity about = Robolectric.buildActivity(SubAboutActivity.class).setup().get();
		assertEquals("UID: D42", text(about, R.id.about_paper_uid_id));
		assertTrue(text(about, R.id.about_paper_version_id).contains("v1.0.0"));

		SubHelpActivity help = Robolectric.buildActivity(SubHelpActivity.class).setup().get();
		assertEquals("file:///android_asset/help/help.htm", shadowOf((WebView) help.findViewById(R.id.info_contents)).getLastLoadedUrl());
		// Opening the asset throws an IOException if help.htm is missing, so the loaded URL points
		// at a real file.
		help.getAssets().open("help/help.htm").close();

		SubMoreSettingsActivity s = Robolectric.buildActivity(SubMoreSettingsActivity.class).setup().get();
		// The feedback row is found by the class its intent targets.
		clickPrefAt(s, findPrefIndex(s, SubFeedbackActivity.class.getName()));
		Intent toFeedback = shadowOf(s).getNextStartedActivity();
		assertEquals(SubFeedbackActivity.class.getName(), toFeedback.getComponent().getClassName());
		SubFeedbackActivity feedback = Robolectric.buildActivity(SubFeedbackActivity.class, toFeedback).setup().get();
		clickPrefAt(feedback, findPrefIndex(feedback, SubFeedbackActivity.KEY_EMAIL_FEED_BACK));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The email row starts a chooser, which wraps the mail intent as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + app.getString(R.string.email_addr), mail.getDataString());
	}

	@Test
	public void versionCheckOffersTheUpdateAndDownloadsIt() throws Exception {
		ViewMoreSettingsActivity more = Robolectric.buildActivity(ViewMoreSettingsActivity.class).setup().get();
		ListView list = more.findViewById(R.id.settings_item_listview);
		shadowOf(list).populateItems();
		// Row 3 starts the version check, and the offer dialog shows once the server reports a
		// newer version.
		list.performItemClick(list.getChildAt(3), 3, 3);
		AlertDialog offer = awaitDialog(app.getString(R.string.version_check_new_title));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The install view is started after the download, so this wait covers the whole transfer
		// before the file is compared.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("epaper-1.0.1.apk", apk.getName());
		// The downloaded file must match the stub server's apk byte for byte.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/data/client/epaper-1.0.1.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
		boolean progress = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// One progress dialog must have a max equal to the apk's length in bytes.
			progress |= d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == apk.length();
		}
		assertTrue("no download progress", progress);
	}

	// 10 s after the main screen opens, a newer version is offered without a progress dialog
	@Test
	public void silentCheckTenSecondsAfterStartOffersTheUpdate() throws Exception {
		// a device lists this app's task with the main screen on top (Robolectric lists none)
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new android.content.ComponentName(app, MainActivity.class);
		// The silent check looks at the running tasks, so the main screen is listed on top here.
		shadowOf(app.getSystemService(android.app.ActivityManager.class)).setTasks(java.util.Collections.singletonList(task));
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitDialog(app.getString(R.string.version_check_new_title));
		// The offer must not come before 10000 ms have passed since the main screen was built.
		assertTrue(System.currentTimeMillis() - start >= 10000);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && app.getString(R.string.version_check_checking)
					.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())));
		}
	}

	// --- rules ---

	@Test
	public void sameVersionIsCurrentAndTheSilentCheckSaysNothing() throws Exception {
		// The default server is stopped and replaced by one whose data holds only a version list
		// naming the installed version, 1.0.0.
		server.stop();
		File data = tmp.newFolder("data");
		new File(data, "client").mkdir();
		Files.write(new File(data, "client/version.txt").toPath(),
				"docool.cssn_android.11_480.800_v1.0.0.130319_beta\t1\tnone.apk\tsame\n".getBytes("UTF-8"));
		server = StubServer.startAndPoint(data, tmp.newFolder("store2"));
		Activity more = Robolectric.buildActivity(ViewMoreSettingsActivity.class).setup().get();
		// Two checks run, one with all three flags false and one from the default constructor.
		// Between them, exactly one latest-version toast must show.
		new VersionChecker(more, false, false, false).check();
		new VersionChecker(more).check();
		await(() -> ShadowToast.showedToast(app.getString(R.string.version_check_latest)));
		String latest = app.getString(R.string.version_check_latest);
		int said = 0;
		for (android.widget.Toast t : shadowOf(app).getShownToasts()) {
			// Each toast's text is read from its shadow's text field, and only exact matches are
			// counted.
			said += latest.equals(ReflectionHelpers.getField(Shadow.extract(t), "text")) ? 1 : 0;
		}
		assertEquals(1, said);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only progress dialogs may show, so neither check offers an update.
			assertFalse(d instanceof AlertDialog && !(d instanceof ProgressDialog));
		}
	}

	@Test
	public void versionComparison() {
		ConfigureManager cm = new ConfigureManager(app); // installed: 1.0.0
		// With 1.0.0 installed, a higher patch or minor number counts as newer, while an equal or
		// lower one does not.
		assertTrue(cm.checkVersionUpdate("docool.cssn_android.11_480.800_v1.0.1.130319_beta"));
		assertTrue(cm.checkVersionUpdate("docool.cssn_android.11_480.800_v1.1.0.130319_beta"));
		assertFalse(cm.checkVersionUpdate("docool.cssn_android.11_480.800_v1.0.0.130319_beta"));
		assertFalse(cm.checkVersionUpdate("docool.cssn_android.11_480.800_v0.9.9.130319_beta"));
		// A name in a different layout returns false even though its numbers are higher.
		assertFalse(cm.checkVersionUpdate("docool.cssn_android.11_v9.9.9.1_beta"));
	}

	// --- helpers ---

	private static Intent clickRow(Activity a, ListView list, int row) {
		// performItemClick is handed the row view, so the list must already be populated.
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks the preference with the key of that string resource, as a tap on its row. */
	private static void clickPref(PreferenceActivity a, int keyRes) {
		clickPrefAt(a, findPrefIndex(a, a.getString(keyRes)));
	}

	private static void clickPrefAt(PreferenceActivity a, int index) {
		assertTrue("no such preference", index >= 0);
		// The view argument is null, so the click depends on the position alone. An index of -1
		// has already failed the assertion with "no such preference".
		a.getPreferenceScreen().onItemClick(a.getListView(), null, index, index);
		idle();
	}

	/** The row of the preference whose key, or intent target, is the given name. */
	private static int findPrefIndex(PreferenceActivity a, String name) {
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.preference.Preference p = (android.preference.Preference) adapter.getItem(i);
			// A preference matches by its key or by the class name of its intent's component, so
			// rows that only start an activity can be found too.
			if (name.equals(p.getKey()) || (p.getIntent() != null && p.getIntent().getComponent() != null
					&& name.equals(p.getIntent().getComponent().getClassName()))) {
				return i;
			}
		}
		// -1 means no match, which clickPrefAt turns into a failed assertion.
		return -1;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// In paused looper mode, posted work runs only when the main looper is idled, so every
		// click in this class is followed by this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bounded wait for background work, idling the main looper. */
	private static void await(BooleanSupplier done) {
		try {
			// InterruptedException is rethrown unchecked, so callers need no throws clause.
			assertTrue("timed out", Host.await(done));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
