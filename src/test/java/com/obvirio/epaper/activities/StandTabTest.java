/*
 * Runs the stand screens under Robolectric against a StubServer, a new one per test. Each test
 * checks what the screens show and what they write into the server's store tables: subscriptions,
 * entitlements and orders. openStand builds MainActivity and waits until the stand has three tabs
 * and a current child screen; detail clicks a recommended row and builds the detail activity from
 * the Intent that click produced. With the looper paused and work running on AsyncTask threads,
 * every check goes through waitFor, which idles the main looper, fires due alarms and polls. The
 * last two tests call PageTypeXmlParser directly.
 */
package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.started;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlButton;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stand tab, its lists, categories, paper and magazine detail, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StandTabTest {
	/**
	 * The uid written to default preferences; rows matches store rows whose first or second column
	 * holds it.
	 */
	static final String UID = "U7";

	/**
	 * Supplies the server's second folder and the data copies; each server restart takes a fresh
	 * folder from it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Reassigned when a test restarts the server on other data; tearDown stops whichever one is
	 * current, so tests that stop it start another before they end.
	 */
	StubServer server;
	/**
	 * Copy-on-write because the route handler appends from server threads while waitFor reads it
	 * on the test thread.
	 */
	List<String> queries = new CopyOnWriteArrayList<String>();
	Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.getRoot());
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the uid is in place before Host.init and the first
		// activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", UID).commit();
		Host.init();
		// the download query that subscribing starts: an alarm, then AlarmReceiver → the running service's receiver
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// The shadow ActivityManager then reports DownloadService among its running services.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		// records the download queries (pt) instead of the delivery answer
		server.route("/req/mncp/npdis/dl_inq.do", req -> {
			// String.valueOf records a missing pt as the text "null" instead of a null entry.
			queries.add(String.valueOf(req.param("pt")));
			// Every download query gets the same fixed reply; tests only look at the recorded pt
			// values.
			return StubServer.Response.xml("<response result=\"0\"><time value=\"1800\"/></response>");
		});
	}

	@After
	public void tearDown() throws Exception {
		// let the screens' background tasks end here, not in the next test
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits for no running and no queued task; waitFor's looper idling lets tasks that post
		// back to the main thread finish.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		server.stop();
	}

	// tabs from na.do, first tab's list opens, a tap switches the list
	@Test
	public void standTabShowsServerTabsAndATapSwitchesTheList() throws Exception {
		ViewSubscribeHomeActivity stand = openStand();
		View[] tabs = tabs(stand);
		assertEquals("推荐", ((TextView) tabs[0]).getText().toString());
		assertEquals("更多", ((TextView) tabs[1]).getText().toString());
		assertEquals("已订阅", ((TextView) tabs[2]).getText().toString());
		assertTrue(child(stand) instanceof ViewOnlinePaperActivity);
		tabs[1].performClick();
		// The switch completes only after the looper runs, hence a wait rather than an assert.
		waitFor(() -> child(stand) instanceof SubMorePaperActivity);
	}

	// recommended rows with covers; the subscribed list holds this uid's subscriptions
	@Test
	public void listsShowRecommendedAndThisUidsSubscriptions() throws Exception {
		server.store.add("subscriptions", UID, "11", "0");
		// A subscription of another uid, so the single row expected in the subscribed list shows
		// it is filtered to UID.
		server.store.add("subscriptions", "U8", "13", "0");
		ViewSubscribeHomeActivity stand = openStand();
		// listOf waits for exactly four rows and returns null for any other screen type, which
		// would make the next line throw.
		ListView rec = listOf(child(stand), 4);
		assertEquals("示例日报", rowText(rec, 0, R.id.paper_list_item_text));
		// Covers load in the background; a freshly made row view gets a background once its cover
		// has arrived.
		waitFor(() -> rec.getAdapter().getView(0, null, rec).findViewById(R.id.paper_list_item_img).getBackground() != null);
		tabs(stand)[2].performClick();
		// One row: paper 11 of UID, not paper 13 of U8.
		ListView mine = listOf(child(stand), 1);
		assertEquals("城市晚报", rowText(mine, 0, R.id.paper_list_item_text));
		mine.performItemClick(null, 0, 0);
		Intent detail = started(SubPaperInfoActivity.class);
		// The subscribed list passes from = 2 and a url ending in the paper's pid.
		assertEquals(2, detail.getIntExtra("from", -1));
		assertTrue(detail.getStringExtra("url").endsWith("p.do?pid=11"));
	}

	// categories with counts; expanding loads the papers; a tap opens the detail
	@Test
	public void categoriesExpandToTheirPapersAndOpenADetail() throws Exception {
		ViewSubscribeHomeActivity stand = openStand();
		tabs(stand)[1].performClick();
		waitFor(() -> child(stand) instanceof SubMorePaperActivity);
		ExpandableListView list = ((SubMorePaperActivity) child(stand)).getExpandableListView();
		// Categories arrive asynchronously; three groups must be present before views are taken.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("财经(2)", text(adapter.getGroupView(1, false, null, list), R.id.category_list_group_title));
		// With every group collapsed, flat position 1 is group 1.
		list.performItemClick(adapter.getGroupView(1, false, null, list), 1, 1);
		// Children load on expansion; two matches the count shown in the group title.
		waitFor(() -> adapter.getChildrenCount(1) == 2);
		assertEquals("财经周刊", text(adapter.getChildView(1, 0, false, null, list), R.id.category_list_child_title));
		// Group 1 now expanded, flat position 2 is its first child (group 0 at 0, group 1 at 1,
		// child 0 at 2).
		list.performItemClick(adapter.getChildView(1, 0, false, null, list), 2, 0);
		assertTrue(started(SubPaperInfoActivity.class).getStringExtra("url").endsWith("p.do?pid=12"));
	}

	// paper detail; free subscribe is recorded, unsubscribe removes it, try-read entitles the newest issue
	@Test
	public void paperDetailSubscribesUnsubscribesAndTriesFreePaper() throws Exception {
		// Recommended row 0 is paper 10, as the later store checks show.
		SubPaperInfoActivity info = detail(0, SubPaperInfoActivity.class);
		waitFor(() -> "示例日报".equals(text(info, R.id.tv_paper_info_paper)));
		assertTrue(text(info, R.id.tv_paper_info_text).startsWith("每天清晨"));
		assertEquals("更新时间：每日", text(info, R.id.tv_paper_info_time));
		assertEquals("价格 ： 免费", text(info, R.id.tv_paper_info_price));
		waitFor(() -> ((GridView) info.findViewById(R.id.gv_paper_info_recommend)).getAdapter().getCount() == 1);
		// Cleared so that only a query caused by this click can satisfy the wait.
		queries.clear();
		info.findViewById(R.id.btnSubscribe).performClick();
		// Both effects are needed: the subscription row, and the download query with pt 0
		// delivered through the alarm that waitFor fires.
		waitFor(() -> rows("subscriptions", UID, "10") && queries.contains("0"));

		// A new instance reads the state again, so the unsubscribe button appears only if the
		// subscription is known.
		SubPaperInfoActivity again = detail(0, SubPaperInfoActivity.class);
		waitFor(() -> again.findViewById(R.id.btnUnsubscribe).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.btnUnsubscribe).performClick();
		confirm();
		// The row disappears only after the dialog's positive button is pressed in confirm.
		waitFor(() -> !rows("subscriptions", UID, "10"));

		SubPaperInfoActivity third = detail(0, SubPaperInfoActivity.class);
		waitFor(() -> third.findViewById(R.id.btnTryRead).getVisibility() == View.VISIBLE);
		queries.clear();
		third.findViewById(R.id.btnTryRead).performClick();
		// The entitlement key joins the paper id and the issue date.
		waitFor(() -> rows("entitlements", UID, "10_20130319") && queries.contains("0"));
		// a recycled cell of the recommended papers shows no cover for a paper (added to the data) whose cover is not found
		File data = Host.dataCopy(tmp.newFolder());
		Files.write(new File(data, "publications.tsv").toPath(), "14\t0\t1\t社区周报\t社区新闻。\t每周\tnone.png\t0\t\t\t\t0\t0\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// Restarted on the altered copy so the server serves paper 14, with a new working folder.
		server.stop();
		server = StubServer.startAndPoint(data, tmp.newFolder());
		// Paper 11's detail, opened directly, now recommends two papers.
		GridView grid = (GridView) Robolectric.buildActivity(SubPaperInfoActivity.class, new Intent().putExtra("pid", "11").putExtra("from", 0)
				.putExtra("url", "http://ossif.paper.example/ossnaif/naif/p.do?pid=11")).setup().get().findViewById(R.id.gv_paper_info_recommend);
		// Waits until cell 0 has a cover, so the cell reused below carries a drawable that must be
		// cleared.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2
				&& ((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic)).getDrawable() != null);
		// Cell 0 is passed as convertView; paper 14's missing cover must leave no image, not cell
		// 0's.
		View cell = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertNull(((ImageView) cell.findViewById(R.id.pic)).getDrawable());
	}

	// the renew button of a paid subscription subscribes again (an order is made)
	@Test
	public void renewButtonOfAPaidSubscriptionOrdersAgain() throws Exception {
		// Paper 12 is made subscribed before opening row 2, so the renew button shows.
		server.store.add("subscriptions", UID, "12", "0");
		SubPaperInfoActivity info = detail(2, SubPaperInfoActivity.class);
		waitFor(() -> info.findViewById(R.id.btnRenew).getVisibility() == View.VISIBLE);
		assertEquals("价格：2.0元", text(info, R.id.tv_paper_info_price));
		info.findViewById(R.id.btnRenew).performClick();
		// The first column may be anything; UID and paper 12 follow it.
		waitFor(() -> rows("orders", "", UID, "12"));
	}

	// magazine detail with its issues and prices; try-read and a free issue's take
	@Test
	public void magazineDetailShowsIssuesTriesAndTakesAFreeIssue() throws Exception {
		// Row 3 opens a magazine detail instead of a paper detail.
		SubMagazineInfoActivity mag = detail(3, SubMagazineInfoActivity.class);
		waitFor(() -> "生活杂志".equals(text(mag, R.id.magName)) && text(mag, R.id.magIntro).startsWith("家居"));
		GridView grid = (GridView) mag.findViewById(R.id.magContentGrid);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		View issue = grid.getAdapter().getView(0, null, grid);
		assertEquals("价格：限时免费", text(issue, R.id.price));
		issue.findViewById(R.id.btnBuy).performClick();
		// Taking a free issue records an entitlement under the issue id.
		waitFor(() -> rows("entitlements", UID, "20_201302"));
		// The label is checked before the click, while the button still offers try-read.
		assertEquals("试读", ((TextView) mag.findViewById(R.id.btnTryRead)).getText().toString());
		mag.findViewById(R.id.btnTryRead).performClick();
		waitFor(() -> rows("entitlements", UID, "20_201303"));
		// a second fee type's issue list shows beside the first
		mag.renderContentList(parse("<page><block blockType=\"23\"><item id=\"20_201304\" name=\"4月号\" "
				+ "img=\"http://ossif.paper.example/img.do?f=p20.png\"/></block></page>"), "mag_content_list_20_fee_type=2.xml");
		// Three, not one: the second list is appended to the two issues already shown.
		assertEquals(3, grid.getAdapter().getCount());
		// another magazine (added to the data) opened since; with the server down each shows its own issues from its cache file
		File data = Host.dataCopy(tmp.newFolder());
		Files.write(new File(data, "publications.tsv").toPath(), "22\t1\t3\t园艺杂志\t阳台与花园。\t每月\tp20.png\t0\t\t\t\t0\t0\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Files.write(new File(data, "issues.tsv").toPath(), "22_201303\t22\t2013-03-01 00:00:00\t园艺杂志 2013年3月号\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		server.stop();
		server = StubServer.startAndPoint(data, tmp.newFolder());
		// Opening magazine 22 while the server is up fetches its single issue.
		GridView other = (GridView) Robolectric.buildActivity(SubMagazineInfoActivity.class, new Intent()
				.putExtra("url", "http://ossif.paper.example/ossnaif/naif/p.do?pid=22")).setup().get().findViewById(R.id.magContentGrid);
		waitFor(() -> other.getAdapter() != null && other.getAdapter().getCount() == 1);
		server.stop();
		// With the server stopped, magazine 20 shows two issues from its own cache, not the one of
		// magazine 22.
		GridView cached = (GridView) detail(3, SubMagazineInfoActivity.class).findViewById(R.id.magContentGrid);
		waitFor(() -> cached.getAdapter() != null && cached.getAdapter().getCount() == 2);
		// Restarted so tearDown has a running server to stop.
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder());
	}

	// the cached tabs show first; with the server down the error toast shows
	@Test
	public void cachedTabsShowWhenTheServerIsDownWithAnErrorToast() throws Exception {
		// The first open, while the server is up, fills the tab cache.
		openStand();
		server.stop();
		// Reset so only a toast from the second open can satisfy the wait.
		ShadowToast.reset();
		ViewSubscribeHomeActivity stand = openStand();
		// The tabs come from the cache, since the server is down.
		assertEquals("推荐", ((TextView) tabs(stand)[0]).getText().toString());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder());
	}

	// parser rules: tags in any case, unknown elements skipped with their subtree, text content, defaults
	@Test
	public void pageParserReadsTheTreeAndSkipsUnknownElements() {
		// Root and Block in other letter cases still parse; foo with its nested block and bar
		// inside item are skipped.
		XmlPage page = parse("<PAGE lastModify=\"5\"><foo><block blockType=\"9\"/></foo><Block blockType=\"3\" num=\"1\">"
				+ "<item id=\"1\" mediaType=\"1\" subscribe=\"true\"><image src=\"s\"/><text name=\"n\" size=\"4\">a &amp; b</text>"
				+ "<bar>x</bar></item></Block><button buttonType=\"1002\" href=\"h\"/></PAGE>");
		assertTrue(page.isResponse());
		assertEquals("5", page.getLastModify());
		// Only the Block and the button; the block inside foo is dropped with its parent.
		assertEquals(2, page.getElements().size());
		XmlBlock block = (XmlBlock) page.getElements().get(0);
		assertEquals(3, block.getBlockType());
		// Zero even though num is 1: the num attribute does not set totalnum.
		assertEquals(0, block.getTotalnum());
		XmlItem item = (XmlItem) block.getElements().get(0);
		assertEquals(1, item.getMediaType());
		assertTrue(item.isSubscribe());
		// image and text; bar is skipped.
		assertEquals(2, item.getElements().size());
		XmlText text = (XmlText) item.getElements().get(1);
		// The entity in the text content is decoded.
		assertEquals("a & b", text.getText());
		assertEquals(4, text.getSize());
		assertEquals(1002, ((XmlButton) page.getElements().get(1)).getButtonType());
		// A document whose root is response, not page, reports false.
		assertFalse(parse("<response result=\"0\"/>").isResponse());
	}

	// parser rules: every failure is an unchecked ParserException
	@Test
	public void pageParserWrapsEveryFailureInParserException() {
		// A null stream, truncated XML and a non-numeric blockType must all fail.
		for (String xml : new String[] { null, "<page><block", "<page><block blockType=\"x\"/></page>" }) {
			try {
				parse(xml);
				fail("parsed " + xml);
			} catch (ParserException expected) {
				// ParserException is unchecked, so parse needs no throws clause.
				assertTrue(expected instanceof RuntimeException);
			}
		}
	}

	// ---- helpers

	static XmlPage parse(String xml) {
		// A null xml becomes a null stream rather than a NullPointerException here.
		return (XmlPage) new PageTypeXmlParser().parse(xml == null ? null : new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	ViewSubscribeHomeActivity openStand() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stand is a child of MainActivity's LocalActivityManager, registered under this id
		// once set up.
		waitFor(() -> main.getLocalActivityManager().getActivity("ViewSubscribeHomeActivity") != null);
		ViewSubscribeHomeActivity stand = (ViewSubscribeHomeActivity) main.getLocalActivityManager().getActivity("ViewSubscribeHomeActivity");
		// Ready when the nav bar has its three tabs and a child screen is current.
		waitFor(() -> tabs(stand) != null && tabs(stand).length == 3 && child(stand) != null);
		return stand;
	}

	/** Opens the detail of recommended row n the way the list does. */
	<T extends Activity> T detail(int row, Class<T> type) throws Exception {
		// Always opens a new stand, so each call starts from the recommended list.
		ListView rec = listOf(child(openStand()), 4);
		rec.performItemClick(null, row, row);
		// The click only produces an Intent; the activity is built and set up by hand from it.
		return Robolectric.buildActivity(type, started(type)).setup().get();
	}

	static View[] tabs(ViewSubscribeHomeActivity stand) {
		return ((NavView) stand.findViewById(R.id.stand_navbar)).getNavView();
	}

	static Activity child(ViewSubscribeHomeActivity stand) {
		return stand.getLocalActivityManager().getCurrentActivity();
	}

	/** The list of a paper-list screen once it holds n rows, else null. */
	static ListView listOf(Activity screen, int n) throws Exception {
		if (!(screen instanceof ViewOnlinePaperActivity)) {
			return null;
		}
		ListView list = (ListView) screen.findViewById(R.id.online_paper_list_view);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		return list;
	}

	static String rowText(ListView list, int row, int id) {
		ListAdapter adapter = list.getAdapter();
		return text(adapter.getView(row, null, list), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** True when the store table has a row starting with these values ("" = any). */
	boolean rows(String table, String... values) {
		for (String[] row : server.store.rows(table)) {
			// A row shorter than the values cannot match.
			boolean match = row.length >= values.length;
			for (int i = 0; match && i < values.length; i++) {
				// "" matches any value; for example ("orders", "", "U7", "12") matches a row whose
				// second and third columns are U7 and 12.
				match = values[i].isEmpty() || values[i].equals(row[i]);
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	static void confirm() throws Exception {
		// The dialog shows only after the looper runs, hence the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls until the condition holds, failing after 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			// The looper is paused, so queued main-thread work runs only here.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// Alarms whose time has passed are fired, delivering their broadcasts, such as the
				// download query started by subscribing.
				if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
					alarms.fireAlarm(alarm);
				}
			}
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// A short pause gives the background threads and the server time to progress.
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
