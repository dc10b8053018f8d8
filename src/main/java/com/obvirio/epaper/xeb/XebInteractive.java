/*
 * Immutable holder whose package-private constructor lets only this package build it, as
 * XebUtil.parseInteractUrlProtocol does; aid and xref are null when the url lacks them.
 */
package com.obvirio.epaper.xeb;

/**
 * A link of an article page, read back from its xeb://interact url: the link type (2 topic,
 * 4-8 media, 10 text block, 11 image, 12 web page, 13 jump to a block; -1 not a reader link), the
 * aid (a block or topic id) and the xref (the original href).
 */
public class XebInteractive {

	private int type;
	private String aid;
	private String xref;

	XebInteractive(int type, String aid, String xref) {
		this.type = type;
		this.aid = aid;
		this.xref = xref;
	}

	public int getType() {
		return type;
	}

	public String getAid() {
		return aid;
	}

	public String getXref() {
		return xref;
	}
}
