package com.sf.xc;

import java.util.Base64;

public class XCBase64 {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	// line breaks and other characters outside the alphabet are skipped
	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(String data) {
		return decode(data.getBytes());
	}
}
