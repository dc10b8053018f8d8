/*
 * Order element with no attributes; only its child elements carry data.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlOrder extends XmlObject {
}
