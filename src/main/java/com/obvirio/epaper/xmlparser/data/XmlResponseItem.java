/*
 * Plain holder for one entry of a response list: message, paper and product identifiers, title and
 * info text, a download URL with its file size, and several integer codes. It has no behavior
 * beyond getters and setters, and the page parser does not build it. Numeric fields start at 0 and
 * string fields at null until their setters are called.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlResponseItem extends XmlObject {
	private String msgId;
	private String paperTitle;
	private String paperUrl;
	private String productId;
	private String productName;
	private String pubTime;
	private String info;
	/**
	 * Held as a long so that sizes above Integer.MAX_VALUE, roughly 2 GB, still fit.
	 */
	private long fileSize;
	private String title;
	private int updateType;
	private String downloadUrl;
	private int skinId;
	private int pt;
	private int repeat;
	private int point;
	private String vType;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public String getPaperUrl() {
		return paperUrl;
	}

	public void setPaperUrl(String paperUrl) {
		this.paperUrl = paperUrl;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public int getPt() {
		return pt;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	/**
	 * The accessors follow the field name literally with a lowercase v, so callers use getvType
	 * and setvType.
	 */
	public String getvType() {
		return vType;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}
}
