/*
 * One item of a page block, filled from the item element's attributes by PageTypeXmlParser. String
 * fields keep the raw attribute text, or null when the attribute is missing. mediaType and num
 * become 0 when missing or blank. subscribe and top are true only for "1" or "true" in any case.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlItem extends XmlObject {
	private String id;
	private String title;
	private String href;
	private String img;
	private String topImg;
	private String subTitle;
	/**
	 * Kept as the raw string; no date parsing happens while the page is read.
	 */
	private String pubTime;
	private String productName;
	private String name;
	private String type;
	/**
	 * Parsed with Integer.parseInt after trimming. A non-numeric value makes the whole page parse
	 * throw instead of falling back to 0.
	 */
	private int mediaType;
	private int num;
	private boolean subscribe;
	private boolean top;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTopImg() {
		return topImg;
	}

	public void setTopImg(String topImg) {
		this.topImg = topImg;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public boolean isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}
}
