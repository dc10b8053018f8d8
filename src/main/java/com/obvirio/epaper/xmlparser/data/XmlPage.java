/*
 * Root of a parsed page. response is true only when the document's root tag was page.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlPage extends XmlObject {
	private String lastModify;
	private boolean response;

	public String getLastModify() {
		return lastModify;
	}

	public void setLastModify(String lastModify) {
		this.lastModify = lastModify;
	}

	public boolean isResponse() {
		return response;
	}

	public void setResponse(boolean response) {
		this.response = response;
	}
}
