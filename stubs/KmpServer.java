// Stand-in for the KMP key server that com.sf.xc.KMP_Manager talks to: the same frames, sessions kept
// in memory. Start: KmpServer <port>  (listens on 127.0.0.1)
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KmpServer implements Runnable {

	static class Session {
		byte profile;
		int clientSeq;
		int serverSeq;
		byte[] keyBlock = new byte[104];
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;

	public KmpServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	// listens in a daemon thread
	public static KmpServer start(int port) throws IOException {
		KmpServer kmp = new KmpServer(port);
		Thread t = new Thread(kmp, "kmp-stub");
		t.setDaemon(true);
		t.start();
		return kmp;
	}

	public static void main(String[] args) throws IOException {
		KmpServer kmp = new KmpServer(Integer.parseInt(args[0]));
		System.out.println("KMP stand-in on 127.0.0.1:" + kmp.getPort());
		kmp.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(30000);
				handle(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (IOException e) {
				// the connection failed: wait for the next one
			}
		}
	}

	// request: 1, length(2), action, ...   reply: 2, length(2), action, result, ...
	void handle(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readByte() != 1)
			return;
		byte[] req = new byte[in.readUnsignedShort()];
		in.readFully(req);
		ByteBuffer b = ByteBuffer.wrap(req);
		byte action = b.get();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(reply);
		r.writeByte(action);

		byte[] sid = new byte[b.get() & 0xff];
		if (action == 3) { // create id: the byte read is the wanted length
			random.nextBytes(sid);
			r.writeByte(1);
			r.writeByte(sid.length);
			r.write(sid);
		} else {
			b.get(sid);
			String id = Base64.getEncoder().encodeToString(sid);
			Session session = sessions.get(id);
			if (action == 6) { // write key
				session = new Session();
				session.profile = b.get();
				session.clientSeq = b.getInt();
				session.serverSeq = b.getInt();
				b.get(session.keyBlock);
				sessions.put(id, session);
				r.writeByte(1);
			} else if (session == null || action < 5 || action > 8) {
				r.writeByte(0);
				r.writeByte(session == null ? 11 : 1); // 11: no such session
			} else if (action == 5) { // read key
				r.writeByte(1);
				r.writeByte(sid.length);
				r.write(sid);
				r.writeByte(session.profile);
				r.writeInt(session.clientSeq);
				r.writeInt(session.serverSeq);
				r.write(session.keyBlock);
			} else { // 7, 8: write the client or server seq
				if (action == 7)
					session.clientSeq = b.getInt();
				else
					session.serverSeq = b.getInt();
				r.writeByte(1);
			}
		}
		out.writeByte(2);
		out.writeShort(reply.size());
		out.write(reply.toByteArray());
		out.flush();
	}
}
