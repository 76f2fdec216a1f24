/*
 * Holds an RSA private key for XCPkcs1 decryption, parsed by getKeyFromDer.
 */
package com.sf.xc;

import java.io.IOException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

// RSA private key from an unencrypted PKCS#8 PrivateKeyInfo DER
public class XCPkcs1PrivateKey {

	/**
	 * Null until getKeyFromDer succeeds; a failed parse leaves it unchanged.
	 */
	AsymmetricKeyParameter key;

	public void getKeyFromDer(byte[] der) throws XCException {
		try {
			key = PrivateKeyFactory.createKey(der);
		} catch (IOException | RuntimeException e) {
			throw new XCException("Invalid private key : " + e.getMessage());
		}
	}
}
