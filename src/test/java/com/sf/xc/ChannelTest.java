/*
 * Runs the secure channel between one XCClient and KBXCServer objects, using the key server that
 * TestPki.initServer prepares. Every message gets a new KBXCServer, so a server finds the session
 * and its sequence numbers by id on the key server; a session left off the key server therefore
 * fails. assertFails checks the exact XCException message for each rejected record.
 */
package com.sf.xc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// key exchange, both directions of the channel, both padding modes, the KMP client
public class ChannelTest {

	/**
	 * JUnit creates the test object anew for each test, so each test starts with a fresh client.
	 */
	XCClient client = new XCClient();

	@Before
	public void init() throws Exception {
		TestPki.initServer();
	}

	@After
	public void randomPadding() {
		// The padding modes are static flags; resetting them keeps pkcs5Padding from leaking into
		// later tests.
		KBXCServer.mPadMode = false;
		XCClient.mPadMode = false;
	}

	// keyInit gets the server's certificate first (-100), then the keys (1)
	void handshake(byte[] sessionId) throws Exception {
		assertEquals(-100, client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), null, 1)));
		assertEquals(1, client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), sessionId, 1)));
	}

	void exchange(int... lengths) throws Exception {
		for (int n : lengths) {
			byte[] msg = new byte[n];
			Arrays.fill(msg, (byte) n);
			KBXCServer server = new KBXCServer();
			assertArrayEquals("request of " + n, msg, server.decrypt(client.encrypt(msg)));
			assertArrayEquals("reply of " + n, msg, client.decrypt(server.encrypt(msg)));
		}
	}

	@Test
	public void keyExchangeAndRandomPadding() throws Exception {
		handshake(null);
		assertEquals(20, client.sessionId.length);
		// Lengths on both sides of 16-byte block edges, plus one long message.
		exchange(1, 9, 10, 11, 16, 25, 41, 1000);
	}

	@Test
	public void base64Forms() throws Exception {
		KBXCServer server = new KBXCServer();
		assertEquals(-100, client.keyFinal(new String(XCBase64.encode(server.keyFinal(XCBase64.decode(client.keyInit_base64()), null, 1)))));
		assertEquals(1, client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), null, 1)));
		assertEquals("hello", new String(server.decryptB64(client.encryptB64("hello".getBytes()))));
		assertEquals("world", new String(client.decryptB64(server.encryptB64("world".getBytes()))));
	}

	@Test
	public void pkcs5Padding() throws Exception {
		handshake(null);
		client.setPadMode();
		new KBXCServer().setPadMode();
		exchange(1, 9, 10, 11, 26, 42, 1000);
	}

	@Test
	public void callersSessionId() throws Exception {
		// The 20-character caller id is kept as given.
		byte[] sid = "caller-session-00001".getBytes();
		handshake(sid);
		assertArrayEquals(sid, client.sessionId);
		exchange(5);
	}

	@Test
	public void keyFinalWithoutKeyServerAndEncryptedSecret() throws Exception {
		client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), null, 1));
		byte[] init = client.keyInit();
		KBXCServer server = new KBXCServer();
		assertEquals(1, server.decodeKeyInit(init));
		// decodeKeyInit and encodeKeyFinal split the server's keyFinal in two, and this path does
		// not put the session on the key server.
		assertEquals(1, client.keyFinal(server.encodeKeyFinal(init)));

		byte[] secret = server.EncryptedSecret();
		// The server certificate's private key recovers mSecret from EncryptedSecret.
		assertArrayEquals(server.mSecret, new XCPkcs1().RsaesPkcs1V15Decrypt(KBXCServer.g_cert_list[0].privateKey, secret));

		// the session is not on the key server
		try {
			server.decrypt(client.encrypt("x".getBytes()));
			fail();
		} catch (XCException e) {
			assertEquals("XM_ERR_SECRET_KEY_EXPIRED", e.getMessage());
		}
	}

	@Test
	public void tamperedRecords() throws Exception {
		handshake(null);
		byte[] request = client.encrypt("transfer 100".getBytes());
		// Flipping one bit among the bytes before the last 20 must make the MAC check fail.
		request[request.length - 25] ^= 1;
		assertFails("Bad mac", () -> new KBXCServer().decrypt(request));
		// a record without its MAC: the length in the header drops the 20 bytes
		byte[] noMac = Arrays.copyOf(client.encrypt("transfer 100".getBytes()), request.length - 20);
		noMac[4] -= 20;
		assertFails("Bad mac", () -> new KBXCServer().decrypt(noMac));

		KBXCServer server = new KBXCServer();
		byte[] ok = client.encrypt("ok".getBytes());
		server.decrypt(ok);
		// Sending the same record again fails, because the session's sequence has moved on.
		assertFails("Invalid sequence", () -> new KBXCServer().decrypt(ok)); // replayed
		byte[] reply = server.encrypt("balance 100".getBytes());
		reply[30] ^= 1;
		assertFails("Bad mac", () -> client.decrypt(reply));

		byte[] other = client.encrypt("x".getBytes());
		// The first byte is the content type; a record of type 2 is refused in both directions.
		other[0] = 2;
		assertFails("Invalid content type", () -> new KBXCServer().decrypt(other));
		assertFails("Invalid content type", () -> client.decrypt(other));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only on an XCException with this exact message; other exceptions propagate, and a
	 * call that succeeds fails the test.
	 */
	static void assertFails(String message, Call call) throws Exception {
		try {
			call.run();
			fail("no " + message);
		} catch (XCException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void keyServerClient() throws Exception {
		KMP_Manager kmp = new KMP_Manager();
		byte[] sid = new byte[20];
		kmp.KMPclnt_CreateID(sid);
		// 104 bytes are written and only those are compared, since the block read back may be
		// longer.
		byte[] block = new XCRand().getRandByte(104);
		kmp.KMPclnt_WriteKey(2, sid, 3, 4, block, (byte) 35);
		// The second argument picks the counter: 1 writes the client sequence and 0 the server's,
		// as the reads below confirm.
		kmp.KMPclnt_WriteSeq(sid, 1, 7);
		kmp.KMPclnt_WriteSeq(sid, 0, 9);
		KMP_ResponseMsg read = new KMP_ResponseMsg();
		kmp.KMPclnt_ReadKey(2, sid, read);
		assertArrayEquals(sid, read.getSessionId());
		assertEquals(35, read.getProfile());
		assertEquals(7, read.getClient_seq());
		assertEquals(9, read.getServer_seq());
		assertArrayEquals(block, Arrays.copyOf(read.getKey_block(), 104));

		assertFails("XM_ERR_SECRET_KEY_EXPIRED", () -> kmp.KMPclnt_ReadKey(2, new byte[20], new KMP_ResponseMsg()));
		assertFails("XM_ERR_KMP_RESULT_ERROR", () -> kmp.KMPclnt_WriteSeq(new byte[20], 1, 1));

		// a key server that refuses to write the key
		try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = refusing.accept()) {
					byte[] head = s.getInputStream().readNBytes(3);
					s.getInputStream().readNBytes((head[1] & 0xff) << 8 | head[2] & 0xff);
					s.getOutputStream().write(new byte[] { 2, 0, 3, 6, 0, 1 });
				} catch (IOException e) {
				}
			}).start();
			KMP_Manager.KMPclnt_Init("127.0.0.1", refusing.getLocalPort());
			assertFails("XM_ERR_KMP_RESULT_ERROR", () -> kmp.KMPclnt_WriteKey(2, sid, 0, 0, block, (byte) 0));
		} finally {
			// Points the key-server client back at the test key server for later tests.
			KMP_Manager.KMPclnt_Init("127.0.0.1", TestPki.kmpPort());
		}
	}
}
