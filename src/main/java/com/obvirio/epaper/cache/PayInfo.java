/*
 * Records whether the issue given by uuid and msgId has been paid, as a Serializable Cache record.
 */
package com.obvirio.epaper.cache;

/**
 * A paid issue, table pay_info.
 */
public class PayInfo extends Cache {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String msgId;
	private boolean isPay;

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

	/**
	 * false until setIsPay(true) is called.
	 */
	public boolean getIsPay() {
		return isPay;
	}

	public void setIsPay(boolean isPay) {
		this.isPay = isPay;
	}
}
