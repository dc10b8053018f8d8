/*
 * Rewrites article HTML: init with the page, image base and screen size, then call filter.
 */
package com.obvirio.epaper.html;

import java.util.List;

/**
 * Rewrites an article page for the reader: image sources and link anchors.
 */
public interface HtmlFilter {

	void init(String html, String imageBaseUrl, int screenW, int screenH);

	String filter(boolean isWifi);

	/**
	 * Block ids (Integer) of the images the filtered page refers to.
	 */
	List getResources();
}
