/*
 * Tests the helpers the channel depends on. The configuration reader must skip comments, accept
 * spaces or none around '=', and survive a long line. PEM must round-trip, and the hex dump
 * helpers must print the expected format. The SHA-1, HMAC-SHA1 and P_hash outputs of server and
 * client must match values computed with the JDK.
 */
package com.sf.xc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

// PEM, configuration, hex dumps and the hashes the channel rests on
public class UtilTest {

	@Test
	public void configuration() throws Exception {
		File conf = new File(TestPki.tempDir(), "xc.conf");
		// The 600-character value checks that a long line does not disturb the keys read after it.
		String longLine = "LONG = " + "x".repeat(600) + "\n";
		XCUtil.saveFile(conf.getPath(), ("# NAME = commented\n" + longLine + "NAME = value\nCOUNT = 12\nTIGHT=packed\nDEPTH=7\n").getBytes());
		XCConf c = new XCConf();
		c.xm_conf_load(conf.getPath());
		assertEquals("value", new String(c.xc_conf_get_str("NAME")));
		assertEquals(12, c.xc_conf_get_num("COUNT"));
		assertEquals("packed", new String(c.xc_conf_get_str("TIGHT")));
		assertEquals(7, c.xc_conf_get_num("DEPTH"));
		// A missing numeric key yields -1, while a missing string key throws.
		assertEquals(-1, c.xc_conf_get_num("MISSING"));
		try {
			c.xc_conf_get_str("MISSING");
			fail();
		} catch (XCException e) {
		}
	}

	@Test
	public void pem() throws Exception {
		byte[] data = new XCRand().getRandByte(3000);
		byte[] pem = XCPem.encodePem(data, "DATA".getBytes());
		assertTrue(new String(pem).startsWith("-----BEGIN DATA-----\n"));
		assertArrayEquals(data, XCPem.decodePem(pem));
		try {
			XCPem.decodePem("MIIB\n".getBytes());
			fail();
		} catch (Exception e) {
			assertEquals("Input is Invalid!!", e.getMessage());
		}
	}

	@Test
	public void hexDumps() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout is captured for the dumps and restored in `finally`, even when a dump throws.
		System.setOut(new PrintStream(out, true));
		try {
			XCDebug.printHex("msg", new byte[] { 0x41, 0x0a, (byte) 0xff });
			XCDebug.printInt("int", 0x12ab);
			XCDebug.printLong("long", -2L);
		} finally {
			System.setOut(stdout);
		}
		String s = out.toString();
		assertTrue(s, s.contains("[msg] 3\ubc14\uc774\ud2b8"));
		assertTrue(s, s.contains("41:0A:FF:"));
		// An int is printed as 8 upper-case hex digits with zero padding. A long is printed as 16
		// digits, so -2 appears as its two's-complement form.
		assertTrue(s, s.contains("[int] 000012AB"));
		assertTrue(s, s.contains("[long] FFFFFFFFFFFFFFFE"));
	}

	@Test
	public void hashMacAndKeyExpansion() throws Exception {
		byte[] msg = "message".getBytes();
		byte[] key = "key".getBytes();
		// `getHash` must equal SHA-1 and `getMac` must equal HMAC-SHA1 keyed with `key`.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(msg), KBXCServer.getHash(msg));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		assertArrayEquals(mac.doFinal(msg), new KBXCServer().getMac(key, msg));

		// P_hash = HMAC(A(1) + seed) + HMAC(A(2) + seed) + HMAC(A(3) + seed), A(i) = HMAC(A(i-1)), A(0) = seed
		byte[] expected = new byte[60];
		byte[] a = msg;
		for (int i = 0; i < 3; i++) {
			// `a` becomes A(i). The `update` followed by `doFinal(msg)` computes HMAC(A(i) +
			// seed), and each 20-byte block lands at i * 20.
			a = mac.doFinal(a);
			mac.update(a);
			System.arraycopy(mac.doFinal(msg), 0, expected, i * 20, 20);
		}
		// Asking for 50 bytes yields 60, because the output is whole 20-byte blocks: ceil(50 / 20)
		// = 3.
		assertArrayEquals(expected, new KBXCServer().P_hash(50, key, msg));
		// The client's copy must give the same bytes as the server's.
		assertArrayEquals(expected, new XCClient().P_hash(50, key, msg));
	}
}
