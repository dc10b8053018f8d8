/*
 * Part of the stand-in server (stubs/server): orders of paid items and the billing feedback.
 * Store:
 *   orders.tsv  bid, uid, vpid, cid ("" for a paper subscription), canalid, state (new / paid)
 * sub.do (StandApi) creates the order of a paid item through newOrder and answers its bid; the app
 * then asks the carrier billing and, when paid, sends client_trans.do, which checks the order and
 * the sign md5(bid + br + transid + waresid + app key) and grants what was ordered.
 */
package server;

import server.StubServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayApi {
	static final String APP_KEY = "YOUR_APP_KEY";
	static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

	static void register(StubServer s) {
		s.route("/adapterif/adapter/client_trans.do", req -> {
			Map<String, String> t = new HashMap<String, String>();
			String info = req.param("transinfo");
			if (info != null) {
				Matcher m = FIELD.matcher(info);
				while (m.find()) t.put(m.group(1), m.group(2));
			}
			String bid = t.get("bid");
			String[] order = bid == null ? null : s.store.find("orders", 0, bid);
			if (order == null || !"0".equals(t.get("br")) || !"new".equals(order[5])) return result("1");
			String sign = md5(bid + t.get("br") + t.get("transid") + t.get("waresid") + APP_KEY);
			if (!sign.equals(t.get("sign"))) return result("1");
			s.store.update("orders", order, 5, "paid");
			grant(s, order[1], order[2], order[3]);
			return result("0");
		});
	}

	/** A new order of a paid item; returns its bid. */
	static String newOrder(StubServer s, String uid, String vpid, String cid, String canalid) {
		String bid = "B" + (s.store.rows("orders").size() + 1);
		s.store.add("orders", bid, uid == null ? "" : uid, vpid == null ? "" : vpid, cid == null ? "" : cid,
				canalid == null ? "" : canalid, "new");
		return bid;
	}

	/** Grants what was ordered: the paper's subscription, or the magazine issue (cid) as in StandApi. */
	static void grant(StubServer s, String uid, String vpid, String cid) {
		if (!cid.isEmpty()) StandApi.entitle(s, uid, cid);
		else if (!StandApi.subscribed(s, uid, vpid)) s.store.add("subscriptions", uid, vpid, String.valueOf(System.currentTimeMillis()));
	}

	static Response result(String code) {
		return Response.xml("<response result=\"" + code + "\"/>");
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
