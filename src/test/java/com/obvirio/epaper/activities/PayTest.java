/*
 * Checks buying and sharing. Purchase replays the answer a test sets for the next order, and the
 * tests read the server's orders, subscriptions and entitlements tables through server.store.
 * setUp stores UID in the preferences and registers one DownloadService binder for both bind
 * actions, so the detail screens can connect. tearDown resets Purchase to UNPAID, so a paid answer
 * set by one test never reaches the next. The sharing tests check the share screen, the Weibo
 * authorization and SMS forwarding from the reader, and one test calls the order feedback URL
 * directly to check the rules for granting.
 */
package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.weibo.AuthorizeActivity;
import com.obvirio.epaper.weibo.WeiboManager;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import mm.purchasesdk.Purchase;
import server.StubServer;

/** Paying (billing stand-in, orders, feedback) and sharing (Weibo screen, SMS forward). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PayTest {
	/**
	 * Matched against column 1 of orders rows and column 0 of subscriptions and entitlements rows.
	 */
	static final String UID = "D9";
	/**
	 * A product id is appended to form the "url" extra the detail screens are opened with.
	 */
	static final String NAIF = "http://ossif.paper.example/ossnaif/naif/p.do?pid=";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.init();
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder("store"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", UID).commit();
		// the detail screens bind the download service (Robolectric hands out the binders it is given)
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		for (String action : new String[] { IBinderService.class.getName(), IRemoteService.class.getName() }) {
			Intent bind = new Intent(action).setClassName(app, DownloadService.class.getName());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
					service.onBind(bind));
		}
	}

	@After
	public void tearDown() {
		// Puts back the default answer, so a test that set a paid answer can't affect later tests.
		Purchase.answerNextOrder(Purchase.UNPAID, null);
		server.stop();
	}

	// --- jobs ---

	@Test
	public void paidPaperOrdersAsksBillingAndUnpaidGrantsNothing() throws Exception {
		SubPaperInfoActivity info = open(SubPaperInfoActivity.class, "12");
		// Waits until the price has loaded from the server before tapping, so the tap orders a
		// known product.
		waitFor(() -> info.findViewById(R.id.btnSubscribe).getVisibility() == View.VISIBLE
				&& "价格：2.0元".equals(text(info, R.id.tv_paper_info_price)));
		info.findViewById(R.id.btnSubscribe).performClick();
		AlertDialog unpaid = awaitDialog("商品购买");
		// With an unpaid answer, the dialog shows Purchase's own description of UNPAID.
		assertEquals(Purchase.getDescription(Purchase.UNPAID), shadowOf(unpaid).getMessage().toString());
		// Column 5 of an order row is its status; "new" means the order exists but was never paid,
		// so nothing is granted.
		assertEquals("new", order("12")[5]);
		assertFalse(has("subscriptions", UID, "12"));
	}

	@Test
	public void magazineIssueOrdersAsksBillingAndUnpaidGrantsNothing() throws Exception {
		SubMagazineInfoActivity mag = open(SubMagazineInfoActivity.class, "21");
		// Magazine 21 has a single issue, shown as the only cell of the grid.
		View issue = issue(mag);
		assertEquals("价格：3.0元", text(issue, R.id.price));
		issue.findViewById(R.id.btnBuy).performClick();
		awaitDialog("商品购买");
		// Column 3 of the order row holds the issue id, the same id later recorded in
		// entitlements.
		assertEquals("21_201303", order("21")[3]);
		assertEquals("new", order("21")[5]);
		assertFalse(has("entitlements", UID, "21_201303"));
		// once the issue is on the shelf, a tap shows the already-on-shelf dialog and orders nothing
		LocalPaperInfo onShelf = new LocalPaperInfo();
		onShelf.setUuid("21_201303_1");
		// A shelf paper whose msgId equals the issue id makes the screen treat the issue as
		// already downloaded.
		onShelf.setMsgId("21_201303");
		LocalPaperPersistence shelf = new LocalPaperPersistence(app);
		shelf.open();
		shelf.insert(onShelf);
		// Counting orders before the tap shows that the tap adds none.
		int orders = server.store.rows("orders").size();
		issue(mag).findViewById(R.id.btnBuy).performClick();
		idle();
		assertEquals(app.getString(R.string.mag_local_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(orders, server.store.rows("orders").size());
		// a failed payment feedback waits for its retry without holding up the screen
		long start = System.currentTimeMillis();
		// onPostExecute is called on the test thread; finishing in under 500 ms shows a failed
		// feedback does not block while waiting to retry.
		new PayFeedbackTask(mag).onPostExecute(null);
		assertTrue(System.currentTimeMillis() - start < 500);
	}

	@Test
	public void paidAnswerFromATestGrantsTheIssueAndStartsTheDownloadQuery() throws Exception {
		HashMap<String, String> paid = new HashMap<String, String>();
		paid.put("TradeID", "T1");
		paid.put("OrderId", "O1");
		paid.put("Paycode", "300000000021");
		// This answer code and trade map are what the test passes to Purchase for an order that is
		// paid.
		Purchase.answerNextOrder(102, paid);
		SubMagazineInfoActivity mag = open(SubMagazineInfoActivity.class, "21");
		issue(mag).findViewById(R.id.btnBuy).performClick();
		waitFor(() -> has("entitlements", UID, "21_201303"));
		assertEquals("paid", order("21")[5]);
		// Counts start broadcasts with productType "1"; at least one means the download query
		// began after the grant.
		waitFor(() -> {
			int n = 0;
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				n += "com.obvirio.epaper.docool.cssn.service.receiver.action.start".equals(i.getAction())
						&& "1".equals(i.getStringExtra("productType")) ? 1 : 0;
			}
			return n >= 1;
		});
		// bought: the next tap shows the already-paid dialog and orders nothing
		int orders = server.store.rows("orders").size();
		// Clears earlier dialogs so getLatestAlertDialog returns the one from the next tap.
		ShadowDialog.reset();
		issue(mag).findViewById(R.id.btnBuy).performClick();
		idle();
		assertEquals(app.getString(R.string.mag_wait_for_downing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(orders, server.store.rows("orders").size());
	}

	@Test
	public void shareScreenCountsAndAsksForAWeiboAccount() throws Exception {
		Intent intent = new Intent(app, ShareActivity.class).putExtra("img", "http://ossif.paper.example/img.do?f=p10.png")
				.putExtra("content", "今日要闻：示例");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertEquals("今日要闻：示例", text(share, R.id.common_share_edittext));
		// The counter shows the characters left: 140 minus the 7 characters of the content gives
		// 133.
		assertEquals(String.valueOf(140 - 7), text(share, R.id.common_share_textcount));
		assertEquals(View.VISIBLE, share.findViewById(R.id.common_share_imageview).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.account_configuration_msg).getVisibility());
		share.findViewById(R.id.share_choose_btn).performClick();
		// With no account configured, tapping share only toasts and the screen stays open.
		assertEquals("请先配置新浪微博账户", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		share.findViewById(R.id.account_configuration_msg).performClick();
		Intent auth = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(AuthorizeActivity.class.getName(), auth.getComponent().getClassName());
		AuthorizeActivity a = Robolectric.buildActivity(AuthorizeActivity.class, auth).setup().get();
		// AuthorizeActivity finishes straight away here, and no session exists for type 1
		// afterwards.
		assertTrue(a.isFinishing());
		assertFalse(new WeiboManager(app).isWeiboSessionVaild(1));
	}

	@Test
	public void forwardBySmsAsksTheSmsAppOrToasts() throws Exception {
		// Only constructed, never created, which is enough for showForwardMessage to build its
		// choice dialog; item 0 forwards by SMS.
		ReaderActivity reader = (ReaderActivity) Robolectric
				.buildActivity(Class.forName("com.obvirio.epaper.activities.XebPaperReaderActivity").asSubclass(ReaderActivity.class)).get();
		reader.showForwardMessage("选中的文字");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("选中的文字", sms.getStringExtra("sms_body"));

		// From here an intent no installed activity can handle fails when started, so the same
		// choice ends in the error toast.
		shadowOf(app).checkActivities(true);
		reader.showForwardMessage("选中的文字");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(app.getString(R.string.ms_forward_message_erro), ShadowToast.getTextOfLatestToast());
	}

	// --- rules ---

	@Test
	public void feedbackWithoutAValidOrderAndSignGrantsNothing() throws Exception {
		SubPaperInfoActivity info = open(SubPaperInfoActivity.class, "12");
		waitFor(() -> info.findViewById(R.id.btnSubscribe).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.btnSubscribe).performClick(); // unpaid: the order stays new
		awaitDialog("商品购买");
		// Column 0 of the order row is its bid, which the signature is built from.
		String bid = order("12")[0];
		// The sign is the md5 of bid, br, transid, waresid and the key joined in that order,
		// matching the fields feedback() sends.
		String good = md5(bid + "0" + "T" + "W" + "YOUR_APP_KEY");
		assertEquals(1, feedback("B999", "0", good));
		// Replacing the first character wherever it occurs gives a different sign of the same
		// length; like the unknown bid and br "1", it gets code 1.
		assertEquals(1, feedback(bid, "0", good.replace(good.charAt(0), good.charAt(0) == 'a' ? 'b' : 'a')));
		assertEquals(1, feedback(bid, "1", md5(bid + "1" + "T" + "W" + "YOUR_APP_KEY")));
		assertFalse(has("subscriptions", UID, "12"));
		// Only the right bid, br "0" and a matching sign give code 0 and grant the subscription.
		assertEquals(0, feedback(bid, "0", good));
		assertTrue(has("subscriptions", UID, "12"));
		assertEquals(1, feedback(bid, "0", good)); // no second grant for one order
	}

	// --- helpers ---

	/** Opens a detail screen with the extras the stand list passes. */
	private <T extends android.app.Activity> T open(Class<T> type, String pid) {
		// The same three extras the stand list passes; from is 0 for every test here.
		Intent i = new Intent(app, type).putExtra("url", NAIF + pid).putExtra("pid", pid).putExtra("from", 0);
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private View issue(SubMagazineInfoActivity mag) throws Exception {
		GridView grid = (GridView) mag.findViewById(R.id.magContentGrid);
		// getView with a null convertView builds a fresh cell on each call, so callers fetch it
		// again after a purchase or a shelf change.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		return grid.getAdapter().getView(0, null, grid);
	}

	private int feedback(String bid, String br, String sign) throws Exception {
		// transinfo carries bid, br, transid T, waresid W and the sign as JSON, the same transid
		// and waresid that go into the md5 input.
		String url = "http://api.example/adapterif/adapter/client_trans.do?canalid=C12&transinfo={\"bid\":\"" + bid
				+ "\",\"br\":\"" + br + "\",\"transid\":\"T\",\"waresid\":\"W\",\"sign\":\"" + sign + "\"}";
		return new ResponseTypeXmlParser().parse(new NetConnection(app).requestGetInputStream(url)).getResponse_code();
	}

	private String[] order(String vpid) {
		// Returns the first order of UID for the product; fail() throws when none exists, so the
		// null below is never returned.
		for (String[] r : server.store.rows("orders")) {
			if (r[1].equals(UID) && r[2].equals(vpid)) {
				return r;
			}
		}
		fail("no order of " + vpid);
		return null;
	}

	private boolean has(String table, String uid, String id) {
		// Rows are matched on column 0 for the user and column 1 for the product or issue id.
		for (String[] r : server.store.rows(table)) {
			if (r[0].equals(uid) && r[1].equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static String md5(String s) throws Exception {
		return com.obvirio.epaper.util.Common.md5(s);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike NewsTest's version, each round only runs tasks already due without moving the clock,
	 * then sleeps 20 ms; it gives up after 15 seconds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
