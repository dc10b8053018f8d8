/*
 * Part of the stand-in server (stubs/server): builds a paper file in the reader's container, a
 * plain ZIP. Entry "index" lists the blocks in reading order, one line "<id> <type>" each
 * (0 article page, UTF-8 HTML; 1 image; 2 text; 3 media; 5 cover; 6 content table, GBK HTML),
 * and the entry named by the decimal block id holds the block's bytes.
 *
 * For the /files/<msgId>.xeb endpoint (and tests):
 *   PaperFile.write(File out, String paperTitle, String[][] articles, byte[] cover, boolean magazine)
 *     articles: rows {category, title, summary, body with "|" between paragraphs}
 *     cover:    PNG/JPEG bytes, or null for a plain drawn PNG
 *     magazine: false = a paper (vType 0): cover 1, table 2, one article page per row from 3 on,
 *               then a video page ("|视频") and a photo page (category "图片"); images 100+i,
 *               text block 200, media block 201 (a short WAV). The first page links to the next
 *               page (13), the text block (10), the media (5), topic 7 (2) and a web page (12).
 *               true = a magazine (vType 1): cover 1, table 2, one page image per row from 3 on.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PaperFile {
	static final int COVER = 1, TABLE = 2, FIRST_PAGE = 3, FIRST_IMAGE = 100, TEXT = 200, MEDIA = 201;

	public static void write(File out, String paperTitle, String[][] articles, byte[] cover, boolean magazine)
			throws IOException {
		Map<Integer, byte[]> blocks = new LinkedHashMap<Integer, byte[]>();
		Map<Integer, Integer> types = new LinkedHashMap<Integer, Integer>();
		types.put(COVER, 5);
		blocks.put(COVER, cover != null ? cover : png(90, 120, "", 0));
		types.put(TABLE, 6);

		// headlines by category, in the order the categories first appear
		Map<String, StringBuilder> toc = new LinkedHashMap<String, StringBuilder>();
		int n = articles.length;
		for (int i = 0; i < n; i++) {
			String[] a = articles[i];
			int id = FIRST_PAGE + i;
			node(toc, a[0], id, a[2], a[1]);
			types.put(id, magazine ? 1 : 0);
			if (magazine) {
				blocks.put(id, png(320, 460, "Page " + (i + 1), i + 1));
			} else {
				StringBuilder body = new StringBuilder("<p><img width=\"320\" height=\"200\" block_id=\""
						+ (FIRST_IMAGE + i) + "\"/></p>\n");
				for (String p : a[3].split("\\|")) body.append("<p>").append(StubServer.esc(p)).append("</p>\n");
				if (i == 0) {
					body.append("<p><a type=\"13\" aid=\"").append(id + 1).append("\" href=\"#\">下一篇</a> ")
							.append("<a type=\"10\" aid=\"").append(TEXT).append("\" href=\"#\">名词解释</a> ")
							.append("<a type=\"5\" aid=\"").append(MEDIA).append("\" href=\"#\">播放录音</a> ")
							.append("<a type=\"2\" aid=\"7\" href=\"#\">参与互动</a> ")
							.append("<a href=\"http://www.example/news\">相关网页</a></p>\n");
				}
				blocks.put(id, page(id, paperTitle, a[1], body.toString()));
			}
		}
		if (!magazine) {
			int video = FIRST_PAGE + n, photo = video + 1;
			node(toc, articles[0][0], video, "", "视频新闻|视频");
			types.put(video, 0);
			blocks.put(video, page(video, paperTitle, "视频新闻", "<p><a type=\"4\" aid=\"" + MEDIA
					+ "\" href=\"#\">播放</a></p>\n"));
			node(toc, "图片", photo, "", "图片新闻");
			types.put(photo, 0);
			blocks.put(photo, page(photo, paperTitle, "图片新闻", "<p><img width=\"320\" height=\"200\" block_id=\""
					+ FIRST_IMAGE + "\"/></p>\n"));
			for (int i = 0; i < n; i++) {
				types.put(FIRST_IMAGE + i, 1);
				blocks.put(FIRST_IMAGE + i, png(320, 200, "", i + 1));
			}
			types.put(TEXT, 2);
			blocks.put(TEXT, ("《" + paperTitle + "》的名词解释。").getBytes(StandardCharsets.UTF_8));
			types.put(MEDIA, 3);
			blocks.put(MEDIA, wav());
		} else {
			types.put(FIRST_IMAGE, 1);
			blocks.put(FIRST_IMAGE, png(80, 60, "", 0));
		}
		StringBuilder table = new StringBuilder("<html><body>\n");
		for (Map.Entry<String, StringBuilder> c : toc.entrySet()) {
			table.append("<div name=\"").append(StubServer.esc(c.getKey())).append("\" index_img=\"").append(FIRST_IMAGE)
					.append("\">\n").append(c.getValue()).append("</div>\n");
		}
		blocks.put(TABLE, table.append("</body></html>\n").toString().getBytes(Charset.forName("GBK")));

		StringBuilder index = new StringBuilder();
		for (Map.Entry<Integer, Integer> t : types.entrySet()) index.append(t.getKey()).append(' ').append(t.getValue()).append('\n');
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
		try {
			put(zip, "index", index.toString().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<Integer, byte[]> b : blocks.entrySet()) put(zip, String.valueOf(b.getKey()), b.getValue());
		} finally {
			zip.close();
		}
	}

	static void node(Map<String, StringBuilder> toc, String category, int id, String desc, String text) {
		StringBuilder sb = toc.get(category);
		if (sb == null) toc.put(category, sb = new StringBuilder());
		sb.append("<a block_id=\"").append(id).append("\" desc=\"").append(StubServer.esc(desc)).append("\">")
				.append(StubServer.esc(text)).append("</a>\n");
	}

	/** An article page: the AID meta first on its line, a title, img tags with block_id last. */
	static byte[] page(int id, String paperTitle, String title, String body) {
		return ("<html>\n<head>\n<meta name=\"AID\" content=\"ID" + id + "\"/>\n"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n"
				+ "<title>" + StubServer.esc(title) + "</title>\n</head>\n<body>\n<h2>" + StubServer.esc(title)
				+ "</h2>\n<p><small>" + StubServer.esc(paperTitle) + "</small></p>\n" + body + "</body>\n</html>\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] png(int w, int h, String text, int hue) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(hue * 0.13f, 0.4f, 0.9f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		g.drawString(text, 10, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** 0.2 s of silence, 8 kHz 8-bit mono. */
	static byte[] wav() {
		int n = 1600;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) out.write(128);
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(0);
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}
}
