/*
 * Plain data holder for one bookmark, with getters and setters only; as a Cache it is
 * serializable.
 */
package com.obvirio.epaper.reader;

import com.obvirio.epaper.cache.Cache;

/**
 * A bookmark in a paper, a row of table bookmarks.
 */
public class Bookmark extends Cache {

	/**
	 * Kept fixed so that serialized Bookmarks stay readable while the fields don't change.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String paperId;
	private int position;
	private float percent;
	private String description;
	private long createTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
