/*
 * Part of the stand-in server (stubs/server): the account requests under /accountif/account/
 * (hosts api.example and account.example). Accounts, codes and sessions live in the store:
 *   accounts.tsv  user_id, mobile, md5(password), email, sex, birthday, address
 *   codes.tsv     did, code, time in ms   (no SMS can be sent: the code is kept here and printed)
 *   sessions.tsv  did, user_id            (who last logged in from a device)
 * Every answer carries result and show_info, as the app's account screens expect.
 */
package server;

import server.StubServer.Request;
import server.StubServer.Response;

import java.util.Random;

public class AccountApi {
	static final String BASE = "/accountif/account/";
	static final long CODE_INTERVAL = 60000;
	static final Random RANDOM = new Random();

	static void register(StubServer s) {
		// the verification code, kept by device id (the mobile comes encrypted with a key per screen)
		s.route(BASE + "gvc.do", req -> {
			String did = did(req);
			String[] row = s.store.find("codes", 0, did);
			long now = System.currentTimeMillis();
			if (row != null && now - Long.parseLong(row[2]) < CODE_INTERVAL) return answer("113", "");
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			s.store.remove("codes", r -> r[0].equals(did));
			s.store.add("codes", did, code, String.valueOf(now));
			System.out.println("[stand-in SMS] verification code for device " + did + ": " + code);
			return answer("0", "");
		});
		s.route(BASE + "reg.do", req -> {
			String mobile = trim(req.param("mbe"));
			if (!codeOk(s, req)) return answer("112", "");
			if (s.store.find("accounts", 1, mobile) != null) return answer("111", "");
			String uid = "U" + (s.store.rows("accounts").size() + 1);
			s.store.add("accounts", uid, mobile, clean(req.param("pw")), "", "", "", "");
			s.store.remove("codes", r -> r[0].equals(did(req)));
			return answer("0", " user_mobile=\"" + StubServer.esc(mobile) + "\"");
		});
		s.route(BASE + "login.do", req -> {
			String[] acc = s.store.find("accounts", 1, trim(req.param("ln")));
			if (acc == null || !acc[2].equals(req.param("pw"))) return answer("114", "");
			s.store.remove("sessions", r -> r[0].equals(did(req)));
			s.store.add("sessions", did(req), acc[0]);
			return answer("0", " user_id=\"" + StubServer.esc(acc[0]) + "\" user_mobile=\"" + StubServer.esc(acc[1])
					+ "\" email=\"" + StubServer.esc(acc[3]) + "\" sex=\"" + StubServer.esc(acc[4])
					+ "\" birthday=\"" + StubServer.esc(acc[5]) + "\" address=\"" + StubServer.esc(acc[6]) + "\"");
		});
		// forgot password: code, then the new password
		s.route(BASE + "pf.do", req -> {
			if (!codeOk(s, req)) return answer("112", "");
			String[] acc = s.store.find("accounts", 1, trim(req.param("mbe")));
			if (acc == null) return answer("115", "");
			s.store.update("accounts", acc, 2, clean(req.param("npw")));
			s.store.remove("codes", r -> r[0].equals(did(req)));
			return answer("0", "");
		});
		// personal data (ut=0) or password (ut=1) of the account behind the uid header, else the device's last login
		s.route(BASE + "mi.do", req -> {
			String[] acc = req.uid() == null ? null : s.store.find("accounts", 0, req.uid());
			if (acc == null) {
				String[] session = s.store.find("sessions", 0, did(req));
				acc = session == null ? null : s.store.find("accounts", 0, session[1]);
			}
			if (acc == null) return answer("116", "");
			if ("1".equals(req.param("ut"))) {
				if (!acc[2].equals(req.param("opw"))) return answer("116", "");
				s.store.update("accounts", acc, 2, clean(req.param("npw")));
			} else {
				s.store.update("accounts", acc, 3, clean(req.param("email")));
				s.store.update("accounts", acc, 4, clean(req.param("sex")));
				s.store.update("accounts", acc, 5, clean(req.param("bd")));
				s.store.update("accounts", acc, 6, clean(req.param("as")));
			}
			return answer("0", "");
		});
	}

	static boolean codeOk(StubServer s, Request req) {
		String[] row = s.store.find("codes", 0, did(req));
		return row != null && row[1].equals(trim(req.param("verify")));
	}

	static String did(Request req) {
		return clean(req.param("did"));
	}

	static String trim(String v) {
		return clean(v).trim();
	}

	/** A value as the store can hold it (no tabs or line breaks). */
	static String clean(String v) {
		return v == null ? "" : v.replaceAll("[\t\r\n]", " ");
	}

	static Response answer(String result, String more) {
		return Response.xml("<response result=\"" + result + "\" show_info=\"\"" + more + "/>");
	}
}
