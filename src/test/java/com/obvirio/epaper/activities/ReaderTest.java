/*
 * Exercises the paper and magazine readers, XebParser and DefaultHtmlFilter on xeb files that
 * PaperFile.write builds from ARTICLES. paper() writes a file and records it in
 * LocalPaperPersistence; open() builds the reader and waits until its first view is shown and the
 * loading dialog is gone; article() goes from the cover to the contents table and taps a row.
 * Three tests hold the background tasks through ShadowPausedAsyncTask.overrideExecutor to catch
 * the reader before or after loading, and tearDown resets that executor. reload() reads the shelf
 * back to check the read flag and the last-read position the reader stores.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.a.a.a.BlockInfo;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.html.DefaultHtmlFilter;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.reader.Bookmark;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xeb.XebInteractive;
import com.obvirio.epaper.xeb.XebParser;
import com.obvirio.epaper.xeb.XebUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.PaperFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paper reader, on paper files built by the stand-in server's PaperFile: cover 1,
 * table 2, articles 3-5 (要闻 3,4; 本地 5), video page 6, photo page 7 (图片), images 100-102,
 * text 200, media 201.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReaderTest {

	/**
	 * Every xeb file and the rewritten zips live here and are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each row is category, title, subtitle and body; the first two share 要闻, so their blocks
	 * follow each other when pages are turned.
	 */
	private static final String[][] ARTICLES = { { "要闻", "城市绿道公布", "三条线路", "第一段|第二段" },
			{ "要闻", "地铁末班车延长", "夜间出行", "正文" }, { "本地", "周末天气晴好", "气温回升", "晴" } };

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Without this reset, a test's held executor would keep swallowing background tasks in
		// later tests.
		ShadowPausedAsyncTask.reset();
	}

	private LocalPaperInfo paper(boolean magazine) throws Exception {
		// Papers and magazines get different file names, so the uuid and msgId built from them
		// also differ.
		File f = tmp.newFile(magazine ? "m.xeb" : "p.xeb");
		PaperFile.write(f, "示例日报", ARTICLES, null, magazine);
		LocalPaperInfo p = new LocalPaperInfo();
		p.setUuid("u-" + f.getName());
		p.setMsgId("10_" + f.getName());
		p.setPaperTitle("示例日报");
		p.setFilePath(f.getPath());
		p.setvType(magazine ? "1" : "0");
		LocalPaperPersistence db = new LocalPaperPersistence(app);
		db.open();
		// The database is closed after the insert; the reader and reload() open their own
		// connections.
		db.insert(p);
		db.close();
		return p;
	}

	private LocalPaperInfo reload(LocalPaperInfo p) {
		// Reads the shelf list again, so the result shows what the reader wrote back; null if the
		// uuid isn't on the shelf.
		for (Iterator it = new PaperShelfManager(app).loadPaperList().iterator(); it.hasNext();) {
			LocalPaperInfo info = (LocalPaperInfo) it.next();
			if (p.getUuid().equals(info.getUuid())) return info;
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs the due main-looper tasks and sleeps 10 ms between polls; after 10 seconds it
		// throws AssertionError.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static Intent readIntent(Class<?> cls, LocalPaperInfo p) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra("key_read_paper", p);
		return i;
	}

	/** Opens the reader and waits for its first screen (cover or last-read block). */
	private XebPaperReaderActivity open(LocalPaperInfo p) throws Exception {
		final XebPaperReaderActivity a = Robolectric.buildActivity(XebPaperReaderActivity.class,
				readIntent(XebPaperReaderActivity.class, p)).setup().get();
		// Relies on the loading dialog having been shown: it waits until a view is in the
		// container and that dialog no longer shows.
		waitFor(() -> a.mViewContainer.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Cover → table (any touch), then taps headline {@code row} of the shown category list. */
	private XebPaperReaderActivity article(LocalPaperInfo p, int row) throws Exception {
		final XebPaperReaderActivity a = open(p);
		// Any touch on the cover opens the contents table.
		touch(a, MotionEvent.ACTION_DOWN, 100);
		ListView list = (ListView) a.mListViewContainer.getCurrentView();
		list.performItemClick(null, row, row);
		// The next page's tag is set once the tapped article's block has loaded.
		waitFor(() -> a.mFlipPageWidget.getNextView().getTag() != null);
		return a;
	}

	private static void touch(Activity a, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Every touch is at y 200; only x varies.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200, 0));
	}

	/** A horizontal swipe over the page; dx < 0 goes to the next page. */
	private static void swipe(Activity a, float dx) {
		touch(a, MotionEvent.ACTION_DOWN, 160);
		// Moves in four equal steps: for dx -150 from 160, the moves land at 122.5, 85, 47.5 and
		// 10, and the finger lifts at 10.
		for (int i = 1; i <= 4; i++) touch(a, MotionEvent.ACTION_MOVE, 160 + dx * i / 4);
		touch(a, MotionEvent.ACTION_UP, 160 + dx);
		shadowOf(getMainLooper()).idle();
	}

	private static int shownBlock(XebPaperReaderActivity a) {
		// Each flip page is tagged with the BlockInfo it shows.
		return ((BlockInfo) a.mFlipPageWidget.getCurrentView().getTag()).getBlockId();
	}

	private static WebView page(XebPaperReaderActivity a) {
		return (WebView) a.mFlipPageWidget.getCurrentView().findViewById(R.id.block_text_web_view);
	}

	private static String html(XebPaperReaderActivity a, int id) throws Exception {
		// The cached page of a block is the cache path followed by its id, for example cache path
		// plus "3" for the first article.
		return new String(Files.readAllBytes(new File(a.mXebParser.getCachePath() + id).toPath()), StandardCharsets.UTF_8);
	}

	private static String link(String html, int type) {
		// Takes the first link of that interaction type and turns &amp; back into & so it parses
		// the same way as a tapped link.
		Matcher m = Pattern.compile("href=\"(xeb://interact\\?type=" + type + "[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		return m.group(1).replace("&amp;", "&");
	}

	// J1: open a paper from the shelf → loading dialog, then the cover; the paper is marked read.
	@Test
	public void opensAtTheCover() throws Exception {
		LocalPaperInfo p = paper(false);
		XebPaperReaderActivity a = open(p);
		assertNotNull(a.findViewById(R.id.paper_image_content_cover_vew));
		// The cover is found on screen and its bitmap is decoded.
		assertNotNull(a.mCoverBitmap);
		// Opening marks the paper as read on the shelf.
		assertTrue(reload(p).isRead());
	}

	// J1 error path: a missing file gives its toast and closes.
	@Test
	public void missingFileToastsAndCloses() {
		LocalPaperInfo p = new LocalPaperInfo();
		p.setFilePath(new File(tmp.getRoot(), "gone.xeb").getPath());
		// Only create() is run: the reader toasts and finishes already in onCreate when the file
		// doesn't exist.
		Activity a = Robolectric.buildActivity(XebPaperReaderActivity.class,
				readIntent(XebPaperReaderActivity.class, p)).create().get();
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.reader_file_missing), ShadowToast.getTextOfLatestToast());
	}

	// J2: contents: a nav tab per category (not 图片), one list per category, photo grid, video, help.
	@Test
	public void contentTableListsCategoriesAndMedia() throws Exception {
		final XebPaperReaderActivity a = open(paper(false));
		touch(a, MotionEvent.ACTION_DOWN, 100);
		NavView nav = (NavView) a.findViewById(R.id.content_table_navbar);
		// Two tabs, 要闻 and 本地; the photo category 图片 gets no tab.
		assertEquals(2, nav.getNavView().length);
		assertEquals(3, nav.getChildCount());
		assertEquals(2, a.mListViewContainer.getChildCount());
		assertEquals(3, ((ListView) a.mListViewContainer.getChildAt(0)).getAdapter().getCount());
		nav.getNavView()[1].performClick();
		shadowOf(getMainLooper()).idle();
		// Each category list is tagged with its category name, so the tag shows which list the tab
		// switched to.
		assertEquals("本地", a.mListViewContainer.getCurrentView().getTag());
		a.findViewById(R.id.rbPhoto).performClick();
		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.layout_paper_tool_group_view_switcher);
		assertTrue(switcher.getCurrentView() instanceof GridView);
		// The photo grid holds one item, the single photo page.
		assertEquals(1, ((GridView) switcher.getCurrentView()).getAdapter().getCount());
		a.findViewById(R.id.rbVideo).performClick();
		waitFor(() -> a.mFlipPageWidget.isShown());
		// The video button opens the video page, block 6, in the flip view.
		assertEquals(6, shownBlock(a));
		// Returns to the table so the help button is reachable again.
		a.backToContable();
		a.findViewById(R.id.rbHelp).performClick();
		assertEquals(SubHelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// J3: an article is shown from its cached page with its images through the provider; swipes turn
	// pages, and the first page refuses with a toast.
	@Test
	public void readsArticleAndTurnsPages() throws Exception {
		XebPaperReaderActivity a = article(paper(false), 0);
		assertEquals(3, shownBlock(a));
		// The page is loaded from the cached file, not from inline HTML.
		assertEquals("file://" + a.mXebParser.getCachePath() + 3, shadowOf(page(a)).getLastLoadedUrl());
		Matcher img = Pattern.compile("src=\"(content://[^\"]+)\"").matcher(html(a, 3));
		assertTrue(img.find());
		// The img src points at the app's content provider, which must serve data that decodes as
		// a bitmap.
		InputStream in = app.getContentResolver().openInputStream(Uri.parse(img.group(1)));
		assertNotNull(BitmapFactory.decodeStream(in));
		// Swiping right on the first article keeps block 3 and shows the first-page toast.
		swipe(a, 150);
		assertEquals(3, shownBlock(a));
		assertEquals(app.getString(R.string.reader_first_page), ShadowToast.getTextOfLatestToast());
		// Swiping left moves to the next article, block 4, also loaded from its cached file.
		swipe(a, -150);
		assertEquals(4, shownBlock(a));
		assertEquals("file://" + a.mXebParser.getCachePath() + 4, shadowOf(page(a)).getLastLoadedUrl());
	}

	// J4: links: jump to a block, a text block's dialog, media to the player, a web link, a topic.
	@Test
	public void articleLinksAct() throws Exception {
		XebPaperReaderActivity a = article(paper(false), 0);
		WebView web = page(a);
		String html = html(a, 3);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// Type 10 is handled by the reader (returns true) and shows the linked text block in a
		// dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, link(html, 10)));
		assertEquals("《示例日报》的名词解释。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		client.shouldOverrideUrlLoading(web, link(html, 5));
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		// The media link starts Player with a file path whose file is not empty.
		assertTrue(new File(play.getStringExtra("url")).length() > 0);
		client.shouldOverrideUrlLoading(web, link(html, 12));
		// Type 12 starts an activity with the link's web address as data.
		assertEquals("http://www.example/news", shadowOf(a).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(web, link(html, 2));
		assertEquals(SubInteractInfoActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(web, link(html, 13));
		// Type 13 jumps within the paper, here to block 4.
		assertEquals(4, shownBlock(a));
	}

	// J7: long-press an image: save a copy to the picture folder, or forward it.
	@Test
	public void longPressImageSavesOrForwards() throws Exception {
		XebPaperReaderActivity a = article(paper(false), 0);
		WebView web = page(a);
		Matcher img = Pattern.compile("src=\"(content://[^\"]+)\"").matcher(html(a, 3));
		assertTrue(img.find());
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img.group(1)));
		a.webImageSaveAs(web);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Saving runs in the background, so the test waits for the image_saved toast.
		waitFor(() -> app.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));
		a.webImageSaveAs(web);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(a.mXebParser.getCachePath() + 100, share.getStringExtra("img"));
	}

	// J5: back goes article → table → exit; the last-read block is saved and reopening resumes there.
	@Test
	public void backSavesPositionAndReopenResumes() throws Exception {
		LocalPaperInfo p = paper(false);
		// Row 1 opens the second article; the first back returns to the table, the second
		// finishes.
		XebPaperReaderActivity a = article(p, 1);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.dispatchKeyEvent(back);
		assertFalse(a.mFlipPageWidget.isShown());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(back);
		assertTrue(a.isFinishing());
		LocalPaperInfo saved = reload(p);
		// The last-read position is the block shown when the reader closed, the table, block 2, so
		// reopening shows the table instead of the cover.
		assertEquals(2, saved.getLastReadPosition());
		XebPaperReaderActivity b = open(saved);
		assertNull(b.findViewById(R.id.paper_image_content_cover_vew));
		assertTrue(b.mListViewContainer.isShown());
	}

	// J6: menu → font (saved and applied), bookmark add, list, jump.
	@Test
	public void menuFontAndBookmarks() throws Exception {
		XebPaperReaderActivity a = article(paper(false), 0);
		a.findViewById(R.id.btn_menu).performClick();
		assertTrue(a.mCustomMenuView.isShowing());
		a.mCustomMenuView.getContentView().findViewById(R.id.btn_font).performClick();
		// The first font choice is saved as fonts[0] and sets the page's text size to LARGEST.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String[] fonts = app.getResources().getStringArray(R.array.fonts_setting);
		assertEquals(fonts[0], new ConfigureManager(app).getFontSettingValue());
		assertEquals(WebSettings.TextSize.LARGEST, page(a).getSettings().getTextSize());

		a.onBookmarkClicked();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The add choice needs the dialog's positive button to store the bookmark.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ArrayList marks = new BookmarkManager(app).getBookmarks(a.mPaperInfo);
		assertEquals(1, marks.size());
		// The bookmark keeps the shown block, 3, and the article title as its description.
		assertEquals(3, ((Bookmark) marks.get(0)).getPosition());
		assertEquals("城市绿道公布", ((Bookmark) marks.get(0)).getDescription());

		a.backToContable();
		a.onBookmarkClicked();
		// From the table, the second choice opens the bookmark list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent list = shadowOf(a).getNextStartedActivity();
		ManageBookmarkActivity m = Robolectric.buildActivity(ManageBookmarkActivity.class, list).setup().get();
		ListView rows = (ListView) m.findViewById(R.id.bookmark_listview);
		// a long press offers the delete and opens nothing
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moving the clock on by one second while the finger is down lets the long press fire
		// before the finger lifts.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(getMainLooper()).idle();
		assertFalse(m.isFinishing());
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		// The long press shows the operations dialog, whose first entry is the delete.
		assertEquals(app.getResources().getStringArray(R.array.bookmark_opertaion)[0], delete.getListView().getAdapter().getItem(0));
		delete.dismiss();
		rows.performItemClick(null, 0, 0);
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// Passes the list's result back to the reader, which then opens the bookmarked block 3.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		assertEquals(3, shownBlock(a));
		assertTrue(a.mFlipPageWidget.isShown());

		// a page without a title element is named by the paper; forwarding it takes its image's src
		Files.write(new File(a.mXebParser.getCachePath() + 3).toPath(),
				"<html><p><img src=\"content://h/c/100\" width=\"320\"/></p></html>".getBytes(StandardCharsets.UTF_8));
		// With no title, the bookmark text falls back to the paper title.
		assertEquals("示例日报", a.fetchCurrentBookmarkText(20));
		a.onForwardClicked();
		// Forwarding uses the src of the page's image.
		assertEquals("content://h/c/100", shadowOf(a).getNextStartedActivity().getStringExtra("img"));
	}

	// J8: a magazine: its pages swipe in a pager, and the contents list jumps to a category.
	@Test
	public void magazinePagesAndContents() throws Exception {
		LocalPaperInfo p = paper(true);
		final XebMagazineReaderActivity a = Robolectric.buildActivity(XebMagazineReaderActivity.class,
				readIntent(XebMagazineReaderActivity.class, p)).setup().get();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a
				.findViewById(R.id.mag_reader_pager);
		waitFor(() -> pager.getAdapter() != null);
		// Three pager pages, one for each article.
		assertEquals(3, pager.getAdapter().getCount());
		ListView contents = (ListView) a.findViewById(R.id.mag_reader_content_list);
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, contents.getVisibility());
		// The contents list has two entries, one per category.
		assertEquals(2, contents.getAdapter().getCount());
		contents.performItemClick(null, 1, 1);
		// Entry 1, 本地, jumps to page 2, the third article, and hides the list.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.GONE, contents.getVisibility());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Closing stores the block of the current page: page 2 shows the third article, block 5.
		assertEquals(5, reload(p).getLastReadPosition());
	}

	// Rule: a touch after the loading dialog was cancelled (no parser yet) does not crash.
	@Test
	public void touchAfterCancelledLoadingIsHarmless() throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the paper never loads and no parser is
		// created.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		XebPaperReaderActivity a = Robolectric.buildActivity(XebPaperReaderActivity.class,
				readIntent(XebPaperReaderActivity.class, paper(false))).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		loading.cancel();
		// The reader has no parser after the cancelled load, so the touches reach a reader with
		// nothing loaded.
		touch(a, MotionEvent.ACTION_DOWN, 100);
		touch(a, MotionEvent.ACTION_UP, 100);
		assertNull(a.mXebParser);
		assertFalse(a.isFinishing());
	}

	// Rule: a paper file whose index can't be read is reported and closed, not read in part.
	@Test
	public void unreadableIndexToastsAndCloses() throws Exception {
		LocalPaperInfo p = paper(false);
		// Opens the xeb file as a zip file system and rewrites its "index" entry; closing it
		// writes the change back into the file.
		try (FileSystem zip = FileSystems.newFileSystem(new File(p.getFilePath()).toPath(), (ClassLoader) null)) {
			Path index = zip.getPath("index");
			// Adds a line whose id "x" isn't a number right after the "2 6" line.
			Files.write(index, new String(Files.readAllBytes(index), StandardCharsets.UTF_8).replace("2 6\n", "2 6\nx 0\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		final XebPaperReaderActivity a = Robolectric.buildActivity(XebPaperReaderActivity.class,
				readIntent(XebPaperReaderActivity.class, p)).setup().get();
		waitFor(() -> a.isFinishing());
		// The reader toasts reader_toc_error and finishes instead of showing part of the paper.
		assertEquals(app.getString(R.string.reader_toc_error), ShadowToast.getTextOfLatestToast());
	}

	// Rule: a reader closed while its paper loads takes its loading dialog down and renders nothing.
	@Test
	public void closedWhileLoadingRendersNothing() throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<XebPaperReaderActivity> c = Robolectric.buildActivity(XebPaperReaderActivity.class,
				readIntent(XebPaperReaderActivity.class, paper(false))).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		// Tearing down the reader takes its loading dialog down.
		assertFalse(loading.isShowing());
		// The held task then runs after the reader is destroyed; nothing may be added to its
		// container.
		held.get(0).run();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, c.get().mViewContainer.getChildCount());
	}

	// Rule: the container: reading order, neighbours, unavailable (empty) blocks, unknown ids.
	@Test
	public void containerBlocksAndNeighbours() throws Exception {
		File f = tmp.newFile("c.xeb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// The index lists ids 9, 4, 7 and 8 in that order; 7 has no entry and 8's entry is empty.
		String[][] entries = { { "index", "9 5\n4 0\n7 0\n8 1\n" }, { "9", "c" }, { "4", "<html><title>t</title></html>" },
				{ "8", "" } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		LocalPaperInfo p = new LocalPaperInfo();
		p.setFilePath(f.getPath());
		XebParser parser = new XebParser(app, p);
		parser.init();
		assertEquals(9, parser.loadCoverBlockInfo().getBlockId());
		// This index gives no contents-table block.
		assertNull(parser.loadContentTableBlockInfo());
		BlockInfo first = parser.getBlockInfo(4);
		// Neighbours follow index order: 4 sits between 9 and 7.
		assertEquals(9, parser.getPreviousBlock(first).getBlockId());
		assertEquals(7, parser.getNextBlock(first).getBlockId());
		assertFalse(parser.getBlockInfo(7).isAvailable());
		// A block whose entry is missing or empty is unavailable, and loadBlockData returns null
		// for it.
		assertFalse(parser.getBlockInfo(8).isAvailable());
		assertNull(parser.loadBlockData(parser.getBlockInfo(7)));
		// Block 8 is last, so it has no next block; a null block has no previous one.
		assertNull(parser.getNextBlock(parser.getBlockInfo(8)));
		assertNull(parser.getPreviousBlock(null));
		// Id 5 appears in the index but not as a block id, so getBlockInfo returns null.
		assertNull(parser.getBlockInfo(5));
		// The cache path is absolute and ends with "/", so appending a block id gives the file
		// path, as html() does.
		assertTrue(parser.getCachePath().startsWith("/") && parser.getCachePath().endsWith("/"));
		parser.close();
	}

	// Rule: the page filter: images get the provider url, anchors become xeb://interact links that
	// parse back; other urls give type -1.
	@Test
	public void filterRewritesImagesAndLinks() {
		DefaultHtmlFilter filter = new DefaultHtmlFilter();
		filter.init("<p><img width=\"640\" height=\"400\" block_id=\"10\"/><a type=\"13\" aid=\"4\" href=\"#\">x</a>"
				+ "<a href=\"http://w.example/a?b=1&amp;c=2\">y</a></p>", "content://h/c/", 320, 480);
		String out = filter.filter(true);
		assertTrue(out, out.contains("<img width=\"320\" height=\"200\" src=\"content://h/c/10\"/>"));
		// The filter records each image's block id, here 10, among its resources.
		assertEquals(10, ((Integer) filter.getResources().get(0)).intValue());
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(out);
		assertTrue(m.find());
		// An anchor with type 13 and aid 4 becomes a link that parses back to type 13 and aid 4.
		XebInteractive jump = XebUtil.parseInteractUrlProtocol(m.group(1).replace("&amp;", "&"));
		assertEquals(13, jump.getType());
		assertEquals("4", jump.getAid());
		assertTrue(m.find());
		XebInteractive web = XebUtil.parseInteractUrlProtocol(m.group(1));
		assertEquals(12, web.getType());
		// A plain web link becomes type 12 and keeps its address, with &amp; read back as &.
		assertEquals("http://w.example/a?b=1&c=2", web.getXref());
		// A URL that isn't an interaction link parses to type -1.
		assertEquals(-1, XebUtil.parseInteractUrlProtocol("http://w.example/").getType());
		// an anchor with no closing tag stays as it is
		filter.init("<p>x <a href=\"#\">y</p>", "content://h/c/", 320, 480);
		// An unclosed anchor passes through unchanged.
		assertEquals("<p>x <a href=\"#\">y</p>", filter.filter(true));
	}
}
