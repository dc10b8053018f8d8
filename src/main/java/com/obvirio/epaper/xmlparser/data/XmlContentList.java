/*
 * Content list element holding the raw url attribute, or null when it is absent.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlContentList extends XmlObject {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
