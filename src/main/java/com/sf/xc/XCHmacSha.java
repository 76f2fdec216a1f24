/*
 * Computes HMAC-SHA1 over data fed in through update and finished by doFinal, using one
 * javax.crypto Mac keyed at construction.
 */
package com.sf.xc;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// HMAC-SHA1
public class XCHmacSha {

	private final Mac mac;

	public XCHmacSha(byte[] key) {
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
		} catch (GeneralSecurityException e) {
			// Checked setup errors become unchecked, so callers need not catch them.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] in) {
		mac.update(in);
	}

	public byte[] doFinal() {
		return mac.doFinal();
	}
}
