/*
 * Drives the online news tab under Robolectric's paused main looper. Each test copies the server
 * data into a temporary folder, starts StubServer on it with uid U7 stored, and reaches the news
 * screen through MainActivity so channels and lists load over HTTP. openNews, rows and waitFor
 * handle the timing: the screen keeps loading in the background while waitFor advances the looper
 * and polls until the expected state appears. Store paging and the splash clean-up are checked on
 * OnlineNewsManager directly, with rows and folders seeded before the splash starts.
 */
package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.started;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.OnlineNewsListAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.paper.OnlineNewsManager;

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

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The online news tab, its lists, the news reader and the clean-up at start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewsTest {
	/**
	 * A fresh folder per test, removed afterwards, so the copied data and the server store never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started in setUp and stopped in tearDown; one test also stops it midway to show the list
	 * coming from the database.
	 */
	StubServer server;
	Application app;
	File data;

	@Before
	public void setUp() throws Exception {
		// a copy of the data, so a test may change the channels
		data = tmp.newFolder("data");
		// Tests append to channels.tsv or delete items.tsv, so they must work on this copy and
		// leave the files under stubs/server/data untouched.
		copy(new File("stubs/server/data"), data);
		// The tests rely on the app's requests reaching this server, which serves the copied data
		// and keeps its own state in the "store" folder.
		server = StubServer.startAndPoint(data, tmp.newFolder("store"));
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the uid is in place before any activity below reads
		// the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", "U7").commit();
		// Runs before any activity is built; Host.started is later used to fetch the intent of an
		// activity the app started.
		Host.init();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// channels in the nav bar, the first list loads, swipe and tap switch channel and highlight
	@Test
	public void channelsFromTheServerAndSwipeOrTapSwitchesTheChannel() throws Exception {
		ViewOnlineNewsActivity news = openNews();
		View[] nav = news.mOnlineNewsTitleNav.getNavView();
		// Tab texts come from the server's channel list, in the order it gives them.
		assertEquals("要闻", ((TextView) nav[0]).getText().toString());
		assertEquals("体育", ((TextView) nav[2]).getText().toString());
		// The first channel fills its first page of 40 rows.
		rows(news, 40);
		news.mOnlineNewsTitlePager.setCurrentItem(1);
		rows(news, 5);
		// slider(news, i) is the highlight under tab i: only the current page's highlight is
		// VISIBLE, the others INVISIBLE.
		assertEquals(View.VISIBLE, slider(news, 1).getVisibility());
		assertEquals(View.INVISIBLE, slider(news, 0).getVisibility());
		// Tapping the third tab must move the pager to page 2, where the third channel holds 3
		// rows.
		nav[2].performClick();
		assertEquals(2, news.mOnlineNewsTitlePager.getCurrentItem());
		assertEquals("体育报道第1条", ((OnlineNewsInfo) rows(news, 3).getItem(0)).getTitle());
		assertEquals(View.VISIBLE, slider(news, 2).getVisibility());
	}

	// a channel's list that arrives after the user swiped on goes to that channel's page
	@Test
	public void aListThatArrivesLateGoesToItsOwnPage() throws Exception {
		ViewOnlineNewsActivity news = openNews();
		rows(news, 40);
		// Swiping on twice in a row leaves page 1's request in flight while page 2 becomes
		// current.
		news.mOnlineNewsTitlePager.setCurrentItem(1);
		news.mOnlineNewsTitlePager.setCurrentItem(2);
		rows(news, 3);
		// rows() only looks at the current page, so page 1's view is polled directly until its
		// late list is bound to it.
		waitFor(() -> news.getOnlineNewsListAdapter((View) news.mNewsTitlePagerViews.get(1)) != null);
		// Page 1 ends with its own 5 rows, not page 2's 3, so the late list went to the page it
		// was requested for.
		assertEquals(5, news.getOnlineNewsListAdapter((View) news.mNewsTitlePagerViews.get(1)).getCount());
	}

	// rows (top first, picture), footer loads the next 40, pull reloads page 1, kept in the database
	@Test
	public void listRowsFooterPullToRefreshAndTheDatabase() throws Exception {
		ViewOnlineNewsActivity news = openNews();
		ListView list = list(news, 0);
		OnlineNewsListAdapter adapter = rows(news, 40);
		// A null convertView makes the adapter build a fresh row, so the row reflects the
		// adapter's current data.
		View first = adapter.getView(0, null, list);
		assertEquals("交通新闻第1条", text(first, R.id.first_page_item_title));
		assertEquals("交通动态摘要 1", text(first, R.id.first_page_item_subtitle));
		assertEquals("教育新闻第2条", ((OnlineNewsInfo) adapter.getItem(1)).getTitle());
		// The picture arrives asynchronously, so each poll rebuilds row 0 until its ImageView has
		// a drawable.
		waitFor(() -> ((android.widget.ImageView) adapter.getView(0, null, list).findViewById(R.id.first_page_item_img)).getDrawable() != null);

		// The ListView wraps the adapter because it has a header and a footer; the last wrapped
		// position is the footer, and clicking it asks for the next page.
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter) list.getAdapter();
		wrapper.getView(wrapper.getCount() - 1, null, list).performClick();
		// This channel holds 45 items, so the next page adds 5 rows: 40 becomes 45, and index 44
		// is item 45.
		rows(news, 45);
		assertEquals("城市新闻第45条", ((OnlineNewsInfo) adapter.getItem(44)).getTitle());

		// Pulling reloads page 1 only, so the count drops back from 45 to 40.
		pull(list);
		rows(news, 40);

		// reopened without the server, the list comes from the database
		server.stop();
		// Built directly, not through MainActivity; with the server stopped, only the rows kept in
		// the database can fill the list.
		ViewOnlineNewsActivity again = Robolectric.buildActivity(ViewOnlineNewsActivity.class).setup().get();
		assertEquals("交通新闻第1条", ((OnlineNewsInfo) rows(again, 40).getItem(0)).getTitle());
	}

	// menu refresh asks the server again and shows a changed channel list
	@Test
	public void menuRefreshShowsTheServersNewChannels() throws Exception {
		ViewOnlineNewsActivity news = openNews();
		File channels = new File(data, "news/channels.tsv");
		// Opened in append mode with UTF-8, so the new tab-separated line "4 科技" follows the three
		// existing channels.
		try (FileWriter w = new FileWriter(channels, StandardCharsets.UTF_8, true)) {
			w.write("4\t科技\n");
		}
		// Sets the file's modification time a minute past now, later than when the first channel
		// list was read.
		channels.setLastModified(System.currentTimeMillis() + 60000);
		shadowOf(news).clickMenuItem(R.id.menu_online_news_refresh);
		// The nav bar grows from 3 tabs to 4 once the refreshed channel list is shown.
		waitFor(() -> news.mOnlineNewsTitleNav.getNavView().length == 4);
		assertEquals("科技", ((TextView) news.mOnlineNewsTitleNav.getNavView()[3]).getText().toString());
		rows(news, 40);
	}

	// a row opens the reader; swiping loads the neighbour; paper and media links; brightness
	@Test
	public void aRowOpensTheReaderWithItsLinksAndBrightness() throws Exception {
		ViewOnlineNewsActivity news = openNews();
		rows(news, 40);
		// Position 1 is the first data row because the list's header takes position 0, so the
		// reader receives position 0.
		list(news, 0).performItemClick(null, 1, 1);
		Intent intent = started(OnlineNewsReaderActivity.class);
		assertEquals(0, intent.getIntExtra("position", -1));
		OnlineNewsReaderActivity reader = Robolectric.buildActivity(OnlineNewsReaderActivity.class, intent).setup().get();
		WebView page0 = webView(reader, 0);
		// The WebView load is posted, so the test waits until a URL has been recorded.
		waitFor(() -> shadowOf(page0).getLastLoadedUrl() != null);
		String url = shadowOf(page0).getLastLoadedUrl();
		assertEquals("http://newsapi.example/sif/c.do?id=n1", url);

		// Swiping the reader to page 1 must load the neighbouring row's article, id n2.
		reader.mNewsContentViewPager.setCurrentItem(1);
		waitFor(() -> "http://newsapi.example/sif/c.do?id=n2".equals(shadowOf(webView(reader, 1)).getLastLoadedUrl()));

		// The article HTML is fetched from the server itself; each href, with &amp; turned back
		// into &, is passed to the page's WebViewClient as if the user had tapped it.
		String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html.replace("&amp;", "&"));
		while (links.find()) {
			shadowOf(page0).getWebViewClient().shouldOverrideUrlLoading(page0, links.group(1));
		}
		java.util.Map<String, Intent> byClass = new java.util.HashMap<String, Intent>();
		// Drains every started intent, keeping the last one per target class so the asserts can
		// pick them by class.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			byClass.put(i.getComponent().getClassName(), i);
		}
		Intent paper = byClass.get(SubPaperInfoActivity.class.getName());
		assertEquals("12", paper.getStringExtra("pid"));
		assertEquals("http://paper-service.example/ossnaif/naif/p.do?pid=12&pt=1", paper.getStringExtra("url"));
		Intent player = byClass.get(Player.class.getName());
		assertTrue(player.getStringExtra("url").contains("x_type=audio-mp3"));

		shadowOf(reader).clickMenuItem(R.id.action_brightness_setting);
		assertTrue(reader.mScreenBrightnessView.isShowing());
		((SeekBar) reader.mScreenBrightnessView.getContentView().findViewById(R.id.custom_menu_seekbar)).setProgress(49);
		assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	// the splash deletes news rows and image folders older than the save period (here 30 days)
	@Test
	public void splashDeletesNewsOlderThanTheSavePeriod() throws Exception {
		// The save period is read under the key named by the app_save_days resource.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.app_save_days), 30).commit();
		OnlineNewsManager manager = new OnlineNewsManager(app);
		long now = System.currentTimeMillis();
		// 31 days is 2,678,400,000 ms, above the int maximum of 2,147,483,647, so the 31L keeps
		// the product in long arithmetic.
		long old = now - 31L * 24 * 3600 * 1000;
		manager.addOnlineNewsItem(item("old", old));
		// 20 days old is inside the 30-day period, so this row must survive.
		manager.addOnlineNewsItem(item("new", now - 20L * 24 * 3600 * 1000));
		String base = new LocalFileManager(app).getPath("key_news");
		File oldDir = new File(manager.createDir(base, old));
		// The file is created before the timestamp is set, because creating it updates the
		// folder's modification time and would undo setLastModified.
		new File(oldDir, "img").createNewFile();
		oldDir.setLastModified(old);
		File newDir = new File(manager.createDir(base, now));

		Robolectric.setupActivity(SplashLoadingActivity.class);
		// The splash starting its next activity is the sign that the clean-up has run.
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
		// The two arguments after the filter are used throughout as an offset and a count; 0 and
		// 40 return every row of category c here.
		List left = manager.queryOnlineNewsItems("category='c'", 0, 40);
		assertEquals(1, left.size());
		assertEquals("new", ((OnlineNewsInfo) left.get(0)).getProductId());
		assertTrue(!oldDir.exists() && newDir.exists());
	}

	// rule: the store pages top news first, then in the order written
	@Test
	public void storePagesTopNewsFirstThenInWriteOrder() {
		OnlineNewsManager manager = new OnlineNewsManager(app);
		for (int i = 0; i < 5; i++) {
			OnlineNewsInfo info = item("p" + i, i);
			// Only p3 is top, so the expected order is p3, p0, p1, p2, p4.
			info.setTop(i == 3);
			manager.addOnlineNewsItem(info);
		}
		// Offset 1 with count 3 skips p3 and returns p0, p1 and p2, which is what the next asserts
		// check.
		List page = manager.queryOnlineNewsItems("category='c'", 1, 3);
		assertEquals(3, page.size());
		assertEquals("p0", ((OnlineNewsInfo) page.get(0)).getProductId());
		assertEquals("p2", ((OnlineNewsInfo) page.get(2)).getProductId());
		// Offset 0 with count 1 returns only the top item, p3, although it was written fourth.
		assertEquals("p3", ((OnlineNewsInfo) manager.queryOnlineNewsItems("category='c'", 0, 1).get(0)).getProductId());
	}

	// error path: a list that can't load and has nothing stored shows the network notice
	@Test
	public void aListThatCantLoadShowsTheNetworkNotice() throws Exception {
		// With items.tsv gone the server has no list to serve, and the fresh database holds
		// nothing to fall back on.
		new File(data, "news/items.tsv").delete();
		ViewOnlineNewsActivity news = openNews();
		View page = (View) news.mNewsTitlePagerViews.get(0);
		TextView notice = page.findViewById(R.id.net_notify_layout_text);
		waitFor(() -> app.getString(R.string.net_connetout).equals(notice.getText().toString()));
		// The list is hidden (GONE) while the notice is shown.
		assertEquals(View.GONE, list(news, 0).getVisibility());
	}

	ViewOnlineNewsActivity openNews() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The online tab button is waited for until it is shown before it is clicked.
		waitFor(() -> main.findViewById(R.id.main_bar_button_online).isShown());
		main.findViewById(R.id.main_bar_button_online).performClick();
		// The news screen runs embedded in MainActivity under the id "ViewOnlineNewsActivity", so
		// it is fetched from the LocalActivityManager.
		waitFor(() -> main.getLocalActivityManager().getActivity("ViewOnlineNewsActivity") != null);
		ViewOnlineNewsActivity news = (ViewOnlineNewsActivity) main.getLocalActivityManager().getActivity("ViewOnlineNewsActivity");
		// Three pager views, one per channel in the copied data, mean the channel list has arrived
		// and the pages are built.
		waitFor(() -> news.mOnlineNewsTitleNav.getNavView() != null && news.mNewsTitlePagerViews.size() == 3);
		return news;
	}

	static ListView list(ViewOnlineNewsActivity news, int page) {
		return (ListView) ((View) news.mNewsTitlePagerViews.get(page)).findViewById(R.id.news_list);
	}

	/** The current page's adapter once it holds n rows. */
	static OnlineNewsListAdapter rows(ViewOnlineNewsActivity news, int n) throws Exception {
		// A one-element array lets the lambda hand back the adapter, since it can't assign a local
		// variable.
		OnlineNewsListAdapter[] found = new OnlineNewsListAdapter[1];
		waitFor(() -> {
			found[0] = news.getOnlineNewsListAdapter((View) news.mNewsTitlePagerViews.get(news.mOnlineNewsTitlePager.getCurrentItem()));
			// The count must match exactly; if a page ends with more or fewer rows, waitFor fails
			// after its 15 seconds.
			return found[0] != null && found[0].getCount() == n;
		});
		return found[0];
	}

	static View slider(ViewOnlineNewsActivity news, int i) {
		// slider_container has one child per tab, in tab order.
		return ((android.view.ViewGroup) news.mOnlineNewsTitleNav.findViewById(R.id.slider_container)).getChildAt(i);
	}

	/** Scrolls the list up to its header, pulls the header down well past the threshold and lets go. */
	static void pull(ListView list) throws Exception {
		// Scrolls up by 10000 px so the header is at position 0, since the pull only starts from
		// the top of the list.
		list.scrollListBy(-10000);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		// The finger moves from y 10 to y 500, a 490 px drag, then is lifted at 500.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 500, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 500, 0));
	}

	static WebView webView(OnlineNewsReaderActivity reader, int page) {
		return (WebView) ((View) reader.mListPagerViews.get(page)).findViewById(R.id.webView);
	}

	static OnlineNewsInfo item(String productId, long created) {
		OnlineNewsInfo info = new OnlineNewsInfo();
		// The id joins creation time and product id, for example "0_p0", so items with different
		// product ids never share an id.
		info.setId(created + "_" + productId);
		info.setProductId(productId);
		info.setCategory("c");
		info.setTitle(productId);
		// The same time drives the splash clean-up, which compares it with the save period.
		info.setCeateTaskTime(created);
		return info;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * from must be an existing directory, and each target is fresh, so Files.copy never meets an
	 * existing file.
	 */
	static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory()) copy(f, new File(to, f.getName()));
			else java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
	}

	/**
	 * Each round advances the paused looper's clock by 20 ms so delayed posts fire, then sleeps 20
	 * ms of real time so background threads progress; after 15 s it fails the test.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
