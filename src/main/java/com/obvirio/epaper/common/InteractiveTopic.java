/*
 * Carries one interactive topic: id, title, text, link and latest comment time, plus a read flag
 * that InteractTopicListAdapter turns into an unread marker.
 */
package com.obvirio.epaper.common;

import java.io.Serializable;

/**
 * An interactive topic. A topic counts as read unless setRead(false) was called.
 */
public class InteractiveTopic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topicId;
	private String topicTitle;
	private String topicText;
	private String topicHref;
	/**
	 * Kept as display text; the topic list shows it as is.
	 */
	private String latestCommentTime;
	/**
	 * Because the default is true, a topic whose read state was never set shows no unread marker.
	 */
	private boolean read = true;

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public String getTopicText() {
		return topicText;
	}

	public void setTopicText(String topicText) {
		this.topicText = topicText;
	}

	public String getTopicHref() {
		return topicHref;
	}

	public void setTopicHref(String topicHref) {
		this.topicHref = topicHref;
	}

	public String getLatestCommentTime() {
		return latestCommentTime;
	}

	public void setLatestCommentTime(String latestCommentTime) {
		this.latestCommentTime = latestCommentTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
