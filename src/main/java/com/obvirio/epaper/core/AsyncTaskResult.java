/*
 * Bundles the outcome of a background job for the code that handles it. Image loads fill info,
 * bitmap and type, page requests fill the parsed xml, and the parts a job does not use stay null.
 */
package com.obvirio.epaper.core;

import android.graphics.Bitmap;

import com.obvirio.epaper.xmlparser.data.XmlObject;

/**
 * Result of a background task: success flag, exception, info text (cache file name, category or
 * image key), parsed xml, bitmap and image type.
 */
public class AsyncTaskResult<T> {

	/**
	 * Fixed at construction; there is no setter.
	 */
	private boolean success;
	/**
	 * Null on success, and on failures built with the one-argument constructor, such as an image
	 * that would not decode.
	 */
	private Exception exception;
	private String info;
	private XmlObject xmlObject;
	private Bitmap bitmap;
	/**
	 * Boxed, so it is null when the caller gave no type.
	 */
	private Integer type;

	public AsyncTaskResult(boolean success) {
		this.success = success;
	}

	public AsyncTaskResult(boolean success, Exception exception) {
		this.success = success;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return success;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public XmlObject getXmlObject() {
		return xmlObject;
	}

	public void setXmlObject(XmlObject xmlObject) {
		this.xmlObject = xmlObject;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
