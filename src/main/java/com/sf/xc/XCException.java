/*
 * Checked exception for the library's parse, crypto and protocol failures, with an optional
 * message.
 */
package com.sf.xc;

public class XCException extends Exception {

	public XCException() {
		super();
	}

	public XCException(String msg) {
		super(msg);
	}
}
