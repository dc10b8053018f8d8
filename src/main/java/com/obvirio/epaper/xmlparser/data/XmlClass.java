/*
 * Class element. fee_type is parsed as an int and is 0 when missing or blank; content_list_url
 * keeps the raw attribute text.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlClass extends XmlObject {
	private int fee_type;
	private String content_list_url;

	public int getFee_type() {
		return fee_type;
	}

	public void setFee_type(int fee_type) {
		this.fee_type = fee_type;
	}

	public String getContent_list_url() {
		return content_list_url;
	}

	public void setContent_list_url(String content_list_url) {
		this.content_list_url = content_list_url;
	}
}
