/*
 * Turns the HTML content table of a paper into navigation data using regular expressions. init
 * stores the text; fetch scans it and rebuilds all three results. getCategoryList and
 * getIndexImgIdList return what the last fetch found, so they are empty before fetch. A category
 * div must not contain another div, because the lazy match ends at the first closing div tag.
 */
package com.obvirio.epaper.html;

import com.obvirio.epaper.log.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the content table of a paper file. Each category is a
 * <div name="..." index_img="blockId"> holding its headlines as
 * <a block_id="N" desc="...">text</a>.
 */
public class DefaultHtmlFetcherImpl {

	private static final Pattern DIV = Pattern.compile("<div\\s([^>]*)>(.*?)</div>", Pattern.DOTALL);
	private static final Pattern A = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.DOTALL);
	/**
	 * Only double-quoted attributes with word-character names are read; unquoted or single-quoted
	 * ones are skipped.
	 */
	private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	private String html;
	private List mNodes = new ArrayList();
	private List mCategories = new ArrayList();
	private Map mIndexImgIds = new HashMap();

	public void init(byte[] data, String charset) {
		// Charset.forName throws for an unknown charset name.
		html = new String(data, Charset.forName(charset));
	}

	/**
	 * Parses the table; returns its XebNaviNode in document order. A headline whose block_id is
	 * not a number is left out.
	 */
	public List fetch() {
		// New collections on every call, so lists returned by an earlier fetch keep their
		// contents.
		mNodes = new ArrayList();
		mCategories = new ArrayList();
		mIndexImgIds = new HashMap();
		if (html == null) {
			return mNodes;
		}
		Matcher div = DIV.matcher(html);
		while (div.find()) {
			Map attrs = attributes(div.group(1));
			String name = (String) attrs.get("name");
			// A div without name is skipped together with all its headlines.
			if (name == null) {
				continue;
			}
			mCategories.add(name);
			if (attrs.get("index_img") != null) {
				mIndexImgIds.put(name, attrs.get("index_img"));
			}
			Matcher a = A.matcher(div.group(2));
			while (a.find()) {
				Map aAttrs = attributes(a.group(1));
				try {
					// A missing block_id throws NullPointerException and a non-number throws
					// NumberFormatException, and both land in the catch; surrounding spaces are
					// trimmed, so block_id=" 12 " gives 12.
					int blockId = Integer.parseInt(((String) aAttrs.get("block_id")).trim());
					// Inner tags are stripped before unescaping: Hot <b>news</b> becomes "Hot
					// news".
					mNodes.add(new XebNaviNode(name, unescape(a.group(2).replaceAll("<[^>]*>", "").trim()),
							(String) aAttrs.get("desc"), blockId));
				} catch (Exception e) {
					Log.w("bad content table node: " + a.group());
				}
			}
		}
		return mNodes;
	}

	/**
	 * Category names in document order.
	 */
	public List getCategoryList() {
		return mCategories;
	}

	/**
	 * Category name to the block id (a String) of its index picture; never null.
	 */
	public Map getIndexImgIdList() {
		return mIndexImgIds;
	}

	private static Map attributes(String tag) {
		Map attrs = new HashMap();
		Matcher m = ATTR.matcher(tag);
		while (m.find()) {
			attrs.put(m.group(1), unescape(m.group(2)));
		}
		return attrs;
	}

	private static String unescape(String s) {
		// &amp; is replaced last so text is decoded only once: "&amp;lt;" becomes "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}
}
