package com.obvirio.epaper.xeb;

import android.content.Context;

import com.a.a.a.BlockInfo;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XebUtil {

	private static final String PROTOCOL = "xeb://interact?";
	/**
	 * Matches name="value" pairs in double quotes only; attributes in single quotes or without
	 * quotes are not picked up.
	 */
	private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * The cached (filtered) page of an article block, or null for a null block, another type or a
	 * page not cached yet.
	 */
	public static String getHtmlText(Context context, BlockInfo blockInfo, LocalPaperInfo paper) {
		if (blockInfo == null || paper == null || blockInfo.getType() != 0) {
			return null;
		}
		// A new XebParser gives the same directory as the one that cached the page, because the
		// path depends only on the file name and its modification time.
		String path = new XebParser(context, paper).getCachePath() + blockInfo.getBlockId();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Log.w("no cached page " + path);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a link url back; never null. A url that is not xeb://interact gives type -1.
	 */
	public static XebInteractive parseInteractUrlProtocol(String url) {
		// The whole url is kept as xref, so an ordinary link can still be followed.
		if (url == null || !url.startsWith(PROTOCOL)) {
			return new XebInteractive(-1, null, url);
		}
		int type = -1;
		String aid = null;
		String xref = null;
		// &amp; becomes & first, because the builder writes &amp; inside the html attribute;
		// "type=11&amp;aid=7" gives type 11 and aid 7.
		String[] params = url.substring(PROTOCOL.length()).replace("&amp;", "&").split("&");
		for (int i = 0; i < params.length; i++) {
			int eq = params[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = params[i].substring(0, eq);
			// Values are URL-decoded to undo encode in the builder, and a later repeat of a name
			// overwrites the earlier value.
			String value = decode(params[i].substring(eq + 1));
			if ("type".equals(name)) {
				try {
					type = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// A non-numeric type falls back to -1.
					type = -1;
				}
			} else if ("aid".equals(name)) {
				aid = value;
			} else if ("xref".equals(name)) {
				xref = value;
			}
		}
		return new XebInteractive(type, aid, xref);
	}

	/**
	 * Rewrites one whole anchor, <a type="T" aid="A" href="H">...</a>, to
	 * <a href="xeb://interact?type=T&aid=A&xref=H">...</a>. A plain http(s) href becomes type 12;
	 * any other anchor without a type is returned unchanged.
	 */
	public static String buildInteractUrlProtocolFromHtml(String anchor) {
		int end = anchor.indexOf('>');
		if (end < 0) {
			return anchor;
		}
		// LinkedHashMap writes the remaining attributes back in their original order; a repeated
		// name keeps its last value.
		Map attrs = new LinkedHashMap();
		Matcher m = ATTR.matcher(anchor.substring(0, end));
		while (m.find()) {
			attrs.put(m.group(1), m.group(2));
		}
		String type = unescape((String) attrs.remove("type"));
		String aid = unescape((String) attrs.remove("aid"));
		// &amp; in attribute values becomes & before URL encoding, so it is not encoded twice.
		String href = unescape((String) attrs.remove("href"));
		if (type == null) {
			if (href != null && (href.startsWith("http://") || href.startsWith("https://"))) {
				type = "12";
			} else {
				return anchor;
			}
		}
		StringBuilder sb = new StringBuilder("<a href=\"").append(PROTOCOL).append("type=").append(encode(type));
		if (aid != null) {
			sb.append("&amp;aid=").append(encode(aid));
		}
		if (href != null) {
			sb.append("&amp;xref=").append(encode(href));
		}
		sb.append("\"");
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Other attributes are copied as they were found, still entity-escaped.
			sb.append(" ").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
		}
		return sb.append(anchor.substring(end)).toString();
	}

	private static String unescape(String s) {
		return s == null ? null : s.replace("&amp;", "&");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback is not reached in practice.
			return s;
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// Catches every exception, because URLDecoder throws IllegalArgumentException on a
			// malformed % escape; the raw text is then used.
			return s;
		}
	}
}
