/*
 * Computes SHA-1 over data given in pieces; doFinal writes the digest and, as MessageDigest.digest
 * does, resets for the next message.
 */
package com.sf.xc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XCSha1 {

	private final MessageDigest md;

	public XCSha1() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] in, int off, int len) {
		md.update(in, off, len);
	}

	// writes the 20-byte digest at out[off]
	public void doFinal(byte[] out, int off) {
		// out needs 20 bytes free from off, or arraycopy throws.
		System.arraycopy(md.digest(), 0, out, off, 20);
	}
}
