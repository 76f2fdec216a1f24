/*
 * Builds the shared test fixtures. These include RSA key pairs, self-signed certificates with a
 * yessign-style subject, a policy and a VID, and keys with a VID attribute. They also include
 * SEED-encrypted PKCS#8 keys and passwords sealed the way `KBXCServer._Seed_Decrypt` reads them. A
 * single stub KMP server is started lazily and reused, and `initServer` loads KBXCServer from the
 * example configuration only when its init flag is clear.
 */
package com.sf.xc;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// Keys, NPKI-style certificates and the servers that the tests share
class TestPki {

	/**
	 * Its CN is what RelayTest expects at the start of the saved certificate listing.
	 */
	static final String NPKI_DN = "C=KR,O=yessign,OU=personal4IB,OU=KFTC,CN=\ud64d\uae38\ub3d9()0001";
	/**
	 * 20 bytes, carried in the certificate's subjectAltName. KeyTest expects them at bytes 1 to 20
	 * of the identity message.
	 */
	static final byte[] VID = "0123456789abcdefghij".getBytes();

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	// a certificate signed by its own key; policy null: no certificatePolicies extension
	static byte[] cert(KeyPair kp, String dn, Date notAfter, byte[] policy) throws Exception {
		// The same identifier, with NULL parameters, is used both inside the TBS part and as the
		// outer signature algorithm.
		AlgorithmIdentifier sha1Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new ASN1Integer(new BigInteger("1234567890123")));
		g.setSignature(sha1Rsa);
		g.setIssuer(new X500Name("C=KR,O=yessign,OU=AccreditedCA,CN=yessignCA"));
		g.setSubject(new X500Name(dn));
		// Valid for 365 days, ending at `notAfter`.
		g.setStartDate(new Time(new Date(notAfter.getTime() - 365 * 86400000L)));
		g.setEndDate(new Time(notAfter));
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		ExtensionsGenerator ext = new ExtensionsGenerator();
		// `policy` holds the raw content bytes of an object identifier, not a dotted string.
		if (policy != null)
			ext.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
					ASN1ObjectIdentifier.fromContents(policy), new DERSequence(new PolicyQualifierInfo("http://cps.example/cps.html")))));
		// The VID goes into an otherName whose value is an explicit [0] tag around an OCTET
		// STRING.
		ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
				new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"),
						new DERTaggedObject(true, 0, new DEROctetString(VID)) }))));
		g.setExtensions(ext.generate());
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(kp.getPrivate());
		sig.update(tbs.getEncoded());
		// A Certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signature BIT STRING }.
		return new DERSequence(new ASN1Encodable[] { tbs, sha1Rsa, new DERBitString(sig.sign()) }).getEncoded();
	}

	static byte[] npkiCert(KeyPair kp) throws Exception {
		// Expires 30 days from now, so it is still current when the tests run.
		return cert(kp, NPKI_DN, new Date(System.currentTimeMillis() + 30 * 86400000L), XCOid.PolicyYessignPersonal);
	}

	// the key's PrivateKeyInfo with a VID random attribute laid out as XCOid.vidAttribute
	static byte[] keyWithVid(KeyPair kp, byte[] random) throws Exception {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
		// Only the first 20 bytes of `random` are appended after the template; a shorter array
		// throws.
		byte[] attr = Arrays.copyOf(XCOid.vidAttribute, XCOid.vidAttribute.length + 20);
		System.arraycopy(random, 0, attr, XCOid.vidAttribute.length, 20);
		// The tagged bytes are read as an implicitly tagged SET and become the PrivateKeyInfo
		// attributes.
		return new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), ASN1Set.getInstance(
				ASN1TaggedObject.getInstance(attr), false)).getEncoded();
	}

	// PBKDF1-SHA1 and SEED-CBC: seedCBCWithSHA1 (1.2.410.200004.1.15) or 1.2.410.200004.1.4
	static byte[] encryptKey(byte[] privateKeyInfo, String password, boolean seedCbcWithSha1) throws Exception {
		byte[] salt = new XCRand().getRandByte(8);
		PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(new SHA1Digest());
		gen.init(password.getBytes(), salt, 1024);
		// 160 bits gives a 20-byte dk. Bytes 0 to 15 are the SEED key. For the SHA-1 variant, the
		// IV is the first 16 bytes of SHA-1 over dk bytes 16 to 19; the other variant uses a fixed
		// 16-character IV.
		byte[] dk = ((KeyParameter) gen.generateDerivedParameters(160)).getKey();
		byte[] iv = seedCbcWithSha1 ? Arrays.copyOf(KBXCServer.getHash(Arrays.copyOfRange(dk, 16, 20)), 16)
				: "0123456789012345".getBytes();
		// The padded cipher applies PKCS#7 padding by default, so the output size is rounded up to
		// whole 16-byte blocks.
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(dk, 0, 16), iv));
		byte[] enc = new byte[c.getOutputSize(privateKeyInfo.length)];
		// `doFinal` writes after the bytes `processBytes` already produced, at the offset it
		// returned.
		c.doFinal(enc, c.processBytes(privateKeyInfo, 0, privateKeyInfo.length, enc, 0));
		String oid = seedCbcWithSha1 ? "1.2.410.200004.1.15" : "1.2.410.200004.1.4";
		// Salt and iteration count go into a PBEParameter under the chosen SEED identifier.
		return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid),
				new PBEParameter(salt, 1024)), enc).getEncoded();
	}

	// a password as KBXCServer._Seed_Decrypt reads it: p+1 bytes of value p, SEED-CBC, base64
	static byte[] sealPassword(String password) throws Exception {
		// `n` ranges from 1 to 16. For example, "secret" has 6 characters, so n = 10 and 10 bytes
		// of value 9 follow, for 16 bytes in all. Character and byte counts match for the ASCII
		// passwords used here.
		int n = 16 - password.length() % 16;
		byte[] padded = Arrays.copyOf(password.getBytes(), password.length() + n);
		Arrays.fill(padded, password.length(), padded.length, (byte) (n - 1));
		return XCBase64.encode(new XCSeed().CBCEncrypt(padded, "SEED_IV_16_BYTES".getBytes(), "SEED_KEY_16BYTES".getBytes()));
	}

	static File tempDir() throws Exception {
		// Every call makes a new directory.
		return java.nio.file.Files.createTempDirectory("xc").toFile();
	}

	/**
	 * One server serves every test in the run; `synchronized` keeps parallel callers from starting
	 * two.
	 */
	private static stubs.KmpServer kmp;

	static synchronized int kmpPort() throws Exception {
		if (kmp == null)
			kmp = stubs.KmpServer.start(0);
		return kmp.getPort();
	}

	// KBXCServer initialised from the example's configuration, against the KMP stand-in
	static synchronized void initServer() throws Exception {
		// Skips the load when the flag is set; tests that clear the flag force a reload here.
		if (KBXCServer.initFlag)
			return;
		KBXCServer.sCertCount = 0;
		KBXCServer.init("example/xc.conf", "127.0.0.1", kmpPort());
	}
}
