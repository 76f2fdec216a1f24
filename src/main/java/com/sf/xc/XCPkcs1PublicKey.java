/*
 * Holds an RSA public key for XCPkcs1 encryption, built from the modulus and exponent in the DER.
 */
package com.sf.xc;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.params.RSAKeyParameters;

// RSA public key from an RSAPublicKey DER
public class XCPkcs1PublicKey {

	RSAKeyParameters key;

	public XCPkcs1PublicKey(byte[] der) throws XCException {
		try {
			RSAPublicKey pk = RSAPublicKey.getInstance(der);
			// The false flag marks these parameters as public.
			key = new RSAKeyParameters(false, pk.getModulus(), pk.getPublicExponent());
		} catch (RuntimeException e) {
			throw new XCException("Invalid public key : " + e.getMessage());
		}
	}
}
