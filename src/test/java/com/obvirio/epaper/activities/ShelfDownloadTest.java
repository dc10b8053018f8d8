/*
 * Tests the paper-delivery flow end to end under Robolectric, against a StubServer that each test
 * starts from a data folder and that records subscriptions, entitlements and statistics in its
 * store. Each test builds activities or the DownloadService and sets off a query through a menu
 * item, a button, a broadcast or an alarm. It then polls with waitFor, which idles the paused main
 * looper, until the shelf database, the list adapter, the notifications or the server store show
 * the outcome. setUp must run before anything else: it initialises Host, starts the server, stores
 * the uid, mounts external storage and reports DownloadService as running. The helpers build shelf
 * papers and download tasks whose paths come from LocalFileManager.
 */
package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.started;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.DownLoadFileAsyncTask;
import com.obvirio.epaper.core.UsbBroadCastReceiver;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.QueryTimer;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.service.receiver.BootReceiver;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Delivery by the download service, the timer, the paper tab and its rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShelfDownloadTest {
	/**
	 * Written to the "uid" preference in setUp and used as the key of every subscription and
	 * entitlement row added to the server store, so the app's queries match those rows.
	 */
	static final String UID = "U9";
	/**
	 * Base of every issue file URL: task() appends msgId + ".xeb" to it, and get() reads the same
	 * file straight from the server as the expected bytes.
	 */
	static final String FILES = "http://mobile.epaper.example/files/";
	/**
	 * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000. It ages papers by their received
	 * time; for example, now - 9 * DAY is past the 7-day keep setting in
	 * expiredPapersAndRecordsGoAtStart.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/**
	 * Gives each test fresh folders for the server store and for data copies, so rows and files
	 * added by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Reassigned in freeNetSwitchKeepsAutomaticDownloadsToTheFreeHours; tearDown stops whichever
	 * server is current at the end.
	 */
	StubServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		Host.init();
		// The fixtures come from stubs/server/data, while the store lives in a new temporary
		// folder, so store additions start empty in every test.
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder("store"));
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the uid is in place before any activity or service
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", UID).commit();
		// Storage must read as mounted for the shelf to build its list;
		// storageEjectAndMountSwapTheList changes it only through UsbBroadCastReceiver.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// By default DownloadService is reported as running. That makes AlarmReceiver broadcast a
		// start instead of starting the service, as timerAlarmAndReceiversRestartTheQuery shows
		// for both cases.
		serviceRunning(true);
	}

	@After
	public void tearDown() {
		// Stops the current server, including one replaced in the middle of a test.
		server.stop();
	}

	/**
	 * Replaces the running-services list of the ActivityManager shadow with either one entry
	 * naming DownloadService or an empty list. Code that asks the system which services run sees
	 * exactly this list.
	 */
	void serviceRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, DownloadService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				running ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	/**
	 * Polls for up to 15 seconds, about 300 passes. Each pass first runs every queued main-looper
	 * task, because in PAUSED mode posted messages and results from background threads run only
	 * when the looper is idled. Only after that does it check the condition. The 50 ms sleep lets
	 * background downloads progress. An exception thrown by done ends the wait at once; running
	 * out of time fails with "timed out".
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/**
	 * Shadow of the application's AlarmManager, used to read and fire the alarms the code under
	 * test schedules.
	 */
	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The tab host with the paper tab chosen, bound to the download service. */
	ViewLocalPaperActivity openShelf(MainActivity[] host) throws Exception {
		// setup() runs create, start and resume, but the tab content comes up through the looper,
		// so the test waits for a current tab activity before it clicks the paper tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getLocalActivityManager().getCurrentActivity() != null);
		main.findViewById(R.id.main_bar_button_paper).performClick();
		// The paper tab's activity is looked up in the LocalActivityManager by the id
		// "ViewLocalPaperActivity".
		ViewLocalPaperActivity shelf = (ViewLocalPaperActivity) main.getLocalActivityManager().getActivity("ViewLocalPaperActivity");
		// The service connection is delivered through main-looper callbacks, and both the binder
		// and the remote service must be set before callers touch the download queue.
		waitFor(() -> shelf.mIBinderService != null && shelf.mRemoteService != null);
		// host works as an out-parameter: callers that need the MainActivity for tab clicks or the
		// badge pass a one-element array, and others pass null.
		if (host != null) host[0] = main;
		return shelf;
	}

	/** Menu "refresh", then the alarm it set goes off (AlarmReceiver → the service's receiver). */
	void refreshFromMenu(ViewLocalPaperActivity shelf) {
		// The refresh item does not query by itself; it schedules an alarm. The action of that
		// alarm's PendingIntent is checked before firing, so a changed action fails here rather
		// than as a timeout later.
		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.option_menu_refresh));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals("com.obvirio.epaper.docool.cssn.service.receiver.action.transfer",
				shadowOf(alarm.operation).getSavedIntent().getAction());
		// Delivers the alarm's PendingIntent now instead of at its trigger time.
		alarms().fireAlarm(alarm);
	}

	/**
	 * The adapter's total list mixes LocalPaperInfo papers and DownloadXebPaperTask tasks in
	 * display order. It is copied into a new ArrayList, so the tests can check types and positions
	 * while the adapter keeps changing.
	 */
	static List<Object> rows(ViewLocalPaperActivity shelf) {
		BaseTaskListAdapter adapter = (BaseTaskListAdapter) ((ListView) shelf.findViewById(R.id.paper_list_view)).getAdapter();
		return new ArrayList<Object>(adapter.getTotalList());
	}

	/**
	 * Builds a shelf paper with uuid msgId + "_1" and a file msgId.xeb in the "key_xeb" folder of
	 * LocalFileManager. Its size is 2048 bytes, which the row shows as "2K". The publish and
	 * create times are both the received time, and the last-read time is the received time when
	 * read, 0 otherwise. With an empty title and time 0 it also serves as the lookup argument to
	 * queryLocalPaper and as a way to recompute a paper's file path.
	 */
	static LocalPaperInfo paper(String msgId, String title, long received, boolean read) {
		LocalPaperInfo p = new LocalPaperInfo();
		p.setUuid(msgId + "_1");
		p.setMsgId(msgId);
		p.setPaperTitle(title);
		p.setSubTitles(new String[0]);
		p.setFilePath(new File(new LocalFileManager(RuntimeEnvironment.getApplication()).getPath("key_xeb"), msgId + ".xeb").getPath());
		p.setFileSize(2048);
		p.setPubTime(received);
		p.setCreateTaskTime(received);
		p.setRead(read);
		p.setLastReadTime(read ? received : 0);
		return p;
	}

	/**
	 * Writes a one-byte file at each paper's path before inserting the row, because the shelf
	 * drops rows whose file is missing, as cleanShelf does in expiredPapersAndRecordsGoAtStart.
	 */
	void shelve(LocalPaperInfo... papers) throws Exception {
		LocalPaperPersistence db = new LocalPaperPersistence(app);
		db.open();
		for (LocalPaperInfo p : papers) {
			Files.write(new File(p.getFilePath()).toPath(), new byte[] { 1 });
			db.insert(p);
		}
	}

	/**
	 * Builds a download task with uuid msgId + "_t" and a URL under FILES. Its target is
	 * msgId.xebt in the "key_download" folder, which is the partial file that
	 * partialDownloadResumesWithRange fills in advance. The creation time is now, so the task
	 * sorts ahead of older papers.
	 */
	DownloadXebPaperTask task(String msgId, String title, int status) {
		DownloadXebPaperTask t = new DownloadXebPaperTask();
		t.setMsgId(msgId);
		t.setUuid(msgId + "_t");
		t.setPaperTitle(title);
		t.setUrl(FILES + msgId + ".xeb");
		t.setFilePath(new LocalFileManager(app).getPath("key_download") + "/" + msgId + ".xebt");
		t.setCreateTaskTime(System.currentTimeMillis());
		t.setStatus(status);
		return t;
	}

	/**
	 * Reads the whole response body directly from the server, giving the bytes that a delivered
	 * file must equal.
	 */
	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openConnection().getInputStream();
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	// start: the uid comes from uid.do once, then from the store without network
	@Test
	public void newUidIsAskedOnceThenStored() throws Exception {
		// Removing the uid forces getNewUID to ask the server. Once the server is stopped, the
		// second call can only return the stored value, and it must equal the first.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("uid").commit();
		String uid = new PaperSubscribeManager(app).getNewUID();
		assertTrue(uid.startsWith("D"));
		assertEquals(uid, new ConfigureManager(app).getUID());
		server.stop();
		assertEquals(uid, new PaperSubscribeManager(app).getNewUID());
	}

	// menu refresh → query, download, shelf, one notification naming both papers, statistic, badge; then
	// "no new paper", also once the shelf removed them (as at expiry)
	@Test
	public void refreshDeliversNewPaperToShelf() throws Exception {
		// A subscription row holds the uid, the paper id and a time; papers 10 and 11 each yield
		// one issue to deliver.
		server.store.add("subscriptions", UID, "10", String.valueOf(System.currentTimeMillis()));
		server.store.add("subscriptions", UID, "11", String.valueOf(System.currentTimeMillis()));
		MainActivity[] main = new MainActivity[1];
		ViewLocalPaperActivity shelf = openShelf(main);

		refreshFromMenu(shelf);
		// The rows start as download tasks and are replaced by papers once each download finishes,
		// so this waits for two rows that are all LocalPaperInfo.
		waitFor(() -> rows(shelf).size() == 2 && rows(shelf).stream().allMatch(r -> r instanceof LocalPaperInfo));
		assertEquals(app.getString(R.string.net_msg_1013), ShadowToast.getTextOfLatestToast());
		LocalPaperInfo paper = (LocalPaperInfo) rows(shelf).stream()
				.filter(r -> "10_20130319".equals(((LocalPaperInfo) r).getMsgId())).findFirst().get();
		// The issue id 10_20130319 comes from the server data for paper 10; the finished file must
		// sit under shelf/xeb and match the served bytes exactly.
		assertTrue(paper.getFilePath().endsWith("/shelf/xeb/10_20130319.xeb"));
		assertArrayEquals(get(FILES + "10_20130319.xeb"), Files.readAllBytes(new File(paper.getFilePath()).toPath()));
		assertNotNull(paper.getThumbnailFilePath());
		assertEquals(Arrays.asList("城市绿道三条线路公布", "地铁末班车将延长半小时"), Arrays.asList(paper.getSubTitles()));
		List<Notification> notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Both deliveries share one notification, whose text gives the count 2 and the two titles
		// joined by ", ".
		assertEquals(1, notices.size());
		assertEquals(app.getString(R.string.shelf_notify_new_paper_text, 2, "示例日报 2013-03-19, 城市晚报 2013-03-19"),
				shadowOf(notices.get(0)).getContentText());
		// Looks up the stats row whose column 4 is the issue id; column 5 is "0" for this
		// successful download and "1" in failedDownloadIsAnErrorAndReported.
		String[] stat = server.store.find("stats", 4, "10_20130319");
		assertEquals("0", stat[5]);
		// The paper tab's badge on the MainActivity shows 2 after both papers arrive.
		assertEquals("2", ((TextView) main[0].findViewById(R.id.update_dot_for_paper)).getText().toString());

		// Deleting through PaperShelfManager removes the papers from the shelf, and the next
		// refresh must not queue them again: the queue stays empty and net_msg_1012 is shown.
		for (Object p : rows(shelf)) {
			new PaperShelfManager(app).deletePaper((LocalPaperInfo) p);
		}
		refreshFromMenu(shelf);
		waitFor(() -> app.getString(R.string.net_msg_1012).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shelf.mIBinderService.getDownloadQueue().isEmpty());
	}

	// a try-read on the paper detail (stand tab) makes the service query and deliver the issue
	@Test
	public void tryReadDeliversTheIssue() throws Exception {
		// The detail activity opens for pid 13 with "from" set to 0.
		SubPaperInfoActivity info = Robolectric.buildActivity(SubPaperInfoActivity.class, new Intent()
				.putExtra("url", "http://ossif.paper.example/ossnaif/naif/p.do?pid=13").putExtra("pid", "13").putExtra("from", 0))
				.setup().get();
		waitFor(() -> info.findViewById(R.id.btnTryRead).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.btnTryRead).performClick();
		// Waits for an alarm whose intent carries productType "0", which is the paper query; the
		// magazine query in expiredPapersAndRecordsGoAtStart uses "1".
		waitFor(() -> alarms().peekNextScheduledAlarm() != null
				&& "0".equals(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("productType")));
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		PaperShelfManager shelf = new PaperShelfManager(app);
		// Polls the shelf database until issue 13_20130319 is on it.
		waitFor(() -> shelf.queryLocalPaper(paper("13_20130319", "", 0, false)));
	}

	// from the start: subscribe on the stand tab (and a magazine issue taken) → the
	// service delivers both → a tap on the shelf opens each in its reader, on the server-built file
	@Test
	public void subscribeOnStandTabEndsInTheReaders() throws Exception {
		// An entitlement for product 20 to issue 20_201303 lets the magazine issue be delivered
		// along with the subscribed paper.
		server.store.add("entitlements", UID, "20", "20_201303");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getLocalActivityManager().getActivity("ViewSubscribeHomeActivity") != null);
		ViewSubscribeHomeActivity stand = (ViewSubscribeHomeActivity) main.getLocalActivityManager().getActivity("ViewSubscribeHomeActivity");
		waitFor(() -> stand.getLocalActivityManager().getCurrentActivity() instanceof ViewOnlinePaperActivity);
		ListView rec = (ListView) stand.getLocalActivityManager().getCurrentActivity().findViewById(R.id.online_paper_list_view);
		waitFor(() -> rec.getAdapter() != null && rec.getAdapter().getCount() > 0);
		// Robolectric does not launch started activities, so the detail activity is built from the
		// intent that Host.started returns for the click.
		rec.performItemClick(null, 0, 0);
		SubPaperInfoActivity info = Robolectric.buildActivity(SubPaperInfoActivity.class, started(SubPaperInfoActivity.class)).setup().get();
		waitFor(() -> info.findViewById(R.id.btnSubscribe).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.btnSubscribe).performClick();
		waitFor(() -> alarms().peekNextScheduledAlarm() != null
				&& "0".equals(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("productType")));
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		main.findViewById(R.id.main_bar_button_paper).performClick();
		ViewLocalPaperActivity shelf = (ViewLocalPaperActivity) main.getLocalActivityManager().getActivity("ViewLocalPaperActivity");
		// The first query delivers one row before the shelf opens; the menu refresh that follows
		// brings the second.
		waitFor(() -> shelf.mIBinderService != null && rows(shelf).size() == 1);
		refreshFromMenu(shelf);
		waitFor(() -> rows(shelf).size() == 2 && rows(shelf).stream().allMatch(r -> r instanceof LocalPaperInfo));
		ListView list = (ListView) shelf.findViewById(R.id.paper_list_view);
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, i);
			// Issue 10_20130319 opens in XebPaperReaderActivity, and the other row opens in
			// XebMagazineReaderActivity, whose pager must show the 4 pages of the file the server
			// built.
			if ("10_20130319".equals(((LocalPaperInfo) rows(shelf).get(i)).getMsgId())) {
				XebPaperReaderActivity reader = Robolectric.buildActivity(XebPaperReaderActivity.class,
						started(XebPaperReaderActivity.class)).setup().get();
				waitFor(() -> reader.mCoverBitmap != null && reader.findViewById(R.id.paper_image_content_cover_vew) != null);
			} else {
				XebMagazineReaderActivity mag = Robolectric.buildActivity(XebMagazineReaderActivity.class,
						started(XebMagazineReaderActivity.class)).setup().get();
				android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) mag.findViewById(R.id.mag_reader_pager);
				waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
			}
		}
	}

	// the timer's alarm, AlarmReceiver and BootReceiver
	@Test
	public void timerAlarmAndReceiversRestartTheQuery() {
		// Clears earlier records so that getNextStartedService returns only services started in
		// this test.
		shadowOf(app).clearStartedServices();
		// With a delay of 60000 ms the trigger must be later than now + 50000, which leaves 10
		// seconds of slack for slow runs.
		new QueryTimer(app, null).schedule(60000, true, "1", false);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

		serviceRunning(false);
		// With no DownloadService running, the alarm starts the service with the startService
		// action.
		new AlarmReceiver().onReceive(app, fired);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.obvirio.epaper.docool.cssn.service.action.startService", started.getAction());

		serviceRunning(true);
		// With the service running, the alarm is broadcast instead; the productType "1" given to
		// schedule is carried in the broadcast, along with notifyCallback set to true.
		new AlarmReceiver().onReceive(app, fired);
		Intent start = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.obvirio.epaper.docool.cssn.service.receiver.action.start", start.getAction());
		assertEquals("1", start.getStringExtra("productType"));
		assertTrue(start.getBooleanExtra("notifyCallback", false));

		// On boot, BootReceiver starts the service with the initOnBoot action.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("com.obvirio.epaper.docool.cssn.service.action.initOnBoot", shadowOf(app).getNextStartedService().getAction());
	}

	// with the free-net switch on, an automatic query outside the carrier's free hours only announces the
	// new paper; a manual refresh downloads it, and so does an automatic query in the free hours (an issue added since)
	@Test
	public void freeNetSwitchKeepsAutomaticDownloadsToTheFreeHours() throws Exception {
		// The data folder is a copy in a temporary folder, so free_hours.txt and issues.tsv can be
		// rewritten without touching stubs/server/data.
		File data = Host.dataCopy(tmp.newFolder("data"));
		File freeHours = new File(data, "free_hours.txt");
		int hour = LocalTime.now().getHour();
		// Writes the window from hour + 2 to hour + 3, modulo 24, so the current hour is outside
		// it; at 22 h, for example, it is "0-1".
		Files.write(freeHours.toPath(), ((hour + 2) % 24 + "-" + (hour + 3) % 24).getBytes());
		server.stop();
		// Restarts the server on the copied data so that it reads the rewritten files.
		server = StubServer.startAndPoint(data, tmp.newFolder());
		server.store.add("subscriptions", UID, "10", String.valueOf(System.currentTimeMillis()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_switch_free_net_key), true).commit();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		PaperShelfManager shelf = new PaperShelfManager(app);
		Intent query = new Intent("com.obvirio.epaper.docool.cssn.service.receiver.action.start").putExtra("productType", "0");
		// a query ends by setting the next one's alarm, at the server's interval
		Callable<Boolean> queried = () -> alarms().peekNextScheduledAlarm() != null
				&& alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 60000;

		app.sendBroadcast(query);
		waitFor(queried);
		// Outside the free hours, the automatic query only announces the issue: one notification
		// names it, nothing is queued and the shelf does not hold it.
		List<Notification> notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(app.getString(R.string.shelf_notify_new_paper_text, 1, "示例日报 2013-03-19"), shadowOf(notices.get(0)).getContentText());
		assertTrue(service.getDownloadQueue().isEmpty());
		assertFalse(shelf.queryLocalPaper(paper("10_20130319", "", 0, false)));

		// A manual refresh schedules a query alarm that downloads the issue regardless of the
		// window; the wait also requires the next query's alarm to be set again.
		service.refreshQueryTask(false, "0");
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		waitFor(() -> shelf.queryLocalPaper(paper("10_20130319", "", 0, false)) && queried.call());

		// Writes the window from hour - 1 to hour + 2, modulo 24, which contains the current hour
		// even across midnight; at 0 h it is "23-2".
		Files.write(freeHours.toPath(), ((hour + 23) % 24 + "-" + (hour + 2) % 24).getBytes());
		// Appends a tab-separated issue line for 10_20130320, giving the automatic query an issue
		// that is not yet on the shelf.
		Files.write(new File(data, "issues.tsv").toPath(), "10_20130320\t10\t2013-03-20 06:00:00\t示例日报 2013-03-20\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		app.sendBroadcast(query);
		waitFor(() -> shelf.queryLocalPaper(paper("10_20130320", "", 0, false)));
	}

	// papers and tasks together, sort by title, search, long-press lock, resume a task, badge
	@Test
	public void shelfListsSortsSearchesLocksAndResumes() throws Exception {
		long now = System.currentTimeMillis();
		LocalPaperInfo beta = paper("13_20130319", "Beta", now - DAY, false);
		beta.setSubTitles(new String[] { "B1", "B2" });
		// Alpha is read and two days old; Beta is unread, one day old and has two subtitles.
		shelve(paper("10_20130318", "Alpha", now - 2 * DAY, true), beta);
		MainActivity[] main = new MainActivity[1];
		ViewLocalPaperActivity shelf = openShelf(main);
		DownloadXebPaperTask gamma = task("11_20130319", "Gamma", DownloadXebPaperTask.STATUS_STOP);
		// The task is added straight to the service queue, and message 1 to the shelf's handler
		// rebuilds the list from the shelf and the queue.
		shelf.mIBinderService.getDownloadQueue().add(gamma);
		shelf.mHandler.sendEmptyMessage(1);
		waitFor(() -> rows(shelf).size() == 3);
		// Gamma's creation time is now, which makes it newer than both papers, so it comes first.
		assertEquals(gamma, rows(shelf).get(0)); // newest received first
		assertEquals("1", ((TextView) main[0].findViewById(R.id.update_dot_for_paper)).getText().toString());
		ListView list = (ListView) shelf.findViewById(R.id.paper_list_view);
		// Row 1 is Beta; its file size of 2048 bytes is shown as "2K".
		View betaRow = list.getAdapter().getView(1, null, list);
		assertEquals("Beta", ((TextView) betaRow.findViewById(R.id.task_list_item_paper_title)).getText().toString());
		assertEquals("2K", ((TextView) betaRow.findViewById(R.id.task_list_item_filesize)).getText().toString());
		// a recycled row shows its own item only: Alpha has no subtitles, Gamma once finished no status overlay
		View row = list.getAdapter().getView(2, betaRow, list);
		// Alpha, rendered into Beta's recycled view, must clear the subtitle that Beta set.
		assertEquals("", ((TextView) row.findViewById(R.id.task_list_item_paper_subtitle1)).getText().toString());
		row = list.getAdapter().getView(0, row, list);
		gamma.setStatus(DownloadXebPaperTask.STATUS_COMPLETED);
		assertNull(((ImageView) list.getAdapter().getView(0, row, list).findViewById(R.id.task_list_item_status_icon)).getDrawable());
		// Gamma is set back to stopped so that its row offers the resume button later.
		gamma.setStatus(DownloadXebPaperTask.STATUS_STOP);

		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.option_menu_sort));
		// Dialog item 2 sorts by title, which puts Alpha first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Alpha", ((LocalPaperInfo) rows(shelf).get(0)).getPaperTitle());

		((EditText) shelf.findViewById(R.id.et_search)).setText("Bet");
		// The search text filters the adapter's visible count down to the one matching title.
		assertEquals(1, list.getAdapter().getCount());
		((EditText) shelf.findViewById(R.id.et_search)).setText("");

		// After the sort, row 0 is Alpha. The first item of the long-press menu is the lock entry,
		// and choosing it must persist the lock in the shelf database.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_lock), menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		assertTrue(((LocalPaperInfo) new PaperShelfManager(app).loadPaperList().stream()
				.filter(p -> ((LocalPaperInfo) p).getPaperTitle().equals("Alpha")).findFirst().get()).isLock());

		// Gamma's position is found again because the sort moved it.
		int g = rows(shelf).indexOf(gamma);
		Button resume = (Button) list.getAdapter().getView(g, null, list).findViewById(R.id.task_list_item_operation_btn);
		assertEquals(app.getString(R.string.download_btn_resume), resume.getText().toString());
		// Resuming downloads Gamma's file, and its paper takes the task's place, so the list stays
		// at three rows without the task while the badge goes from 1 to 2.
		resume.performClick();
		waitFor(() -> rows(shelf).size() == 3 && !rows(shelf).contains(gamma));
		assertEquals("2", ((TextView) main[0].findViewById(R.id.update_dot_for_paper)).getText().toString());

		// another tab pauses the shelf: the service's list updates reach it only while it shows
		DownloadXebPaperTask delta = task("12_20130319", "Delta", DownloadXebPaperTask.STATUS_STOP);
		DownloadService service = (DownloadService) shelf.mIBinderService;
		// Switching to the stand tab pauses the shelf, so the unlockTask update does not reach it
		// and Delta stays out of the list.
		main[0].findViewById(R.id.main_bar_button_stand).performClick();
		service.getDownloadQueue().add(delta);
		service.unlockTask(delta);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rows(shelf).contains(delta));
		main[0].findViewById(R.id.main_bar_button_paper).performClick();
		waitFor(() -> shelf.mRemoteService != null);
		service = (DownloadService) shelf.mIBinderService; // Robolectric binds a new instance
		service.getDownloadQueue().add(delta);
		service.unlockTask(delta);
		// Back on the paper tab, the shelf hears the service again and Delta appears.
		waitFor(() -> rows(shelf).contains(delta));
	}

	// a task that left the queue while another tab showed leaves the list, and the list is told
	@Test
	public void taskGoneWhileAwayLeavesTheList() throws Exception {
		MainActivity[] main = new MainActivity[1];
		ViewLocalPaperActivity shelf = openShelf(main);
		DownloadXebPaperTask gamma = task("11_20130319", "Gamma", DownloadXebPaperTask.STATUS_STOP);
		shelf.mIBinderService.getDownloadQueue().add(gamma);
		shelf.mHandler.sendEmptyMessage(1);
		waitFor(() -> rows(shelf).size() == 1);
		// The more tab hides the shelf while Gamma leaves the queue; on return the shelf must drop
		// the row and the ListView must report 0 items.
		main[0].findViewById(R.id.main_bar_button_more).performClick();
		shelf.mIBinderService.getDownloadQueue().remove(gamma);
		main[0].findViewById(R.id.main_bar_button_paper).performClick();
		waitFor(() -> rows(shelf).isEmpty());
		assertEquals(0, ((ListView) shelf.findViewById(R.id.paper_list_view)).getCount());
	}

	// batch delete returns RESULT_OK; the deleted papers are recorded and gone, locked ones stay
	@Test
	public void batchDeleteRemovesChosenPapers() throws Exception {
		long now = System.currentTimeMillis();
		LocalPaperInfo locked = paper("12_20130318", "Locked", now, true);
		locked.setLock(true);
		shelve(paper("10_20130318", "Alpha", now, true), locked);
		SubLocalPaperOperationActivity batch = Robolectric.buildActivity(SubLocalPaperOperationActivity.class,
				new Intent().putExtra("operator", 0)).setup().get();
		batch.findViewById(R.id.btn_select_all).performClick();
		batch.findViewById(R.id.btn_select_all).performClick(); // a second "all" chooses none
		assertEquals(0, ((ListView) batch.findViewById(R.id.lst_task_manager_list)).getCheckedItemCount());
		batch.findViewById(R.id.btn_select_all).performClick();
		// Both papers are chosen, but the commit leaves the locked one on the shelf.
		batch.findViewById(R.id.btn_commit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
		assertTrue(batch.isFinishing());
		List papers = new PaperShelfManager(app).loadPaperList();
		assertEquals(1, papers.size());
		assertEquals("Locked", ((LocalPaperInfo) papers.get(0)).getPaperTitle());
		// The unlocked paper's file is deleted along with its row.
		assertFalse(new File(paper("10_20130318", "", 0, true).getFilePath()).exists());
		DeletedPaperPersistence deleted = new DeletedPaperPersistence(app);
		deleted.open();
		// Only the unlocked paper is recorded as deleted.
		assertEquals(1, deleted.query(null).size());
	}

	// batch lock locks the chosen papers and returns RESULT_OK
	@Test
	public void batchLockLocksChosenPapers() throws Exception {
		shelve(paper("10_20130318", "Alpha", System.currentTimeMillis(), true));
		SubLocalPaperOperationActivity batch = Robolectric.buildActivity(SubLocalPaperOperationActivity.class,
				new Intent().putExtra("operator", 1)).setup().get();
		batch.findViewById(R.id.btn_select_all).performClick();
		batch.findViewById(R.id.btn_commit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
		assertTrue(((LocalPaperInfo) new PaperShelfManager(app).loadPaperList().get(0)).isLock());
	}

	// papers deleted or already on the shelf are not queued again
	@Test
	public void deletedAndShelvedPapersAreNotDownloadedAgain() throws Exception {
		long now = System.currentTimeMillis();
		server.store.add("subscriptions", UID, "10", String.valueOf(now));
		server.store.add("subscriptions", UID, "11", String.valueOf(now));
		// Issue 11 is already on the shelf and issue 10 is recorded as deleted, so neither of the
		// two subscriptions leaves anything to download.
		shelve(paper("11_20130319", "Evening", now, false));
		new PaperShelfManager(app).addPaperToDeletedPaper(paper("10_20130319", "Daily", now, false));
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		List<Integer> toasts = new ArrayList<Integer>();
		// Replaces the service's handler so the test can collect the msg.arg1 codes the service
		// reports; the wait ends on 1012, the code for no new paper.
		service.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				toasts.add(msg.arg1);
			}
		});
		app.sendBroadcast(new Intent("com.obvirio.epaper.docool.cssn.service.receiver.action.start")
				.putExtra("notifyCallback", true).putExtra("productType", "0"));
		waitFor(() -> toasts.contains(1012));
		assertTrue(service.getDownloadQueue().isEmpty());
	}

	// at start, expired unlocked papers and expired deleted-paper records go; rows without a file go
	@Test
	public void expiredPapersAndRecordsGoAtStart() throws Exception {
		// Papers are kept for 7 days instead of forever.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.app_save_forever), false)
				.putInt(app.getString(R.string.app_save_days), 7).commit();
		long now = System.currentTimeMillis();
		LocalPaperInfo oldLocked = paper("12_20130318", "OldLocked", now - 9 * DAY, true);
		oldLocked.setLock(true);
		// Old is 9 days old and unlocked, so it goes; OldLocked stays because of its lock, and New
		// stays, which leaves 2.
		shelve(paper("10_20130318", "Old", now - 9 * DAY, true), oldLocked, paper("10_20130319", "New", now, false));
		PaperShelfManager shelf = new PaperShelfManager(app);
		// The deleted-paper record for 20_201302 is 9 days old and expires at start; the one for
		// 20_201303 is current and stays.
		shelf.addPaperToDeletedPaper(paper("20_201302", "", now - 9 * DAY, false));
		shelf.addPaperToDeletedPaper(paper("20_201303", "", now, false));

		// SplashLoadingActivity does the start-up cleaning, and the wait ends when 2 papers
		// remain.
		Robolectric.buildActivity(SplashLoadingActivity.class).setup();
		waitFor(() -> shelf.loadPaperList().size() == 2);
		// Both magazine issues are entitled, but only 20_201302 comes back, because its deleted
		// record expired; that makes 3 papers, while 20_201303 is still blocked by its record.
		server.store.add("entitlements", UID, "20", "20_201302");
		server.store.add("entitlements", UID, "20", "20_201303");
		Robolectric.buildService(DownloadService.class).create();
		app.sendBroadcast(new Intent("com.obvirio.epaper.docool.cssn.service.receiver.action.start").putExtra("productType", "1"));
		waitFor(() -> shelf.loadPaperList().size() == 3);
		assertFalse(shelf.queryLocalPaper(paper("20_201303", "", 0, false)));

		// Removing New's file makes cleanShelf drop its row, which brings the shelf back to 2.
		new File(paper("10_20130319", "", 0, false).getFilePath()).delete();
		shelf.cleanShelf();
		assertEquals(2, shelf.loadPaperList().size());
	}

	// storage unmounted and mounted: the list goes and comes back
	@Test
	public void storageEjectAndMountSwapTheList() throws Exception {
		ViewLocalPaperActivity shelf = openShelf(null);
		ListView list = (ListView) shelf.findViewById(R.id.paper_list_view);
		// Unmounting detaches the list's adapter, and mounting attaches one again.
		new UsbBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		assertNull(list.getAdapter());
		new UsbBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		assertNotNull(list.getAdapter());
	}

	// rule: the paper tab started on its own, without the tab host, shows its list
	@Test
	public void shelfStartsWithoutTheTabHost() {
		// Built directly, without MainActivity or a bound service, the shelf must still have an
		// adapter on its list.
		ViewLocalPaperActivity shelf = Robolectric.buildActivity(ViewLocalPaperActivity.class).setup().get();
		assertNotNull(((ListView) shelf.findViewById(R.id.paper_list_view)).getAdapter());
	}

	// rule: a partial .xebt is resumed with Range, not fetched again
	@Test
	public void partialDownloadResumesWithRange() throws Exception {
		byte[] whole = get(FILES + "11_20130319.xeb");
		DownloadXebPaperTask t = task("11_20130319", "Evening", DownloadXebPaperTask.STATUS_WAITING);
		// Writes 100 zero bytes to the .xebt file first. The delivered file must keep those bytes
		// and match the served file from offset 100 on, which only holds if the download asked for
		// the rest of the file instead of all of it.
		FileOutputStream part = new FileOutputStream(t.getFilePath());
		part.write(new byte[100]);
		part.close();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.addTaskList(Collections.singletonList(t));
		PaperShelfManager shelf = new PaperShelfManager(app);
		waitFor(() -> shelf.loadPaperList().size() == 1);
		byte[] got = Files.readAllBytes(new File(((LocalPaperInfo) shelf.loadPaperList().get(0)).getFilePath()).toPath());
		assertEquals(whole.length, got.length);
		assertArrayEquals(new byte[100], Arrays.copyOf(got, 100));
		assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length), Arrays.copyOfRange(got, 100, got.length));
	}

	// error path: a missing file leaves the task in error and reports the failure
	@Test
	public void failedDownloadIsAnErrorAndReported() throws Exception {
		// The server has no file for 99_missing, so the task ends in error, a stats row with "1"
		// in column 5 is recorded, and no paper reaches the shelf.
		DownloadXebPaperTask t = task("99_missing", "Missing", DownloadXebPaperTask.STATUS_WAITING);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.addTaskList(Collections.singletonList(t));
		waitFor(() -> t.isError() && server.store.find("stats", 4, "99_missing") != null);
		assertEquals("1", server.store.find("stats", 4, "99_missing")[5]);
		assertTrue(new PaperShelfManager(app).loadPaperList().isEmpty());
	}

	// error path: the file downloader counts an HTTP error as a failure, and a cancel during
	// the download (here when it asks for the cache folder, just before the copy) stops the copy
	@Test
	public void fileDownloaderHttpErrorIsAFailure() throws Exception {
		DownLoadFileAsyncTask download = new DownLoadFileAsyncTask(app);
		download.setShowProgressDialog(false);
		// The requested file is absent, and the AsyncTaskResult must report failure within 15
		// seconds.
		download.execute(FILES + "none.apk");
		assertFalse(((AsyncTaskResult) download.get(15, TimeUnit.SECONDS)).isSuccess());

		DownLoadFileAsyncTask[] cancelled = new DownLoadFileAsyncTask[1];
		// The task cancels itself the moment it asks for the cache folder. File.length() returns 0
		// both for an empty file and for one never created, so the check holds as long as no bytes
		// were copied.
		cancelled[0] = new DownLoadFileAsyncTask(new ContextWrapper(app) {
			public File getCacheDir() {
				cancelled[0].cancel(false);
				return super.getCacheDir();
			}
		});
		cancelled[0].setShowProgressDialog(false);
		cancelled[0].setSaveFileName("cancelled.xeb");
		cancelled[0].execute(FILES + "10_20130319.xeb");
		// A cancelled AsyncTask still reaches FINISHED, so this waits for the task to end before
		// the file is checked.
		waitFor(() -> cancelled[0].getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, new File(app.getCacheDir(), "cancelled.xeb").length());
	}
}
