/*
 * Part of the stand-in server (stubs/server): the online news of host newsapi.example/sif —
 * channels, news lists (pages, newest first, top news ahead) and news content pages, computed
 * from data/news/ (channels.tsv, items.tsv, html/<id>.html, img/<file>).
 */
package server;

import server.StubServer.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NewsApi {
	static final String BASE = "http://newsapi.example/sif";

	static void register(StubServer s) {
		File dir = new File(s.data, "news");

		s.route("/sif/channels.do", req -> {
			File f = new File(dir, "channels.tsv");
			List<String[]> channels = rows(f);
			StringBuilder sb = new StringBuilder("<page lastModify=\"" + f.lastModified() + "\"><block blockType=\"11\" num=\""
					+ channels.size() + "\" totalnum=\"" + channels.size() + "\">");
			for (String[] c : channels) {
				sb.append("<item id=\"").append(StubServer.esc(c[0])).append("\" title=\"").append(StubServer.esc(c[1]))
						.append("\" href=\"").append(BASE).append("/news.do?cid=").append(StubServer.esc(c[0])).append("\"/>");
			}
			return Response.xml(sb.append("</block></page>").toString());
		});

		// items.tsv: id, cid, pubTime, top, title, subTitle, productName, img, topImg
		s.route("/sif/news.do", req -> {
			List<String[]> items = new ArrayList<String[]>();
			for (String[] r : rows(new File(dir, "items.tsv"))) {
				if (r[1].equals(req.param("cid"))) items.add(r);
			}
			items.sort(Comparator.comparing((String[] r) -> r[3]).thenComparing(r -> r[2]).reversed());
			int size = number(req.param("pageSize"), 40);
			int page = Math.max(1, number(req.param("pageNum"), 1));
			int from = Math.min(items.size(), (page - 1) * size);
			List<String[]> shown = items.subList(from, Math.min(items.size(), from + size));
			StringBuilder sb = new StringBuilder("<page><block blockType=\"12\" num=\"" + shown.size() + "\" totalnum=\""
					+ items.size() + "\">");
			for (String[] r : shown) {
				sb.append("<item id=\"").append(StubServer.esc(r[0])).append("\" title=\"").append(StubServer.esc(r[4]))
						.append("\" subTitle=\"").append(StubServer.esc(r[5])).append("\" href=\"").append(BASE)
						.append("/c.do?id=").append(StubServer.esc(r[0])).append("\" pubTime=\"").append(StubServer.esc(r[2]))
						.append("\" productName=\"").append(StubServer.esc(r[6])).append("\" top=\"").append(r[3]).append('"');
				if (!r[7].isEmpty()) sb.append(" img=\"").append(BASE).append("/img.do?f=").append(StubServer.esc(r[7])).append('"');
				if (!r[8].isEmpty()) sb.append(" topImg=\"").append(BASE).append("/img.do?f=").append(StubServer.esc(r[8])).append('"');
				sb.append("/>");
			}
			return Response.xml(sb.append("</block></page>").toString());
		});

		// The item's page from html/<id>.html, or one made of its title and subtitle.
		s.route("/sif/c.do", req -> {
			String id = req.param("id");
			File html = new File(dir, "html/" + new File(String.valueOf(id)).getName() + ".html");
			if (html.isFile()) return StubServer.file(html, "text/html; charset=utf-8", req);
			for (String[] r : rows(new File(dir, "items.tsv"))) {
				if (r[0].equals(id)) {
					Response res = new Response();
					res.contentType = "text/html; charset=utf-8";
					res.body = ("<html><head><meta charset=\"utf-8\"><title>" + StubServer.esc(r[4]) + "</title></head><body><h1>"
							+ StubServer.esc(r[4]) + "</h1><p>" + StubServer.esc(r[5]) + "</p><p>" + StubServer.esc(r[6]) + " "
							+ StubServer.esc(r[2]) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
					return res;
				}
			}
			return Response.status(404);
		});

		s.route("/sif/img.do", req -> StubServer.file(new File(dir, "img/" + new File(String.valueOf(req.param("f"))).getName()),
				"image/png", req));
	}

	static List<String[]> rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		}
		return rows;
	}

	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
