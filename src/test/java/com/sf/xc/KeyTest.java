/*
 * Tests loading the server's certificate and private key into KBXCServer, encrypted PKCS#8 key
 * decryption, password sealing and the VID identity message. A shared RSA key pair and matching
 * certificate are built once per class. The static server state is reset before each test, so
 * every load starts from an empty certificate list. Several tests compare the key material a load
 * produced against the raw key and certificate.
 */
package com.sf.xc;

import static com.sf.xc.ChannelTest.assertFails;
import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyPair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// server key loading, RSA, encrypted PKCS#8 keys, VID messages
public class KeyTest {

	static KeyPair kp;
	static byte[] cert;
	static byte[] key;

	@BeforeClass
	public static void makeKey() throws Exception {
		kp = TestPki.keyPair();
		cert = TestPki.npkiCert(kp);
		key = kp.getPrivate().getEncoded();
	}

	@Before
	public void emptyServer() {
		// Each `_init` appears to append one entry to `g_cert_list`. Clearing the flag and count
		// here keeps one test's loads from shifting another's indices or counts.
		KBXCServer.initFlag = false;
		KBXCServer.sCertCount = 0;
	}

	@Test
	public void serverKeyLoadingAndRsa() throws Exception {
		byte[] pemCert = XCPem.encodePem(cert, "CERTIFICATE".getBytes());
		// The three loads must give the same key: PEM-wrapped with a null password, raw DER with
		// an empty password, and encrypted PKCS#8 with a sealed password. Each is expected to
		// return 1.
		assertEquals(1, KBXCServer._init(pemCert, XCPem.encodePem(key, "PRIVATE KEY".getBytes()), null, 1, 1));
		assertEquals(1, KBXCServer._init(cert, key, new byte[0], 1, 1));
		byte[] encrypted = TestPki.encryptKey(key, "secret", true);
		assertEquals(1, KBXCServer._init(cert, encrypted, TestPki.sealPassword("secret"), 1, 1));

		// A 48-byte secret is sealed with the certificate's PKCS#1 public key. Each of the three
		// entries (indices 0 to 2) must carry the certificate's SHA-1 hash and decrypt the secret
		// back.
		byte[] secret = new XCRand().getRandByte(48);
		byte[] sealed = new XCPkcs1().RsaesPkcs1V15Encrypt(new XCX509Util(cert).getPkcs1PublicKey(), secret);
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(KBXCServer.getHash(cert), KBXCServer.g_cert_list[i].getCerthash());
			assertArrayEquals(secret, new XCPkcs1().RsaesPkcs1V15Decrypt(KBXCServer.g_cert_list[i].privateKey, sealed));
		}
	}

	@Test
	public void certificateStatusFromConfiguration() throws Exception {
		File conf = new File(TestPki.tempDir(), "xc.conf");
		String example = new String(XCUtil.readFile("example/xc.conf"));
		XCUtil.saveFile(conf.getPath(), example.replace("CERT_STATUS_1 = 1", "CERT_STATUS_1 = 0").getBytes());
		KBXCServer.init(conf.getPath(), "127.0.0.1", TestPki.kmpPort());
		// Clearing the flag after this load makes `TestPki.initServer` reload the example
		// configuration, so later tests do not run with this altered certificate status.
		KBXCServer.initFlag = false;
		// a certificate out of use is not sent to a client that lacks it
		assertFails("XM_ERR_CERTIFICATE_EXPIRED", () -> new KBXCServer().keyFinal(new XCClient().keyInit(), null, 1));
	}

	@Test
	public void serverKeyErrors() throws Exception {
		byte[] encrypted = TestPki.encryptKey(key, "secret", true);
		assertFails("Password is wrong", () -> KBXCServer._init(cert, encrypted, TestPki.sealPassword("wrong"), 1, 1));
		assertFails("Invalid Input!!!", () -> KBXCServer._init(cert, "key".getBytes(), null, 1, 1));
		// Both failed loads must leave the list empty; the count was zeroed before the test.
		assertEquals(0, KBXCServer.sCertCount);
	}

	@Test
	public void sealedPassword() throws Exception {
		String password = "sixteen-byte-pw!";
		// A 16-character password gets a full 16-byte pad block, which makes 32 sealed bytes; the
		// round trip must return exactly the 16 characters.
		assertEquals(password, new String(KBXCServer._Seed_Decrypt(XCBase64.decode(TestPki.sealPassword(password)))));

		byte[] block = new byte[16];
		// A last byte of 16 claims 17 pad bytes (p+1) in a 16-byte block, so decryption must
		// reject it.
		block[15] = 16;
		byte[] bad = new XCSeed().CBCEncrypt(block, "SEED_IV_16_BYTES".getBytes(), "SEED_KEY_16BYTES".getBytes());
		assertFails("Invalid padding. padLen = 16", () -> KBXCServer._Seed_Decrypt(bad));
		assertFails("Invalid data length", () -> KBXCServer._Seed_Decrypt(new byte[15]));
	}

	byte[] resource(String name) throws Exception {
		return getClass().getResourceAsStream(name).readAllBytes();
	}

	@Test
	public void encryptedKeySchemes() throws Exception {
		XCPkcs8Util p8 = new XCPkcs8Util();
		// written by openssl, one key: PBES2 with SEED-CBC, and PKCS#12 triple-DES
		byte[] seed = p8.GetDecryptedPrivateKey(resource("key-pbes2-seed.der"), "secret".getBytes());
		byte[] tdes = p8.GetDecryptedPrivateKey(resource("key-pkcs12-3des.der"), "secret".getBytes());
		// Both files hold the same key, so the two schemes must decrypt to identical bytes.
		assertArrayEquals(seed, tdes);
		new XCPkcs1PrivateKey().getKeyFromDer(seed);
		// A wrong password (differing only in case) is expected to yield null rather than throw.
		assertNull(p8.GetDecryptedPrivateKey(resource("key-pbes2-seed.der"), "Secret".getBytes()));
		assertNull(p8.GetDecryptedPrivateKey(resource("key-pkcs12-3des.der"), "Secret".getBytes()));

		// Runs both SEED object identifiers that `TestPki.encryptKey` can write.
		for (boolean seedCbcWithSha1 : new boolean[] { true, false }) {
			byte[] encrypted = TestPki.encryptKey(key, "secret", seedCbcWithSha1);
			assertArrayEquals(key, p8.GetDecryptedPrivateKey(encrypted, "secret".getBytes()));
			assertNull(p8.GetDecryptedPrivateKey(encrypted, "Secret".getBytes()));
		}
	}

	@Test
	public void identityMessage() throws Exception {
		byte[] random = new XCRand().getRandByte(20);
		byte[] encrypted = TestPki.encryptKey(TestPki.keyWithVid(kp, random), "secret", true);
		XCPrivateKeyInfo info = new XCPrivateKeyInfo(new XCPkcs8Util().GetDecryptedPrivateKey(encrypted, "secret".getBytes()));
		assertArrayEquals(random, info.getRandom());
		new XCPkcs1PrivateKey().getKeyFromDer(TestPki.keyWithVid(kp, random)); // the attributes do not stop it

		XCIdv idv = new XCIdv();
		byte[] msg = idv.getIdvMsg(cert, info);
		// Layout: a length byte 20, the 20-byte VID from the certificate, a length byte 20, the
		// 20-byte random, then a reserved-length byte 0. That is 1+20+1+20+1 = 43 bytes.
		assertEquals(43, msg.length);
		assertEquals(20, msg[0]);
		assertArrayEquals(TestPki.VID, java.util.Arrays.copyOfRange(msg, 1, 21));
		assertEquals(20, msg[21]);
		assertArrayEquals(random, java.util.Arrays.copyOfRange(msg, 22, 42));
		assertEquals(0, msg[42]);

		// With reserved text "r1", byte 42 becomes 2 and two codec-encoded bytes follow, giving
		// 45. The certificate-and-info overload must produce the same bytes.
		byte[] reserved = idv.getIdvMsg(new XCX509Util(cert), random, "r1");
		assertArrayEquals(reserved, idv.getIdvMsg(cert, info, "r1"));
		assertEquals(45, reserved.length);
		assertEquals(2, reserved[42]);
		assertEquals("r1", new String(idv.codec(java.util.Arrays.copyOfRange(reserved, 43, 45))));
		byte[] korean = "\ud55c\uae00".getBytes();
		reserved = idv.getIdvMsg(new XCX509Util(cert), random, "\ud55c\uae00");
		// For non-ASCII reserved text, the tail length is the string's default-charset byte count,
		// and applying `codec` to the tail gives those bytes back.
		assertEquals(43 + korean.length, reserved.length);
		assertArrayEquals(korean, idv.codec(java.util.Arrays.copyOfRange(reserved, 43, reserved.length)));
	}
}
