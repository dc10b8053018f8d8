/*
 * Part of the stand-in server (stubs/server): the stand tab's catalogue and free subscribing.
 * Data (stubs/server/data, tab-separated, '#' lines are comments):
 *   categories.tsv    cid, name, icon
 *   publications.tsv  pid, mediaType (0 paper, 1 magazine), cid, title, intro, frequency, cover, price,
 *                     chargePoint, canalId, serviceId, recommended, skinId
 *   issues.tsv        msgId, pid, pubTime (yyyy-MM-dd HH:mm:ss), title
 *   img/              covers and category icons (img.do?f=)
 * Store: subscriptions.tsv (uid, pid, time-ms), entitlements.tsv (uid, msgId); a paid item's sub.do
 * makes an order through PayApi.newOrder and answers its bid.
 * Pages: na.do tabs, rec.do / my.do / cl.do lists (block 3),
 * cat.do categories (block 10), p.do detail (block 6 + buttons), mc.do magazine issues (block 23).
 */
package server;

import server.StubServer.Request;
import server.StubServer.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StandApi {
	static final String NAIF = "http://ossif.paper.example/ossnaif/naif/";
	static final String IMG = "http://ossif.paper.example/img.do?f=";
	static final String ORDER = "http://api.example/orderif/orderif/";

	static void register(StubServer s) {
		s.route("/ossnaif/naif/na.do", req -> Response.xml("<page lastModify=\"" + lastModify(s) + "\"><block blockType=\"1\" num=\"3\">"
				+ "<item href=\"" + NAIF + "rec.do\"><text>推荐</text></item>"
				+ "<item href=\"" + NAIF + "cat.do\"><text>更多</text></item>"
				+ "<item href=\"" + NAIF + "my.do\"><text>已订阅</text></item></block></page>"));
		s.route("/ossnaif/naif/rec.do", req -> {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] p : tsv(s, "publications.tsv")) if ("1".equals(p[11])) list.add(p);
			return list(s, "推荐", list);
		});
		s.route("/ossnaif/naif/my.do", req -> {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] p : tsv(s, "publications.tsv")) if (subscribed(s, req.uid(), p[0])) list.add(p);
			return list(s, "已订阅", list);
		});
		s.route("/ossnaif/naif/cat.do", req -> {
			List<String[]> pubs = tsv(s, "publications.tsv");
			List<String[]> cats = tsv(s, "categories.tsv");
			StringBuilder sb = new StringBuilder("<page><block blockType=\"10\" num=\"" + cats.size() + "\">");
			for (String[] c : cats) {
				int n = 0;
				for (String[] p : pubs) if (p[2].equals(c[0])) n++;
				sb.append("<item id=\"").append(esc(c[0])).append("\" num=\"").append(n).append("\" href=\"").append(NAIF)
						.append("cl.do?cid=").append(esc(c[0])).append("\"><text size=\"").append(n).append("\">").append(esc(c[1]))
						.append("</text><image src=\"").append(IMG).append(esc(c[2])).append("\"/></item>");
			}
			return Response.xml(sb.append("</block></page>").toString());
		});
		s.route("/ossnaif/naif/cl.do", req -> {
			String[] cat = row(tsv(s, "categories.tsv"), req.param("cid"));
			if (cat == null) return Response.status(404);
			List<String[]> list = new ArrayList<String[]>();
			for (String[] p : tsv(s, "publications.tsv")) if (p[2].equals(cat[0])) list.add(p);
			return list(s, cat[1], list);
		});
		s.route("/ossnaif/naif/p.do", req -> detail(s, req));
		s.route("/ossnaif/naif/mc.do", req -> {
			StringBuilder items = new StringBuilder();
			int n = 0;
			String[] pub = row(tsv(s, "publications.tsv"), req.param("pid"));
			for (String[] i : tsv(s, "issues.tsv")) {
				if (pub == null || !i[1].equals(pub[0])) continue;
				n++;
				items.append("<item id=\"").append(esc(i[0])).append("\" name=\"").append(esc(i[3])).append("\" img=\"").append(IMG)
						.append(esc(pub[6])).append("\"/>");
			}
			return Response.xml("<page><block blockType=\"23\" num=\"" + n + "\">" + items + "</block></page>");
		});
		s.route("/img.do", req -> StubServer.file(new File(new File(s.data, "img"), new File(String.valueOf(req.param("f"))).getName()),
				"image/png", req));
		s.route("/orderif/orderif/sub.do", req -> {
			String uid = req.uid();
			String[] pub = row(tsv(s, "publications.tsv"), req.param("vpid"));
			if (uid == null || pub == null) return result("1", null);
			String cid = req.param("cid");
			if (Float.parseFloat(pub[7]) > 0) return result("0", PayApi.newOrder(s, uid, pub[0], cid, pub[9]));
			if (cid != null && !cid.isEmpty()) {
				entitle(s, uid, cid);
			} else if (!subscribed(s, uid, pub[0])) {
				s.store.add("subscriptions", uid, pub[0], String.valueOf(System.currentTimeMillis()));
			}
			return result("0", null);
		});
		s.route("/orderif/orderif/unsub.do", req -> {
			String uid = req.uid(), pid = req.param("vpid");
			int n = uid == null ? 0 : s.store.remove("subscriptions", r -> r[0].equals(uid) && r[1].equals(pid));
			return result(n > 0 ? "0" : "101", null);
		});
		s.route("/orderif/orderif/try.do", req -> {
			String uid = req.uid();
			String[] newest = null;
			for (String[] i : tsv(s, "issues.tsv")) {
				if (i[1].equals(req.param("vpid")) && (newest == null || i[2].compareTo(newest[2]) > 0)) newest = i;
			}
			if (uid == null || newest == null) return result("1", null);
			entitle(s, uid, newest[0]);
			return result("0", null);
		});
	}

	/** A list page: block 3, each item [image, text]. */
	static Response list(StubServer s, String title, List<String[]> pubs) {
		StringBuilder sb = new StringBuilder("<page><block blockType=\"3\" title=\"" + esc(title) + "\" num=\"" + pubs.size() + "\">");
		for (String[] p : pubs) {
			sb.append("<item id=\"").append(esc(p[0])).append("\" title=\"").append(esc(p[3])).append("\" mediaType=\"").append(esc(p[1]))
					.append("\" href=\"").append(NAIF).append("p.do?pid=").append(esc(p[0])).append("\"><image src=\"").append(IMG)
					.append(esc(p[6])).append("\"/><text>").append(esc(p[4])).append("</text></item>");
		}
		return Response.xml(sb.append("</block></page>").toString());
	}

	/** Paper or magazine detail: block 6 (item, order when paid, contentlist for a free magazine, recommend) and buttons. */
	static Response detail(StubServer s, Request req) throws IOException {
		List<String[]> pubs = tsv(s, "publications.tsv");
		String[] p = row(pubs, req.param("pid"));
		if (p == null) return Response.status(404);
		boolean magazine = "1".equals(p[1]);
		boolean sub = !magazine && subscribed(s, req.uid(), p[0]);
		String contentList = NAIF + "mc.do?pid=" + p[0];
		StringBuilder sb = new StringBuilder("<page><block blockType=\"6\">");
		sb.append("<item id=\"").append(esc(p[0])).append("\" title=\"").append(esc(p[3])).append("\" type=\"").append(esc(p[1]))
				.append("\" subscribe=\"").append(sub ? 1 : 0).append("\"><image src=\"").append(IMG).append(esc(p[6]))
				.append("\"/><text name=\"简介\">").append(esc(p[4])).append("</text><text name=\"发送频率\">").append(esc(p[5]))
				.append("</text></item>");
		if (Float.parseFloat(p[7]) > 0) {
			sb.append("<order><class fee_type=\"1\" content_list_url=\"").append(magazine ? contentList : "").append("\"><canal id=\"")
					.append(esc(p[9])).append("\" serviceId=\"").append(esc(p[10])).append("\" canal_serviceId=\"").append(esc(p[8]))
					.append("\" fee_factor=\"1\" fee_price=\"").append(esc(p[7])).append("\"/></class></order>");
		} else if (magazine) {
			sb.append("<contentlist url=\"").append(contentList).append("\"/>");
		}
		sb.append("<recommend>");
		for (String[] o : pubs) {
			if (o[2].equals(p[2]) && !o[0].equals(p[0])) {
				sb.append("<item id=\"").append(esc(o[0])).append("\" title=\"").append(esc(o[3])).append("\" href=\"").append(NAIF)
						.append("p.do?pid=").append(esc(o[0])).append("\" img=\"").append(IMG).append(esc(o[6])).append("\"/>");
			}
		}
		sb.append("</recommend></block>");
		if (sub) {
			sb.append("<button buttonType=\"1003\" name=\"退订\" href=\"").append(ORDER).append("unsub.do?cr=0&amp;vpid=").append(esc(p[0])).append("\"/>");
		} else {
			sb.append("<button buttonType=\"1002\" name=\"试读\" href=\"").append(ORDER).append("try.do?vpid=").append(esc(p[0])).append("\"/>");
		}
		return Response.xml(sb.append("</page>").toString());
	}

	static boolean subscribed(StubServer s, String uid, String pid) {
		if (uid == null) return false;
		for (String[] r : s.store.rows("subscriptions")) if (r[0].equals(uid) && r[1].equals(pid)) return true;
		return false;
	}

	static void entitle(StubServer s, String uid, String msgId) {
		for (String[] r : s.store.rows("entitlements")) if (r[0].equals(uid) && r[1].equals(msgId)) return;
		s.store.add("entitlements", uid, msgId);
	}

	static Response result(String code, String bid) {
		return Response.xml("<response result=\"" + code + "\"" + (bid == null ? "" : " bid=\"" + esc(bid) + "\"") + "/>");
	}

	/** The catalogue's version: the newest modification time of its files. */
	static long lastModify(StubServer s) {
		long last = 0;
		for (String name : new String[] { "categories.tsv", "publications.tsv", "issues.tsv" }) {
			last = Math.max(last, new File(s.data, name).lastModified());
		}
		return last;
	}

	static List<String[]> tsv(StubServer s, String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(s.data, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		}
		return rows;
	}

	static String[] row(List<String[]> rows, String id) {
		for (String[] r : rows) if (r[0].equals(id)) return r;
		return null;
	}

	static String esc(String text) {
		return StubServer.esc(text);
	}
}
