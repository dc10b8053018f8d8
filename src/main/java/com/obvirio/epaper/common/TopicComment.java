package com.obvirio.epaper.common;

/**
 * One comment of a topic.
 */
public class TopicComment {

	private String comment;
	private String dateTime;
	private String mobile;
	private Integer sequenceNumer;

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
	 * The sequence number as an Integer (compared with the int total of comments); null when the
	 * text is not a number.
	 */
	public Integer getSequenceNumer() {
		return sequenceNumer;
	}

	public void setSequenceNumer(String sequenceNumer) {
		try {
			this.sequenceNumer = Integer.valueOf(sequenceNumer.trim());
		} catch (Exception e) {
			this.sequenceNumer = null;
		}
	}
}
