/*
 * Immutable headline entry built by DefaultHtmlFetcherImpl; its package-private constructor keeps
 * creation inside this package.
 */
package com.obvirio.epaper.html;

/**
 * One headline of the content table: its category (title), its text, an optional description and
 * the id of the article block it opens.
 */
public class XebNaviNode {

	/**
	 * Holds the category name, not the headline text.
	 */
	private String title;
	private String text;
	private String description;
	private int blockId;

	XebNaviNode(String title, String text, String description, int blockId) {
		this.title = title;
		this.text = text;
		this.description = description;
		this.blockId = blockId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public int getBlockId() {
		return blockId;
	}
}
