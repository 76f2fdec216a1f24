/*
 * Decodes DER elements from a byte array at a given offset, checking the expected tag and that the
 * declared length fits in the array. dHEADER reads the tag and length octets, dPRIMITIVE adds a
 * copy of the content, and the typed methods only fix the tag. Callers walk nested structures by
 * adding ret to their position, entering constructed elements by their header alone. byteCompare
 * orders byte arrays, reading bytes as unsigned.
 */
package com.sf.xc;

public class XCDer {

	public int cint(byte b) {
		return b & 0xff;
	}

	// tag and length octets of the element at pos
	public XCDerType dHEADER(byte src[], int pos, int tag) throws XCException {
		if (pos + 1 >= src.length || cint(src[pos]) != tag)
			throw new XCException("Invalid tag : expected " + tag);
		XCDerType type = new XCDerType();
		type.ret = 2;
		type.len = cint(src[pos + 1]);
		// Long form: the low 7 bits give the count of length octets, read big-endian; for example
		// 82 01 23 gives n = 2, len = 0x0123 = 291 and ret = 4.
		if (type.len > 0x80) {
			int n = type.len & 0x7f;
			type.len = 0;
			for (int i = 0; i < n; i++)
				type.len = (type.len << 8) | cint(src[pos + 2 + i]);
			type.ret += n;
		}
		// A length that overflowed int turns negative and is rejected, as is one that runs past
		// the end of src.
		if (type.len < 0 || pos + type.ret + type.len > src.length)
			throw new XCException("Invalid length");
		return type;
	}

	public XCDerType dPRIMITIVE(byte src[], int pos, int tag) throws XCException {
		XCDerType type = dHEADER(src, pos, tag);
		type.dest = new byte[type.len];
		System.arraycopy(src, pos + type.ret, type.dest, 0, type.len);
		// From here ret spans the whole element, so pos + ret is where the next sibling starts.
		type.ret += type.len;
		return type;
	}

	public XCDerType dSEQUENCE(byte src[], int pos) throws XCException {
		return dHEADER(src, pos, 0x30);
	}

	public XCDerType dSET(byte src[], int pos) throws XCException {
		return dHEADER(src, pos, 0x31);
	}

	// constructed context-specific tag [n]
	public XCDerType dCONTEXT(byte src[], int pos, int n) throws XCException {
		return dHEADER(src, pos, 0xa0 | n);
	}

	public XCDerType dBOOLEAN(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x01);
	}

	public XCDerType dINTEGER(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x02);
	}

	public XCDerType dBITSTRING(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x03);
	}

	public XCDerType dOCTETSTRING(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x04);
	}

	public XCDerType dOBJECTIDENTIFIER(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x06);
	}

	public XCDerType dIA5STRING(byte src[], int pos) throws XCException {
		return dPRIMITIVE(src, pos, 0x16);
	}

	// UTF8String, PrintableString, T61String, IA5String or BMPString
	public XCDerType dSTRING(byte src[], int pos) throws XCException {
		int tag = cint(src[pos]);
		if (tag != 0x0c && tag != 0x13 && tag != 0x14 && tag != 0x16 && tag != 0x1e)
			throw new XCException("Tag is not a string : " + tag);
		return dPRIMITIVE(src, pos, tag);
	}

	// UTCTime or GeneralizedTime
	public XCDerType dTIME(byte src[], int pos) throws XCException {
		int tag = cint(src[pos]);
		if (tag != 0x17 && tag != 0x18)
			throw new XCException("Tag is not a time : " + tag);
		return dPRIMITIVE(src, pos, tag);
	}

	public int byteCompare(byte[] a, byte[] b) {
		if (a.length != b.length)
			return a.length - b.length;
		return byteCompare(a, 0, b, 0, a.length);
	}

	// 0 when equal
	public int byteCompare(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i])
				return cint(a[aOff + i]) - cint(b[bOff + i]);
		}
		return 0;
	}
}
