/*
 * Contract for turning an XML input stream into an XmlObject tree.
 */
package com.obvirio.epaper.xmlparser;

import com.obvirio.epaper.xmlparser.data.XmlObject;

import java.io.InputStream;

public interface IXmlParser {
	XmlObject parse(InputStream in);
}
