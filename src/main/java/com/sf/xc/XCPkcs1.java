/*
 * Encrypts with an RSA public key and decrypts with a private key under PKCS#1 v1.5 padding, both
 * through rsa with a Bouncy Castle blinded engine.
 */
package com.sf.xc;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;

// RSAES-PKCS1-v1_5
public class XCPkcs1 {

	public byte[] RsaesPkcs1V15Encrypt(XCPkcs1PublicKey publicKey, byte[] data) throws XCException {
		return rsa(true, publicKey.key, data);
	}

	public byte[] RsaesPkcs1V15Decrypt(XCPkcs1PrivateKey privateKey, byte[] data) throws XCException {
		return rsa(false, privateKey.key, data);
	}

	private byte[] rsa(boolean encrypt, CipherParameters key, byte[] data) throws XCException {
		// A new cipher for each call keeps no state between calls.
		PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
		try {
			cipher.init(encrypt, key);
			return cipher.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException | RuntimeException e) {
			throw new XCException("RSA failed : " + e.getMessage());
		}
	}
}
