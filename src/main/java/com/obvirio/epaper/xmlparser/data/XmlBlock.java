/*
 * Attributes of a block element, filled by PageTypeXmlParser. The int fields are 0 when their
 * attribute is missing or blank, and a non-numeric value fails the parse. The string fields stay
 * null when absent. The block's items, texts, images and other children live in the inherited
 * element list.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlBlock extends XmlObject {
	private int blockType;
	private String type;
	private String title;
	private int num;
	private int totalnum;
	private String topicBrief;

	public int getBlockType() {
		return blockType;
	}

	public void setBlockType(int blockType) {
		this.blockType = blockType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getTotalnum() {
		return totalnum;
	}

	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}

	public String getTopicBrief() {
		return topicBrief;
	}

	public void setTopicBrief(String topicBrief) {
		this.topicBrief = topicBrief;
	}
}
