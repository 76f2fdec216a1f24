package com.sf.xc;

import java.util.Arrays;

// X.501 Name: the values of its CN, OU, O and C attributes
public class XCX501Name {

	public XCDer der = new XCDer();

	byte[] c = new byte[0];		// CN
	byte[][] d = new byte[0][];	// OU, in the order they stand
	byte[] e = new byte[0];		// O
	byte[] f = new byte[0];		// C
	int g = 0;					// number of OU

	public XCX501Name(byte src[]) throws XCException {
		XCDerType type = der.dSEQUENCE(src, 0);
		int cpos = type.ret;
		int end = type.ret + type.len;

		while (cpos < end) {
			if (der.cint(src[cpos]) == 0x31) { // RelativeDistinguishedName
				cpos += der.dSET(src, cpos).ret;
				continue;
			}
			cpos += der.dSEQUENCE(src, cpos).ret; // AttributeTypeAndValue
			type = der.dOBJECTIDENTIFIER(src, cpos);
			byte[] oid = Arrays.copyOfRange(src, cpos, cpos + type.ret);
			cpos += type.ret;
			type = der.dSTRING(src, cpos);
			cpos += type.ret;

			if (der.byteCompare(oid, XCOid.commonName) == 0)
				c = type.dest;
			else if (der.byteCompare(oid, XCOid.organizationalUnit) == 0) {
				d = Arrays.copyOf(d, g + 1);
				d[g++] = type.dest;
			} else if (der.byteCompare(oid, XCOid.organizationName) == 0)
				e = type.dest;
			else if (der.byteCompare(oid, XCOid.country) == 0)
				f = type.dest;
		}
	}
}
