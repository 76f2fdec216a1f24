package com.sf.xc;

import java.util.Arrays;

// X.501 Name: the values of its CN, OU, O and C attributes
public class XCX501Name {

	public XCDer der = new XCDer();

	byte[] commonName = new byte[0];		// CN
	byte[][] orgUnit = new byte[0][];		// OU, in the order they stand
	byte[] organization = new byte[0];		// O
	byte[] country = new byte[0];			// C
	int orgUnitCount = 0;					// number of OU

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
				commonName = type.dest;
			else if (der.byteCompare(oid, XCOid.organizationalUnit) == 0) {
				orgUnit = Arrays.copyOf(orgUnit, orgUnitCount + 1);
				orgUnit[orgUnitCount++] = type.dest;
			} else if (der.byteCompare(oid, XCOid.organizationName) == 0)
				organization = type.dest;
			else if (der.byteCompare(oid, XCOid.country) == 0)
				country = type.dest;
		}
	}
}
