/*
 * Text element. name and size come from attributes, and text is built from the element's character
 * content. The page parser sets text to an empty string rather than null when the element is
 * empty.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlText extends XmlObject {
	private String name;
	private String text;
	private int size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
