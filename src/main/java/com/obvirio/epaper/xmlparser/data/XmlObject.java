/*
 * Base node of the parsed tree. Each node keeps its children in insertion order, and getElements
 * returns the live list itself.
 */
package com.obvirio.epaper.xmlparser.data;

import java.util.ArrayList;
import java.util.List;

public class XmlObject {
	protected List<XmlObject> elements = new ArrayList<XmlObject>();

	public List<XmlObject> getElements() {
		return elements;
	}

	public void addElement(XmlObject element) {
		elements.add(element);
	}
}
