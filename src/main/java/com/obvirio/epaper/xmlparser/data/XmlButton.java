/*
 * Button element of a page. buttonType is 0 when its attribute is missing or blank; href and name
 * stay null when absent.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlButton extends XmlObject {
	private int buttonType;
	private String href;
	private String name;

	public int getButtonType() {
		return buttonType;
	}

	public void setButtonType(int buttonType) {
		this.buttonType = buttonType;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
