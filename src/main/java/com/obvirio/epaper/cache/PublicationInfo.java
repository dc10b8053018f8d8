/*
 * Holds one issue for display: id, title, link, image address, price and parsed xml. Unlike the
 * Cache records, it is not Serializable, so it cannot go into intent extras as a single object.
 */
package com.obvirio.epaper.cache;

import com.obvirio.epaper.xmlparser.data.XmlClass;

/**
 * A paper or magazine issue shown in the detail screens (not stored).
 */
public class PublicationInfo {

	/**
	 * A public field with no accessors, unlike the others; callers read and write it directly.
	 */
	public String uuid;

	private String id;
	private String title;
	private String href;
	private String imgUrl;
	private float price;
	private XmlClass xmlClass;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public XmlClass getXmlClass() {
		return xmlClass;
	}

	public void setXmlClass(XmlClass xmlClass) {
		this.xmlClass = xmlClass;
	}
}
