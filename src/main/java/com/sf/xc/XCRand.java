/*
 * Returns len random bytes from one SecureRandom shared by all instances.
 */
package com.sf.xc;

import java.security.SecureRandom;

public class XCRand {

	private static final SecureRandom random = new SecureRandom();

	public byte[] getRandByte(int len) {
		byte[] b = new byte[len];
		random.nextBytes(b);
		return b;
	}
}
