/*
 * Holds one comment as strings: its text, time, the poster's mobile number and a sequence number.
 * InteractInfoListAdapter shows the first three in each row.
 */
package com.obvirio.epaper.common;

/**
 * One comment of a topic.
 */
public class TopicComment {

	private String comment;
	/**
	 * Text, not a parsed time; it is shown unchanged.
	 */
	private String dateTime;
	private String mobile;
	/**
	 * Spelled sequenceNumer in the field and in both accessors.
	 */
	private String sequenceNumer;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * The sequence number as the server sent it. SubInteractInfoActivity compares it with the int
	 * count of loaded comments, which never matches a String, so the footer always loads the next
	 * page (it is removed once every comment is loaded).
	 */
	public String getSequenceNumer() {
		return sequenceNumer;
	}

	public void setSequenceNumer(String sequenceNumer) {
		this.sequenceNumer = sequenceNumer;
	}
}
