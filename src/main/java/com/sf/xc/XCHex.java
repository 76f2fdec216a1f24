/*
 * Formats bytes as two hex digits each, either upper-case and packed or lower-case and
 * space-separated.
 */
package com.sf.xc;

public class XCHex {

	// "0A1B..."
	public static String encodeUpper(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}

	// "0a 1b ..."
	public static String encodeLowerSpace(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}
}
