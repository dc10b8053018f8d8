/*
 * Part of the stand-in server (stubs/server): delivery to the device.
 *   /req/mncp/npdis/uid.do      the device's uid
 *   /req/mncp/npdis/dl_inq.do   the issues due for the uid (header "uid"): the issues of its
 *                               subscriptions (store subscriptions.tsv: uid, pid, time in ms; the
 *                               newest issue at subscription time and every later one) and its
 *                               single issues (store entitlements.tsv: uid, [pid,] msgId last),
 *                               filtered by pt (the publication's mediaType), less the issues
 *                               that the uid reported delivered (stats.tsv, result 0); always with
 *                               <time value="1800"/>, and <free value="1"/> when the hour of the
 *                               server's clock is in the carrier's free hours (data/free_hours.txt:
 *                               "from-to", to excluded, may pass midnight)
 *   /files/<msgId>.xeb          the paper file of an issue in data/issues.tsv at the time of the
 *                               request, built from the data folder (Range gives 206)
 *   /dss/mncp/dss/stat_rep.do   a download statistic, kept in store stats.tsv (uid, type, name,
 *                               productId, msgId, result, rd, time in ms)
 * Catalogue: data/publications.tsv and data/issues.tsv (columns found by their "# " header line).
 * Paper contents: data/paper_articles.tsv (pid or *, category, title, summary, paragraphs split by
 * "|"); the cover is the publication's image from data/img. The paper file is the reader's
 * container, written once per issue by PaperFile (a magazine when the publication's mediaType is 1).
 */
package server;

import server.StubServer.Request;
import server.StubServer.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeliveryApi {
	static final String HOST = "http://mobile.epaper.example";
	static final int INTERVAL = 1800;

	static void register(StubServer s) {
		// A uid per device id ("did" header); a known uid is handed back as it is.
		s.route("/req/mncp/npdis/uid.do", req -> {
			String uid = req.uid();
			if (uid == null || s.store.find("uids", 0, uid) == null) {
				String did = req.headers.get("did");
				String[] row = did == null ? null : s.store.find("uids", 1, did);
				if (row == null) {
					row = new String[] { "D" + (s.store.rows("uids").size() + 1), did == null ? "" : did };
					s.store.add("uids", row);
				}
				uid = row[0];
			}
			return Response.xml("<response result=\"0\" user_id=\"" + StubServer.esc(uid) + "\"/>");
		});

		File dir;
		try {
			dir = Files.createTempDirectory("stub-xeb").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		dir.deleteOnExit();
		s.route("/req/mncp/npdis/dl_inq.do", req -> inquiry(s, dir, req));

		s.route("/dss/mncp/dss/stat_rep.do", req -> {
			s.store.add("stats", nz(req.uid()), nz(req.param("type")), nz(req.param("name")), nz(req.param("productId")),
					nz(req.param("msgId")), nz(req.param("result")), nz(req.param("rd")),
					String.valueOf(System.currentTimeMillis()));
			return Response.xml("<response result=\"0\"/>");
		});

		s.route("/files/", req -> {
			for (Map<String, String> issue : table(s, "issues.tsv")) {
				if (req.path.equals("/files/" + issue.get("msgId") + ".xeb")) {
					return StubServer.file(paper(s, dir, issue), "application/octet-stream", req);
				}
			}
			return Response.status(404);
		});
	}

	static Response inquiry(StubServer s, File dir, Request req) throws IOException {
		String uid = req.uid();
		List<String> pts = req.param("pt") == null ? null : Arrays.asList(req.param("pt").split(","));
		Map<String, Map<String, String>> pubs = new HashMap<String, Map<String, String>>();
		for (Map<String, String> p : table(s, "publications.tsv")) pubs.put(p.get("pid"), p);
		List<Map<String, String>> issues = table(s, "issues.tsv");
		issues.sort((a, b) -> time(a.get("pubTime")).compareTo(time(b.get("pubTime"))));

		Map<String, Map<String, String>> due = new LinkedHashMap<String, Map<String, String>>();
		for (String[] sub : s.store.rows("subscriptions")) {
			if (uid == null || !uid.equals(sub[0])) continue;
			String at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(Long.parseLong(sub[2])));
			Map<String, String> newestBefore = null;
			for (Map<String, String> issue : issues) {
				if (!sub[1].equals(issue.get("pid"))) continue;
				if (time(issue.get("pubTime")).compareTo(at) <= 0) newestBefore = issue;
				else due.put(issue.get("msgId"), issue);
			}
			if (newestBefore != null) due.put(newestBefore.get("msgId"), newestBefore);
		}
		for (String[] ent : s.store.rows("entitlements")) {
			if (uid == null || !uid.equals(ent[0])) continue;
			for (Map<String, String> issue : issues) {
				if (issue.get("msgId").equals(ent[ent.length - 1])) due.put(issue.get("msgId"), issue);
			}
		}

		for (String[] stat : s.store.rows("stats")) {
			if (stat[0].equals(uid) && "0".equals(stat[5])) due.remove(stat[4]);
		}

		StringBuilder sb = new StringBuilder("<response result=\"0\"><time value=\"" + INTERVAL + "\"/>");
		if (freeTime(s)) sb.append("<free value=\"1\"/>");
		for (Map<String, String> issue : due.values()) {
			Map<String, String> pub = pubs.get(issue.get("pid"));
			if (pub == null) continue;
			String type = nz(pub.get("mediaType")).isEmpty() ? "0" : pub.get("mediaType");
			if (pts != null && !pts.contains(type)) continue;
			String skin = nz(pub.get("skinId")).isEmpty() ? "0" : pub.get("skinId");
			sb.append("<item msgId=\"").append(StubServer.esc(issue.get("msgId")))
					.append("\" name=\"").append(StubServer.esc(issue.get("title")))
					.append("\" href=\"").append(HOST).append("/files/").append(StubServer.esc(issue.get("msgId"))).append(".xeb")
					.append("\" productId=\"").append(StubServer.esc(pub.get("pid")))
					.append("\" productName=\"").append(StubServer.esc(pub.get("title")))
					.append("\" time=\"").append(time(issue.get("pubTime")))
					.append("\" filesize=\"").append(paper(s, dir, issue).length())
					.append("\" SkinId=\"").append(skin)
					.append("\" pt=\"").append(type).append("\" repeat=\"1\" point=\"0\" vType=\"").append(type).append("\"/>");
		}
		return Response.xml(sb.append("</response>").toString());
	}

	/** Whether the server clock's hour is in the free hours of data/free_hours.txt ("from-to"). */
	static boolean freeTime(StubServer s) throws IOException {
		File f = new File(s.data, "free_hours.txt");
		if (!f.isFile()) return false;
		int now = java.time.LocalTime.now().getHour();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || !line.contains("-")) continue;
			String[] hours = line.split("-");
			int from = Integer.parseInt(hours[0].trim()), to = Integer.parseInt(hours[1].trim());
			return from <= to ? now >= from && now < to : now >= from || now < to;
		}
		return false;
	}

	/** The paper file of an issue, built once (PaperFile) into the server's folder of paper files. */
	static File paper(StubServer s, File dir, Map<String, String> issue) throws IOException {
		File f = new File(dir, issue.get("msgId") + ".xeb");
		if (f.isFile()) return f;
		String pid = issue.get("pid");
		List<String[]> articles = new ArrayList<String[]>();
		for (String want : new String[] { pid, "*" }) {
			for (Map<String, String> a : table(s, "paper_articles.tsv")) {
				if (want.equals(a.get("pid"))) articles.add(new String[] { a.get("category"), a.get("title"), nz(a.get("summary")), nz(a.get("body")) });
			}
			if (!articles.isEmpty()) break;
		}
		boolean magazine = false;
		for (Map<String, String> p : table(s, "publications.tsv")) {
			if (pid.equals(p.get("pid"))) magazine = "1".equals(p.get("mediaType"));
		}
		File tmp = new File(dir, f.getName() + ".tmp");
		PaperFile.write(tmp, issue.get("title"), articles.toArray(new String[0][]), cover(s, pid), magazine);
		tmp.renameTo(f);
		return f;
	}

	/** The publication's image from data/img, or null (PaperFile draws one). */
	static byte[] cover(StubServer s, String pid) throws IOException {
		for (Map<String, String> p : table(s, "publications.tsv")) {
			if (pid.equals(p.get("pid")) && p.get("cover") != null) {
				File f = new File(new File(s.data, "img"), p.get("cover"));
				if (f.isFile()) return Files.readAllBytes(f.toPath());
			}
		}
		return null;
	}

	/** "yyyy-MM-dd HH:mm:ss" from the data's date text. */
	static String time(String t) {
		t = nz(t).trim();
		if (t.length() == 10) return t + " 00:00:00";
		if (t.length() == 16) return t + ":00";
		return t;
	}

	/** A data file's rows as column name → value, the names from its "# " header line. */
	static List<Map<String, String>> table(StubServer s, String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		File f = new File(s.data, name);
		if (!f.isFile()) return rows;
		String[] cols = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				if (cols == null) cols = line.substring(1).trim().split("\t");
				for (int i = 0; cols != null && i < cols.length; i++) cols[i] = cols[i].trim().split(" ")[0];
				continue;
			}
			if (line.trim().isEmpty() || cols == null) continue;
			String[] v = line.split("\t", -1);
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cols.length && i < v.length; i++) row.put(cols[i], v[i]);
			rows.add(row);
		}
		return rows;
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
