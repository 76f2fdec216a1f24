/*
 * Parses an X.509 certificate by walking its DER with XCDer, filling the fields from
 * tbsCertificate in the order the structure fixes: version, serial, signature algorithm, issuer,
 * validity, subject, public key and extensions. Each step checks the tag at cpos and moves cpos on
 * by that element's ret, so a step taken out of order fails on a tag. The outer signature
 * algorithm and the signature are not read.
 */
package com.sf.xc;

import java.math.BigInteger;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class XCX509 {

	public XCDer der = new XCDer();

	int version;
	byte[] serialNumberByte;
	BigInteger serialNumber;
	byte[] serialNumberDer;
	String signatureAlgorithm;
	XCX501Name issuerName;
	byte[] issuerDer;
	XCX501Name subjectName;
	byte[] subjectDer;
	byte[] notBefore;
	byte[] notAfter;
	byte[] subjectPublicKey;
	XCX509Extensions extensions = new XCX509Extensions();

	public XCX509() {
	}

	public XCX509(byte[] x) throws XCException {
		dCertificate(x, 0);
	}

	// Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signature }
	public int dCertificate(byte src[], int pos) throws XCException {
		XCDerType type = der.dSEQUENCE(src, pos);
		dTBSCertificate(src, pos + type.ret);
		// The length of the whole certificate, so a caller can step past it.
		return type.ret + type.len;
	}

	public int dTBSCertificate(byte src[], int pos) throws XCException {
		int cpos = pos;
		XCDerType type = der.dSEQUENCE(src, cpos);
		cpos += type.ret;
		int end = cpos + type.len;

		version = 1;
		if (der.cint(src[cpos]) == 0xa0) {
			cpos += der.dCONTEXT(src, cpos, 0).ret;
			type = der.dINTEGER(src, cpos);
			// DER stores the version minus one, so the INTEGER 2 of a v3 certificate gives 3; only
			// the first content byte is read.
			version = type.dest[0] + 1;
			cpos += type.ret;
		}

		type = der.dINTEGER(src, cpos);
		serialNumberByte = type.dest;
		// BigInteger reads the content as two's complement, so a leading 00 octet keeps a serial
		// positive; serialNumberDer also keeps the tag and length.
		serialNumber = new BigInteger(type.dest);
		serialNumberDer = Arrays.copyOfRange(src, cpos, cpos + type.ret);
		cpos += type.ret;

		byte[] algorithm = dSequenceDer(src, cpos);
		signatureAlgorithm = algorithmName(algorithm);
		cpos += algorithm.length;

		issuerDer = dSequenceDer(src, cpos);
		issuerName = new XCX501Name(issuerDer);
		cpos += issuerDer.length;

		cpos += der.dSEQUENCE(src, cpos).ret; // validity
		type = der.dTIME(src, cpos);
		notBefore = type.dest;
		cpos += type.ret;
		type = der.dTIME(src, cpos);
		notAfter = type.dest;
		cpos += type.ret;

		subjectDer = dSequenceDer(src, cpos);
		subjectName = new XCX501Name(subjectDer);
		cpos += subjectDer.length;

		cpos += der.dSEQUENCE(src, cpos).ret; // subjectPublicKeyInfo
		cpos += dSequenceDer(src, cpos).length;
		type = der.dBITSTRING(src, cpos);
		// The first BIT STRING octet counts unused bits and is dropped, leaving the RSAPublicKey
		// DER.
		subjectPublicKey = Arrays.copyOfRange(type.dest, 1, type.len);
		cpos += type.ret;

		// Extensions exist only in the bytes left before the end of tbsCertificate, inside a [3]
		// wrapper whose header is skipped.
		if (cpos < end) {
			cpos += der.dCONTEXT(src, cpos, 3).ret;
			cpos += extensions.dExtensions(src, cpos);
		}
		return cpos - pos;
	}

	// the whole SEQUENCE element at pos
	byte[] dSequenceDer(byte src[], int pos) throws XCException {
		XCDerType type = der.dSEQUENCE(src, pos);
		return Arrays.copyOfRange(src, pos, pos + type.ret + type.len);
	}

	// name of an AlgorithmIdentifier that XCOid holds, else its dotted OID
	String algorithmName(byte[] algId) throws XCException {
		if (der.byteCompare(algId, XCOid.SHA1WithRSAEncryption) == 0)
			return "sha1WithRSAEncryption";
		if (der.byteCompare(algId, XCOid.MD5WithRSAEncryption) == 0)
			return "md5WithRSAEncryption";
		XCDerType type = der.dSEQUENCE(algId, 0);
		type = der.dOBJECTIDENTIFIER(algId, type.ret);
		// Any other algorithm is named by the dotted form of its OID.
		return ASN1ObjectIdentifier.fromContents(type.dest).getId();
	}
}
