/*
 * Response node holding a result code, display text, identity fields, an interval and a free-time
 * flag, together with a child list. The page parser does not build this class. Unlike the other
 * nodes, it can replace its whole child list in one call.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlResponse extends XmlObject {
	private int response_code;
	private String show_info;
	private String phoneNumber;
	private String uid;
	private String bid;
	private long interval;
	private boolean inFreeTime;

	public int getResponse_code() {
		return response_code;
	}

	public void setResponse_code(int response_code) {
		this.response_code = response_code;
	}

	public String getShow_info() {
		return show_info;
	}

	public void setShow_info(String show_info) {
		this.show_info = show_info;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	/** seconds until the next download inquiry (attribute value of &lt;time&gt;) */
	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public boolean isInFreeTime() {
		return inFreeTime;
	}

	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}

	/**
	 * Copies the given list into a new ArrayList, so later changes to the caller's list do not
	 * reach this node. The wildcard lets a list of a subclass type such as XmlResponseItem be
	 * passed without a cast. A null list throws NullPointerException.
	 */
	public void setElements(List<? extends XmlObject> list) {
		elements = new ArrayList<XmlObject>(list);
	}
}
