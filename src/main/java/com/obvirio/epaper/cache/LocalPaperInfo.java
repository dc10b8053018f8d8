/*
 * Holds the state of one paper on the shelf: file paths, titles, times, reading progress and
 * flags. It is Serializable through Cache and is passed whole between screens, as the magazine
 * reader receives it under key_read_paper. The parsed xml object is transient, so it is not
 * carried in a serialized copy.
 */
package com.obvirio.epaper.cache;

import com.obvirio.epaper.xmlparser.data.XmlClass;

/**
 * One paper on the shelf, a row of table local_paper.
 */
public class LocalPaperInfo extends Cache {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String msgId;
	private String paperTitle;
	/**
	 * Starts as an empty array, so getSubTitles never returns null, even before the setter runs.
	 */
	private String[] subTitles = new String[0];
	private String productId;
	private String productName;
	/**
	 * The reader checks this path with FileUtil.isExist before opening it.
	 */
	private String filePath;
	private String thumbnailFilePath;
	private String vType;
	private String url;
	private long fileSize;
	private long pubTime;
	/**
	 * TaskSortComparator uses this as the receive time, newest first.
	 */
	private long createTaskTime;
	/**
	 * Sort key of mode 2 in TaskSortComparator; it is 0 for a paper never given a read time.
	 */
	private long lastReadTime;
	/**
	 * In the magazine reader this is the block id of the last page shown, not a pager index; it is
	 * 0 by default.
	 */
	private int lastReadPosition;
	private int skinId;
	private boolean isRead;
	private boolean isLock;
	/**
	 * Transient: it is skipped by serialization, so it is null in any deserialized copy, such as
	 * one read back from intent extras.
	 */
	private transient XmlClass xmlClass;

	public LocalPaperInfo() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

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

	/**
	 * Never null; an empty array when unknown.
	 */
	public String[] getSubTitles() {
		return subTitles;
	}

	public void setSubTitles(String[] subTitles) {
		// Null is replaced by an empty array to keep the never-null rule.
		this.subTitles = subTitles == null ? new String[0] : subTitles;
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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getThumbnailFilePath() {
		return thumbnailFilePath;
	}

	public void setThumbnailFilePath(String thumbnailFilePath) {
		this.thumbnailFilePath = thumbnailFilePath;
	}

	public String getvType() {
		return vType;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getPubTime() {
		return pubTime;
	}

	public void setPubTime(long pubTime) {
		this.pubTime = pubTime;
	}

	public long getCreateTaskTime() {
		return createTaskTime;
	}

	public void setCreateTaskTime(long createTaskTime) {
		this.createTaskTime = createTaskTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public int getLastReadPosition() {
		return lastReadPosition;
	}

	public void setLastReadPosition(int lastReadPosition) {
		this.lastReadPosition = lastReadPosition;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isLock() {
		return isLock;
	}

	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}

	public XmlClass getXmlClass() {
		return xmlClass;
	}

	public void setXmlClass(XmlClass xmlClass) {
		this.xmlClass = xmlClass;
	}
}
