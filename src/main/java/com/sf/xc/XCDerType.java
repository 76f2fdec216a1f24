package com.sf.xc;

// One DER element as XCDer read it.
// Constructed: ret = length of the tag and length octets, len = content length.
// Primitive: ret = length of the whole element, len = content length, dest = the content.
public class XCDerType {
	public int ret;
	public int len;
	public byte[] dest;
}
