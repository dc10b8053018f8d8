/*
 * Image element holding the src attribute as written, or null when absent.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlImage extends XmlObject {
	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
