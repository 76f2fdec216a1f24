/*
 * Checks certificate reading against one certificate that makeCert builds through TestPki and that
 * every test shares: the XCX509Util accessors, XCCertificatePolicies parsing and the XCNpki folder
 * layout. The NPKI test writes into fresh temporary folders, so the tests do not depend on each
 * other's files.
 */
package com.sf.xc;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyPair;
import java.util.Date;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.junit.BeforeClass;
import org.junit.Test;

// certificate reading, certificate policies, NPKI folders
public class CertificateTest {

	/**
	 * Fixed expiry for every certificate built here; getNotAfter and getRemain are checked against
	 * it.
	 */
	static final Date NOT_AFTER = new Date(1801065600000L); // 2027-01-27 16:00 UTC
	static final String DN = "cn=\ud64d\uae38\ub3d9()0001,ou=KFTC,ou=personal4IB,o=yessign,c=KR";
	/**
	 * The line getCertInfo gives: the subject CN, the label from getPolicy, the organisation and
	 * the expiry date of getNotAfter(1), joined by semicolons.
	 */
	static final String INFO = "\ud64d\uae38\ub3d9()0001;\ubc94\uc6a9\uac1c\uc778;yessign;2027.01.28";

	static KeyPair kp;
	static byte[] cert;

	@BeforeClass
	public static void makeCert() throws Exception {
		kp = TestPki.keyPair();
		cert = TestPki.cert(kp, TestPki.NPKI_DN, NOT_AFTER, XCOid.PolicyYessignPersonal);
	}

	@Test
	public void certificateFields() throws Exception {
		XCX509Util x = new XCX509Util(cert);
		assertEquals("V3", x.getVersion());
		// One serial in three forms: decimal 1234567890123 is 0x011F71FB04CB, and the DER form
		// adds tag 02 and length 06.
		assertEquals("1234567890123", x.getSerialNumberInt());
		assertEquals("01 1f 71 fb 04 cb", x.getSerialNumberHex());
		assertEquals("02 06 01 1f 71 fb 04 cb", XCHex.encodeLowerSpace(x.getSerialNumberDer()));
		assertEquals("sha1WithRSAEncryption", x.getSignatureAlgorithm());

		assertEquals(DN, x.getSubjectDn());
		assertEquals(DN, x.getSubjectDn("utf-8"));
		// getSubjectDn takes the charset and then the separator, while getIssuerDn takes the
		// separator and then the charset.
		assertEquals(DN.replace(',', '/'), x.getSubjectDn("utf-8", "/"));
		assertEquals("cn=yessignCA,ou=AccreditedCA,o=yessign,c=KR", x.getIssuerDn());
		assertEquals("cn=yessignCA/ou=AccreditedCA/o=yessign/c=KR", x.getIssuerDn("/", "utf-8"));
		assertEquals("\ud64d\uae38\ub3d9()0001", x.getSubjectCn());
		assertEquals("ou=KFTC,ou=personal4IB", x.getSubjectOu());
		// With a charset, each OU ends with the separator, the last one included; without one,
		// commas join them and none follows the last.
		assertEquals("ou=KFTC,ou=personal4IB,", x.getSubjectOu("utf-8"));
		assertEquals("ou=KFTC;ou=personal4IB;", x.getSubjectOu("utf-8", ";"));
		assertEquals("yessign", x.getSubjectOrg());
		assertEquals("yessign", x.getIssuerOrg());
		assertEquals(0x30, x.getSubjectDer()[0]);
		assertEquals(0x30, x.getIssuerDer()[0]);

		assertEquals("270127160000Z", x.getNotAfter());
		assertEquals("2027.01.28", x.getNotAfter(1)); // Korean time
		assertTrue(x.getNotAfter(2), x.getNotAfter(2).startsWith("2027.1\uc6d4.28 "));
		assertEquals("260127160000Z", x.getNotBefore(0));
		assertEquals("2026.01.28", x.getNotBefore(1));
		// getRemain counts whole days from now until NOT_AFTER, cut the same way as this division.
		assertEquals((NOT_AFTER.getTime() - System.currentTimeMillis()) / 86400000L, x.getRemain());

		// The RSAPublicKey DER holds a 129-byte modulus INTEGER, leading 00 included; its length
		// 0x89 = 137 plus 3 header octets gives the 140 checked on the next line.
		assertTrue(x.getSubjectPublicKey().startsWith("30 81 89 02 81 81 00"));
		assertEquals(140, x.getSubjectPublicKeyDer().length);
		// The content octets of the policy OID, without tag or length.
		assertEquals("2a 83 1a 8c 9a 45 01 01 01", x.getPolicyCode());
		assertEquals("\ubc94\uc6a9\uac1c\uc778", x.getPolicy());
		assertArrayEquals(TestPki.VID, x.getVidMsg());
	}

	@Test
	public void otherCertificates() throws Exception {
		// A subject without any OU, and a policy OID the code does not know.
		XCX509Util x = new XCX509Util(TestPki.cert(kp, "C=KR,O=yessign,CN=no unit", NOT_AFTER, new byte[] { 0x2a, 0x03 }));
		assertEquals("", x.getSubjectOu());
		assertEquals("cn=no unit,o=yessign,c=KR", x.getSubjectDn());
		assertEquals("\uc77c\ubc18\uc778\uc99d", x.getPolicy()); // unknown policy: the default label
	}

	@Test
	public void certificatePolicies() throws Exception {
		// The XCOid policy constants hold content octets, as fromContents expects, and policyId is
		// kept in the same form.
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.fromContents(XCOid.PolicyYessignBankInsur);
		XCCertificatePolicies p = new XCCertificatePolicies(new CertificatePolicies(new PolicyInformation(oid,
				new DERSequence(new PolicyQualifierInfo("http://cps.example/")))).getEncoded());
		assertArrayEquals(XCOid.PolicyYessignBankInsur, p.policyId);
		assertEquals("2b 06 01 05 05 07 02 01", XCHex.encodeLowerSpace(p.qualifierId)); // id-qt-cps
		assertEquals("http://cps.example/", new String(p.qualifier));

		// Without qualifiers, qualifier stays null.
		p = new XCCertificatePolicies(new CertificatePolicies(new PolicyInformation(oid)).getEncoded());
		assertArrayEquals(XCOid.PolicyYessignBankInsur, p.policyId);
		assertNull(p.qualifier);
	}

	@Test
	public void npkiFolders() throws Exception {
		String root = TestPki.tempDir().getPath();
		// saveCert creates NPKI/<ca>/USER under the root and returns that folder; saving the same
		// certificate again returns the text false.
		String user = XCNpki.saveCert(cert, "key".getBytes(), root);
		String sep = File.separator;
		assertEquals(root + sep + "NPKI" + sep + "yessign" + sep + "USER", user);
		assertEquals("false", XCNpki.saveCert(cert, "key".getBytes(), root));

		assertEquals(INFO, XCNpki.getCertInfo(cert));
		assertEquals(INFO + "\n", XCNpki.getCertInfosRoot(root));
		assertEquals(INFO + "\n", XCNpki.getCertInfosDir(user));
		String certDir = user + sep + DN;
		for (int i = 0; i < 8; i++) { // files beside the folders are passed over
			XCUtil.saveFile(root + sep + "NPKI" + sep + "plain" + i, new byte[1]);
			XCUtil.saveFile(user + sep + "plain" + i, new byte[1]);
		}
		// With paths, each line starts with the certificate file followed by a semicolon.
		assertEquals(certDir + sep + "signCert.der;" + INFO + "\n", XCNpki.getCertInfosDirWithPath(root));

		String other = TestPki.tempDir().getPath();
		// This overload copies a certificate folder, key included, under another root.
		assertEquals(other + sep + "NPKI" + sep + "yessign" + sep + "USER", XCNpki.saveCert(certDir, other));
		assertEquals(INFO + "\n", XCNpki.getCertInfosRoot(other));
		assertArrayEquals("key".getBytes(), XCUtil.readFile(other + sep + "NPKI/yessign/USER/" + DN + "/signPri.key"));

		// getCaname picks the CA from the o= value and throws XCException for a value it does not
		// know.
		assertEquals("yessign", XCNpki.getCaname(DN));
		assertEquals("KICA", XCNpki.getCaname("cn=x,o=KICA,c=KR"));
		try {
			XCNpki.getCaname("cn=x,o=Unknown,c=KR");
			fail();
		} catch (XCException e) {
		}
	}
}
