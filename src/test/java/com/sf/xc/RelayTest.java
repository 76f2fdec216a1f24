/*
 * Runs XCHsaNet against the stub relay server, which serves a certificate file and a key file from
 * a temporary NPKI folder. It checks the confirmation number, the certificate and key download,
 * and saving and listing the result. It also checks the exceptions when the relay refuses a
 * request and when it stays silent.
 */
package com.sf.xc;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import org.junit.Test;

// the certificate relay, against the relay and KMP stand-ins
public class RelayTest {

	@Test
	public void certificateFromTheRelay() throws Exception {
		// The relay's per-connection `KBXCServer` needs the server key loaded first.
		TestPki.initServer();
		byte[] cert = TestPki.npkiCert(TestPki.keyPair());
		// The relay only passes the file's bytes through, so random bytes are enough for the key.
		byte[] key = new XCRand().getRandByte(1200);
		File folder = TestPki.tempDir();
		XCUtil.saveFile(folder + File.separator + XCNpki.USERCERT, cert);
		XCUtil.saveFile(folder + File.separator + XCNpki.USERKEY, key);
		// Port 0 lets the OS choose a free port, which `getPort` then reports.
		int port = stubs.RelayServer.start(0, folder.getPath()).getPort();

		XCHsaNet net = new XCHsaNet("127.0.0.1", port, "provider", "bank", "token");
		assertTrue(net.GetConfirmNum().matches("[0-9]{8}"));
		assertArrayEquals(cert, net.GetCert());
		assertArrayEquals(key, net.GetKey());
		String root = TestPki.tempDir().getPath();
		XCNpki.saveCert(net.GetCert(), net.GetKey(), root);
		// The listing is expected to start with the CN of `TestPki.NPKI_DN` followed by a
		// semicolon.
		assertTrue(XCNpki.getCertInfosRoot(root).startsWith("\ud64d\uae38\ub3d9()0001;"));

		// no number issued by the relay: it closes the connection
		try {
			// No `GetConfirmNum` call comes first, so the relay's `serve` returns and closes the
			// socket on the request, and the client sees end of stream.
			new XCHsaNet("127.0.0.1", port, 10, "provider", "bank", "token").GetCert();
			fail();
		} catch (EOFException e) {
		}
		// a relay that does not answer
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new XCHsaNet("127.0.0.1", silent.getLocalPort(), 1, "provider", "bank", "token").GetConfirmNum();
			fail();
		} catch (SocketTimeoutException e) {
		}
	}
}
