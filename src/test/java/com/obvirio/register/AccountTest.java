/*
 * Drives the app's account screens (login, registration, password reset, personal data, password
 * change and logout) under Robolectric with a paused main looper, against a StubServer started
 * fresh for each test. Each test seeds the server's store with account rows first and reads the
 * store afterwards to check what the app sent. Each screen is built from the intent its
 * predecessor started and is filled and pressed with type and click, and results are handed back
 * with receiveResult. Requests finish in background tasks, so each step waits through awaitToast
 * for the toast the screen shows, and click clears earlier toasts first so that a wait matches
 * only the step just taken. The last tests check the Utils rules the screens rely on.
 */
package com.obvirio.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.ViewMoreSettingsActivity;
import com.obvirio.epaper.util.Utils;
import com.obvirio.register.activity.EditPersonalDataActivity;
import com.obvirio.register.activity.LoginActivity;
import com.obvirio.register.activity.ModifyPswActivity;
import com.obvirio.register.activity.PersonalActivity;
import com.obvirio.register.activity.RegisterActivity;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import server.StubServer;

/** The account jobs through the app's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountTest {
	/**
	 * A new empty folder for each test, removed afterwards, holds the server's store, so rows one
	 * test adds never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Host.init();
		// The data path is relative to the working directory, so the tests must run from the
		// folder that contains stubs.
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder("store"));
	}

	@After
	public void tearDown() {
		// Runs after every test, failed or not, so no server is left running into the next test.
		server.stop();
	}

	// --- jobs ---

	@Test
	public void registerWithCode() {
		// U1 exists so that registering its mobile later hits the duplicate check; the new account
		// then becomes U2, because reg.do names it "U" plus the row count plus one (1 + 1).
		server.store.add("accounts", "U1", "13800000001", Utils.getMD5Str("abc123"), "", "", "", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_reg);
		// Registration is started for a result, and the intent is kept so the outcome can be
		// handed back to the login screen at the end.
		Intent toReg = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toReg).setup().get();
		type(reg, R.id.mobile, "13800000002");
		click(reg, R.id.btn_verify);
		awaitToast("短信已发送");
		Button verify = reg.findViewById(R.id.btn_verify);
		// The button stays disabled while its countdown runs; advancing the main looper by 61 s,
		// one second past the 60 s count, enables it again.
		assertFalse(verify.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(verify.isEnabled());
		click(reg, R.id.btn_verify); // the server counts 60 s since the last code
		awaitToast("发送过于频繁,请休息一下~");
		// The code is column 1 of the only codes row (device id, code, time); the second request
		// was refused, so the first code is still the valid one.
		String code = server.store.rows("codes").get(0)[1];

		// Each attempt below changes a field or two so that one check fails, and the last attempt
		// has every field valid.
		type(reg, R.id.verify, "000000");
		type(reg, R.id.pwd, "abc123");
		type(reg, R.id.pwd_confirm, "abc123");
		click(reg, R.id.btn_reg);
		awaitToast("效验码错误");
		type(reg, R.id.verify, code);
		// With the right code in place, the U1 mobile reaches reg.do's duplicate check, which
		// comes after its code check.
		type(reg, R.id.mobile, "13800000001");
		click(reg, R.id.btn_reg);
		awaitToast("手机号已被注册");
		type(reg, R.id.mobile, "13800000002");
		// The "#" breaks the letters-and-digits rule named in the toast, although the length of 6
		// is within 4 to 16.
		type(reg, R.id.pwd, "ab#123");
		type(reg, R.id.pwd_confirm, "ab#123");
		click(reg, R.id.btn_reg);
		awaitToast("密码格式有误,请输入4~16位字母数字组合");
		type(reg, R.id.pwd, "abc123");
		type(reg, R.id.pwd_confirm, "ABC123");
		click(reg, R.id.btn_reg);
		awaitToast("两次输入密码不一致");
		type(reg, R.id.pwd_confirm, "abc123");
		click(reg, R.id.btn_reg);
		awaitToast("恭喜您,注册成功!");
		assertTrue(reg.isFinishing());

		// Passing the registration screen's result to the login screen fills in the new mobile and
		// password.
		shadowOf(login).receiveResult(toReg, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("13800000002", text(login, R.id.log_mobile));
		assertEquals("abc123", text(login, R.id.log_psw));
		assertEquals("13800000002", server.store.find("accounts", 0, "U2")[1]);
	}

	@Test
	public void loginWrongThenRight() {
		// The password column holds the MD5 of abc123, and login.do compares it with the pw
		// parameter exactly as sent, so the success below shows that the app sends the MD5 and not
		// the typed text.
		server.store.add("accounts", "U1", "13800000001", Utils.getMD5Str("abc123"), "a@b.cn", "1", "1990-01-05", "Road 1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.log_mobile, "13800000001");
		type(login, R.id.log_psw, "wrong1");
		click(login, R.id.btn_log);
		awaitToast("用户名或密码错误");
		// A failed login stores no personal data: mobile stays null.
		assertNull(PersonalDataUtils.getPersonalData(login).mobile);
		type(login, R.id.log_psw, "abc123");
		click(login, R.id.btn_log);
		awaitToast("登陆成功");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		PersonalData data = PersonalDataUtils.getPersonalData(login);
		assertEquals("U1", data.uid);
		assertEquals("13800000001", data.mobile);
		assertEquals("1", data.isOnline);
		assertEquals("Road 1", data.address);

		// a reply without a result is shown as a network fault
		server.route("/accountif/account/login.do", req -> StubServer.Response.xml("<response show_info=\"\"/>"));
		// A new login screen is needed because the first one finished on success.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.log_mobile, "13800000001");
		type(login, R.id.log_psw, "abc123");
		click(login, R.id.btn_log);
		awaitToast("网络异常请稍后重试");
		// After the network-fault toast the screen stays open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgotPassword() {
		server.store.add("accounts", "U1", "13800000001", Utils.getMD5Str("abc123"), "", "", "", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_getpsw);
		Intent toReset = shadowOf(login).getNextStartedActivityForResult().intent;
		ModifyPswActivity reset = Robolectric.buildActivity(ModifyPswActivity.class, toReset).setup().get();
		type(reset, R.id.chpw_mobile, "13800000001");
		click(reset, R.id.btn_vertical);
		awaitToast("短信已发送");
		type(reset, R.id.chpw_vertical, server.store.rows("codes").get(0)[1]);
		type(reset, R.id.chpw_psw, "new456");
		type(reset, R.id.chpw_confirm, "new456");
		click(reset, R.id.btn_chpw);
		awaitToast("请登录");
		shadowOf(login).receiveResult(toReset, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		// The reset screen's result puts the mobile back into the login field, and the password is
		// then typed fresh.
		assertEquals("13800000001", text(login, R.id.log_mobile));

		// The old password no longer matches because pf.do replaced column 2 with the npw
		// parameter.
		type(login, R.id.log_psw, "abc123");
		click(login, R.id.btn_log);
		awaitToast("用户名或密码错误");
		type(login, R.id.log_psw, "new456");
		click(login, R.id.btn_log);
		awaitToast("登陆成功");
	}

	@Test
	public void personalDataViewAndEdit() {
		PersonalActivity personal = loginAndOpenPersonal();
		assertEquals("13800000001", text(personal, R.id.show_personal_account));
		assertEquals("U1", text(personal, R.id.show_personal_id));
		// loginAndOpenPersonal seeds sex "0", which is shown as 男; "1" is shown as 女 at the end.
		assertEquals("男", text(personal, R.id.show_personal_sex));
		assertEquals("1990-01-05", text(personal, R.id.show_personal_birthday));

		click(personal, R.id.show_personal_modify_personal_data);
		Intent toEdit = shadowOf(personal).getNextStartedActivityForResult().intent;
		EditPersonalDataActivity edit = Robolectric.buildActivity(EditPersonalDataActivity.class, toEdit).setup().get();
		// only the address: the stored birthday, already padded, goes back as it is
		type(edit, R.id.more_address, "Street 8");
		click(edit, R.id.more_btn_ok);
		awaitToast("修改成功");
		// mi.do writes every field it receives, so an unchanged column 5 shows that the app sent
		// the stored birthday back.
		assertEquals("1990-01-05", server.store.find("accounts", 0, "U1")[5]);

		edit = Robolectric.buildActivity(EditPersonalDataActivity.class, toEdit).setup().get();
		type(edit, R.id.more_email, "c@d.cn");
		((RadioGroup) edit.findViewById(R.id.more_radiogroup)).check(R.id.sex_female);
		type(edit, R.id.more_birthday, "1991-2-3");
		type(edit, R.id.more_address, "Street 9");
		click(edit, R.id.more_btn_ok);
		awaitToast("修改成功");
		String[] acc = server.store.find("accounts", 0, "U1");
		assertEquals("c@d.cn", acc[3]);
		assertEquals("1", acc[4]);
		// mi.do stores bd as received, so "1991-02-03" shows that the app pads month and day to
		// two digits before sending the typed "1991-2-3".
		assertEquals("1991-02-03", acc[5]);
		assertEquals("Street 9", acc[6]);

		shadowOf(personal).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
		assertEquals("c@d.cn", text(personal, R.id.show_personal_email));
		assertEquals("女", text(personal, R.id.show_personal_sex));
		// The personal screen shows the birthday as typed, unpadded, not as the server stored it.
		assertEquals("1991-2-3", text(personal, R.id.show_personal_birthday));
		assertEquals("Street 9", text(personal, R.id.show_personal_address));
	}

	@Test
	public void changePassword() {
		PersonalActivity personal = loginAndOpenPersonal();
		// With ut=1, mi.do compares opw with column 2 and answers 116 on a mismatch; the test
		// expects the failed-change toast for that answer.
		changePassword(personal, "bad999");
		awaitToast("旧密码输入错误，密码修改失败");
		changePassword(personal, "abc123");
		awaitToast("密码修改成功");
		// Column 2 ends as the MD5 of new456, so the app sends the new password hashed, as it does
		// at login.
		assertEquals(Utils.getMD5Str("new456"), server.store.find("accounts", 0, "U1")[2]);
	}

	@Test
	public void logout() {
		PersonalActivity personal = loginAndOpenPersonal();
		click(personal, R.id.personal_exit);
		// The exit click opens a confirm dialog, and logout is checked after its positive button
		// is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work posted by the confirm click runs before the checks.
		idle();
		assertNull(PersonalDataUtils.getPersonalData(personal).mobile);
		assertEquals("", text(personal, R.id.show_personal_account));

		// Once logged out, the more tab's login row starts LoginActivity, whereas after a login it
		// starts PersonalActivity (see loginAndOpenPersonal).
		assertEquals(LoginActivity.class.getName(), clickLoginRow().getComponent().getClassName());
	}

	// --- rules the jobs rest on ---

	@Test
	public void checks() {
		// Mixed case passes, while three characters are too short and a space is not allowed, in
		// line with the 4~16 letters-and-digits toast at registration.
		assertTrue(Utils.checkPwd("abC123"));
		assertFalse(Utils.checkPwd("abc"));
		assertFalse(Utils.checkPwd("abc 123"));
		assertTrue(Utils.isMobileNum("13800000001"));
		assertFalse(Utils.isMobileNum("1380000000a"));
		assertTrue(Utils.isEmail("a.b@c.cn"));
		assertFalse(Utils.isEmail("a@b"));
		// The expected digest is lower-case hex, 32 digits long.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.getMD5Str("123456"));
	}

	@Test
	public void encryptModeIsDesHexWithTheKey() throws Exception {
		// An 11-byte mobile pads under PKCS5 to two 8-byte DES blocks, which is 16 bytes and so 32
		// hex digits.
		String hex = Utils.encryptMode("13800000001", "CHANGEME");
		assertTrue(hex.matches("[0-9a-f]{32}"));
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// The 8 bytes of the key text form the DES key.
		des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CHANGEME".getBytes())));
		byte[] raw = new byte[16];
		// Each pair of hex digits becomes one byte again.
		for (int i = 0; i < 16; i++) raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// Decrypting back to the mobile shows that encryptMode is DES in ECB mode with PKCS5
		// padding, keyed by its second argument and written as lower-case hex.
		assertEquals("13800000001", new String(des.doFinal(raw)));
	}

	@Test
	public void getUrlAndPaserXml() {
		// A LinkedHashMap keeps the parameters in insertion order, so the order of the query
		// string is fixed.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("ln", "138");
		params.put("as", Utils.encode("a b"));
		// The space arrives as "+": encode form-encodes it, and getURL adds the value as given,
		// since a second encoding would have turned "+" into "%2B".
		assertEquals("http://api.example/a.do?ln=138&as=a+b", Utils.getURL("http://api.example/a.do", params));

		// The root element's attributes and the text of its child elements both become map
		// entries.
		HashMap<String, String> map = Utils.parseXml(new ByteArrayInputStream(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><response result=\"0\" user_id=\"U1\"><email>a@b.cn</email></response>".getBytes()));
		assertEquals("0", map.get("result"));
		assertEquals("U1", map.get("user_id"));
		assertEquals("a@b.cn", map.get("email"));
		// Unfinished XML gives null rather than an empty map.
		assertNull(Utils.parseXml(new ByteArrayInputStream("<response".getBytes())));
	}

	// --- helpers ---

	private PersonalActivity loginAndOpenPersonal() {
		server.store.add("accounts", "U1", "13800000001", Utils.getMD5Str("abc123"), "a@b.cn", "0", "1990-01-05", "Road 1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.log_mobile, "13800000001");
		type(login, R.id.log_psw, "abc123");
		click(login, R.id.btn_log);
		awaitToast("登陆成功");
		Intent next = clickLoginRow();
		// After login, the more tab's login row leads to the personal screen.
		assertEquals(PersonalActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PersonalActivity.class, next).setup().get();
	}

	/** The more tab's login row (LoginUtils.go2LoginPage); returns the screen it starts. */
	private static Intent clickLoginRow() {
		ViewMoreSettingsActivity more = Robolectric.buildActivity(ViewMoreSettingsActivity.class).setup().get();
		ListView rows = more.findViewById(R.id.settings_item_listview);
		// Position 0 is the login row.
		rows.performItemClick(null, 0, 0);
		// The row starts its screen without asking for a result, so getNextStartedActivity returns
		// it rather than the ForResult variant.
		return shadowOf(more).getNextStartedActivity();
	}

	private void changePassword(PersonalActivity personal, String old) {
		click(personal, R.id.show_personal_modify_password);
		// The latest dialog is the one opened by the click just above.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.modify_old_pwd)).setText(old);
		((EditText) dialog.findViewById(R.id.modify_new_pwd)).setText("new456");
		((EditText) dialog.findViewById(R.id.modify_pwd_confirm)).setText("new456");
		// The caller waits for the resulting toast; the toasts were already cleared by the click
		// at the top.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		// Clears the toasts shown so far, so that awaitToast after this click cannot match a toast
		// with the same text from an earlier step.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (bounded) for the background task's toast, idling the main looper. */
	private static void awaitToast(String text) {
		BooleanSupplier shown = () -> ShadowToast.showedToast(text);
		// Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s of sleep
		// at most. The sleep gives the background task time to finish, and the idle runs what it
		// posted so that the toast appears.
		for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The failure message names the latest toast, to show what appeared instead.
		assertTrue("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast(), shown.getAsBoolean());
	}
}
