/*
 * Unchecked failure thrown by the page parser, either with a message or wrapping the original
 * cause.
 */
package com.obvirio.epaper.xmlparser;

public class ParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
