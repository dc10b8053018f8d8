/*
 * Abstract base for IXmlParser implementations; it adds no behavior of its own.
 */
package com.obvirio.epaper.xmlparser;

public abstract class XmlParser implements IXmlParser {
}
