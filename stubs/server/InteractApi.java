/*
 * Part of the stand-in server (stubs/server): the interactive topics of /sjbmsg/mncp/iapwis/ —
 * the topic list (all, or those this device commented on), a topic's comments in pages of 10,
 * and posting a comment. Topics come from data/topics.tsv, the first comments from
 * data/topic_comments.tsv, and posted comments are kept in the store table "topic_comments".
 */
package server;

import server.StubServer.Request;
import server.StubServer.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteractApi {
	static final String BASE = "http://msg.example/sjbmsg/mncp/iapwis";
	static final int PAGE_SIZE = 10;

	static void register(StubServer s) {
		s.route("/sjbmsg/mncp/iapwis/topic.do", req -> {
			boolean mine = "usr".equals(req.param("fn"));
			List<String[]> shown = new ArrayList<String[]>();
			for (String[] t : NewsApi.rows(new File(s.data, "topics.tsv"))) {
				if (!mine || commentedBy(s, t[0], req)) shown.add(t);
			}
			StringBuilder sb = new StringBuilder("<page><block blockType=\"4\" num=\"" + shown.size() + "\" totalnum=\"" + shown.size() + "\">");
			for (String[] t : shown) {
				List<String[]> comments = comments(s, t[0]);
				String latest = comments.isEmpty() ? t[3] : comments.get(0)[1];
				sb.append("<item id=\"").append(StubServer.esc(t[0])).append("\" href=\"").append(BASE).append("/review.do?topicId=")
						.append(StubServer.esc(t[0])).append("\"><text>").append(StubServer.esc(t[1])).append("</text><text>")
						.append(StubServer.esc(t[2])).append("</text><text>").append(StubServer.esc(latest)).append("</text></item>");
			}
			return Response.xml(sb.append("</block></page>").toString());
		});

		s.route("/sjbmsg/mncp/iapwis/review.do", req -> "POST".equals(req.method) ? post(s, req) : page(s, req));
	}

	/** One page of a topic's comments, newest first; seq is the 1-based place in that order. */
	static Response page(StubServer s, Request req) throws IOException {
		String[] topic = topic(s, req.param("topicId"));
		if (topic == null) return Response.xml("<page><block blockType=\"8\" num=\"0\" totalnum=\"0\"></block></page>");
		List<String[]> comments = comments(s, topic[0]);
		int page = Math.max(1, NewsApi.number(req.param("pageNum"), 1));
		int from = Math.min(comments.size(), (page - 1) * PAGE_SIZE);
		int to = Math.min(comments.size(), from + PAGE_SIZE);
		StringBuilder sb = new StringBuilder("<page><block blockType=\"8\" title=\"" + StubServer.esc(topic[1]) + "\" topicBrief=\""
				+ StubServer.esc(topic[2]) + "\" num=\"" + (to - from) + "\" totalnum=\"" + comments.size() + "\">");
		for (int i = from; i < to; i++) {
			String[] c = comments.get(i);
			sb.append("<item><text>").append(StubServer.esc(c[3])).append("</text><text>").append(StubServer.esc(c[1]))
					.append("</text><text>").append(StubServer.esc(mask(c[2]))).append("</text><text>").append(i + 1)
					.append("</text></item>");
		}
		return Response.xml(sb.append("</block></page>").toString());
	}

	/**
	 * The body is raw UTF-8, not URL-encoded: topicId=..&topicName=..&ver=..&did=..&comment=..,
	 * and everything after "&comment=" is the comment.
	 */
	static Response post(StubServer s, Request req) {
		String body = new String(req.body, StandardCharsets.UTF_8);
		int at = body.indexOf("&comment=");
		if (at < 0) return Response.xml("<response result=\"1\"/>");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.substring(0, at).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String comment = body.substring(at + "&comment=".length()).replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
		String uid = req.uid();
		String did = req.headers.get("did");
		s.store.add("topic_comments", String.valueOf(fields.get("topicId")), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
				uid == null ? "" : uid, comment, uid == null ? "" : uid, String.valueOf(fields.get("did")), did == null ? "" : did);
		return Response.xml("<response result=\"0\"/>");
	}

	static String[] topic(StubServer s, String id) throws IOException {
		for (String[] t : NewsApi.rows(new File(s.data, "topics.tsv"))) {
			if (t[0].equals(id)) return t;
		}
		return null;
	}

	/** [topicId, time, mobile, comment, ...] of the data file and the store, newest first. */
	static List<String[]> comments(StubServer s, String topicId) throws IOException {
		List<String[]> all = new ArrayList<String[]>(NewsApi.rows(new File(s.data, "topic_comments.tsv")));
		all.addAll(s.store.rows("topic_comments"));
		List<String[]> mine = new ArrayList<String[]>();
		for (String[] c : all) {
			if (c[0].equals(topicId)) mine.add(0, c);
		}
		// later rows first, then a stable sort by time, newest first
		mine.sort((a, b) -> b[1].compareTo(a[1]));
		return mine;
	}

	/** True when the caller's uid or device id posted a comment on the topic. */
	static boolean commentedBy(StubServer s, String topicId, Request req) {
		String uid = req.uid();
		String did = req.headers.get("did");
		for (String[] c : s.store.rows("topic_comments")) {
			if (c[0].equals(topicId) && ((uid != null && (uid.equals(c[4]) || uid.equals(c[5]))) || (did != null && did.equals(c[6])))) {
				return true;
			}
		}
		return false;
	}

	static String mask(String mobile) {
		return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
	}
}
