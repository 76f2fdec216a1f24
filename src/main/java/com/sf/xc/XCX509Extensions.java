/*
 * Walks an Extensions SEQUENCE and keeps two of its extensions: certificatePolicies, parsed into
 * XCCertificatePolicies, and subjectAltName, as raw value bytes; the rest are passed over.
 */
package com.sf.xc;

import java.util.Arrays;

// X.509 v3 extensions that XCX509Util reads
public class XCX509Extensions {

	public XCDer der = new XCDer();

	XCCertificatePolicies certificatePolicies = null;
	byte[] subjectAltName = null;	// the extension's value

	public int dExtensions(byte src[], int pos) throws XCException {
		XCDerType type = der.dSEQUENCE(src, pos);
		int cpos = pos + type.ret;
		int end = cpos + type.len;

		while (cpos < end) {
			cpos += der.dSEQUENCE(src, cpos).ret;
			type = der.dOBJECTIDENTIFIER(src, cpos);
			byte[] oid = Arrays.copyOfRange(src, cpos, cpos + type.ret);
			cpos += type.ret;
			// The criticality BOOLEAN is optional, so it is read only when its tag is present.
			if (der.cint(src[cpos]) == 0x01) // critical
				cpos += der.dBOOLEAN(src, cpos).ret;
			type = der.dOCTETSTRING(src, cpos);
			cpos += type.ret;

			// A repeated extension overwrites the earlier one.
			if (der.byteCompare(oid, XCOid.certificatePolicies) == 0)
				certificatePolicies = new XCCertificatePolicies(type.dest);
			else if (der.byteCompare(oid, XCOid.subjectAltName) == 0)
				subjectAltName = type.dest;
		}
		return cpos - pos;
	}
}
