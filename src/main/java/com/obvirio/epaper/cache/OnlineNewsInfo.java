/*
 * Carries one online news item as plain fields with getters and setters: ids, titles, link, two
 * image addresses, product name, category, publish time and a top flag. It is Serializable through
 * Cache.
 */
package com.obvirio.epaper.cache;

/**
 * One online news row, table online_news.
 */
public class OnlineNewsInfo extends Cache {

	private static final long serialVersionUID = 1L;

	private String id;
	private String productId;
	private String title;
	private String subTitle;
	private String url;
	private String img;
	private String topImg;
	private String productName;
	private String category;
	/**
	 * Kept as text here, unlike the long pubTime of LocalPaperInfo, so it is neither parsed nor
	 * compared as a time.
	 */
	private String pubTime;
	/**
	 * Spelled ceateTaskTime in the field and in both accessors; callers must use that spelling.
	 */
	private long ceateTaskTime;
	/**
	 * false unless setTop(true) is called.
	 */
	private boolean top;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public long getCeateTaskTime() {
		return ceateTaskTime;
	}

	public void setCeateTaskTime(long ceateTaskTime) {
		this.ceateTaskTime = ceateTaskTime;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}
}
