/*
 * Robolectric tests of the core layer. Each test runs against a StubServer started over a
 * temporary store folder. One extra route echoes request headers and a parameter, so the net tests
 * can see exactly what arrived. The tests check expression SQL, reopening the shared database,
 * request identity and URL encoding, the mapping of failures to NetworkConnectionException types,
 * and md5 output.
 */
package com.obvirio.epaper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.file.Md5Sum;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the core layer: SQL expressions, the shared database, the net layer, md5. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// A fresh server and folder for each test keeps stored data from leaking between tests.
		server = StubServer.startAndPoint(StubServer.defaultData(), tmp.newFolder("store"));
		// echoes what arrived: the headers and the decoded parameter q
		server.route("/core/echo", req -> StubServer.Response.xml("<r uid=\"" + req.headers.get("uid") + "\" did=\""
				+ req.headers.get("did") + "\">" + StubServer.esc(req.param("q")) + "</r>"));
	}

	@After
	public void tearDown() {
		// Stopping the server here pairs with the start in setUp, so the next test can start its
		// own.
		server.stop();
	}

	@Test
	public void expressionSelectsAllRowsOrEscapedTerms() {
		// An expression with no terms yields null rather than an empty string.
		assertNull(new Expression().toSql());
		Expression e = new Expression();
		e.eq("msgId", "it's");
		e.eq("position", 3);
		// Terms are joined with AND. Strings are quoted and their single quotes doubled, so it's
		// becomes 'it''s', while the number 3 stays unquoted.
		assertEquals("msgId='it''s' AND position=3", e.toSql());
	}

	@Test
	public void sharedDatabaseReopensAfterCloseDB() {
		LocalPaperPersistence persistence = new LocalPaperPersistence(context);
		persistence.open();
		LocalPaperInfo paper = new LocalPaperInfo();
		paper.setUuid("m1_1");
		paper.setMsgId("m1");
		paper.setSubTitles(new String[] { "a", "b" });
		persistence.insert(paper);
		// A second DatabaseHelper closes the database that persistence also uses. That is why open
		// is called again before the query, and the query must then still find the row.
		new DatabaseHelper(context).closeDB();

		persistence.open();
		Expression byMsgId = new Expression();
		byMsgId.eq(DatabaseHelper.LocalPaperColumns.msgId.toString(), "m1");
		List papers = persistence.query(byMsgId);
		assertEquals(1, papers.size());
		// The two-element subTitles array must survive storage and come back with length 2.
		assertEquals(2, ((LocalPaperInfo) papers.get(0)).getSubTitles().length);
	}

	@Test
	public void requestSendsIdentityAndEncodesTheUrl() throws Exception {
		new ConfigureManager(context).saveUIDtoPreference("U7");
		// The phone-state permission is granted so the device id DEV1 can be read and sent as the
		// did header.
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("DEV1");

		String json = "{\"bid\":\"b 1\",\"l\":[\"x|y\"]}";
		InputStream in = new NetworkRequest(context).buildRequestInputStream(
				"http://core.example/core/echo?q=" + json + "%41", "GET", null);
		String body = new String(in.readAllBytes(), "UTF-8");
		// the raw JSON arrives intact, an existing %41 is not encoded again
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r uid=\"U7\" did=\"DEV1\">"
				+ StubServer.esc(json + "A") + "</r>", body);
	}

	@Test
	public void failuresBecomeNetworkConnectionExceptions() throws Exception {
		NetworkRequest request = new NetworkRequest(context);
		try {
			// The path has no route on the stub server, so the HTTP failure is reported as
			// MSG_HTTP_ERROR.
			request.buildRequestInputStream("http://core.example/core/none.do", "GET", null);
			fail();
		} catch (NetworkConnectionException e) {
			assertEquals(NetworkRequest.MSG_HTTP_ERROR, e.getMsgType());
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network comes after the first request so that the HTTP case still
		// had connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			// The echo route exists, so this failure can only come from the missing network, which
			// is reported as MSG_NO_NETWORK.
			request.buildRequestInputStream("http://core.example/core/echo", "GET", null);
			fail();
		} catch (NetworkConnectionException e) {
			assertEquals(NetworkRequest.MSG_NO_NETWORK, e.getMsgType());
		}
	}

	@Test
	public void md5IsLowerCaseHex() throws Exception {
		// This is the standard MD5 test vector for abc, written as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Common.md5("abc"));
		// the file checksum has the same standard form, from bytes and from a file
		File f = tmp.newFile("abc.txt");
		Files.write(f.toPath(), "abc".getBytes("UTF-8"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Sum.getMd5CheckValue("abc".getBytes("UTF-8")));
		// The byte-array and file-path variants must match the string form exactly.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Sum.getMd5CheckValue(f.getPath()));
	}
}
