package com.sf.xc;

import java.util.Arrays;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

// PKCS#8 PrivateKeyInfo and the VID random held in its attributes (XCOid.vidAttribute)
public class XCPrivateKeyInfo {

	byte[] random = null;

	public XCPrivateKeyInfo(byte[] der) throws XCException {
		try {
			ASN1Set attributes = PrivateKeyInfo.getInstance(der).getAttributes();
			if (attributes == null)
				return;
			for (ASN1Encodable e : attributes) {
				Attribute attr = Attribute.getInstance(e);
				if (Arrays.equals(attr.getAttrType().getEncoded(), XCOid.oidVidRandom))
					random = ASN1BitString.getInstance(attr.getAttrValues().getObjectAt(0)).getOctets();
			}
		} catch (java.io.IOException | RuntimeException e) {
			throw new XCException("Invalid private key info : " + e.getMessage());
		}
	}

	// the 20 VID random bytes, or null when the key has none
	public byte[] getRandom() {
		return random;
	}
}
