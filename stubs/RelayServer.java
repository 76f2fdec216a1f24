// Stand-in for the certificate relay server that com.sf.xc.XCHsaNet talks to, built on KBXCServer.
// It issues confirmation numbers and, for a number it issued, hands out the signCert.der and signPri.key
// of the NPKI certificate folder it was given (standing in for the device that uploads under that number).
// Start: RelayServer <port> <server conf file> <kmp port> <NPKI certificate folder>  (listens on 127.0.0.1)
package stubs;

import com.sf.xc.KBXCServer;
import com.sf.xc.XCNpki;
import com.sf.xc.XCUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer implements Runnable {

	private final Set<String> issued = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private final String certDir;

	// KBXCServer.init must have been called
	public RelayServer(int port, String certDir) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.certDir = certDir;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	// listens in a daemon thread
	public static RelayServer start(int port, String certDir) throws IOException {
		RelayServer relay = new RelayServer(port, certDir);
		Thread t = new Thread(relay, "relay-stub");
		t.setDaemon(true);
		t.start();
		return relay;
	}

	public static void main(String[] args) throws Exception {
		KBXCServer.init(args[1], "127.0.0.1", Integer.parseInt(args[2]));
		RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[3]);
		System.out.println("relay stand-in on 127.0.0.1:" + relay.getPort());
		relay.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(30000);
				serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (Exception e) {
				// the connection ended or failed: wait for the next one
			}
		}
	}

	// packet: type, length (4 bytes, little-endian, with the 5-byte header), data
	void serve(DataInputStream in, DataOutputStream out) throws Exception {
		KBXCServer xc = new KBXCServer();
		while (true) {
			int type = in.readByte();
			int len = Integer.reverseBytes(in.readInt());
			byte[] data = new byte[len - 5];
			in.readFully(data);

			byte[] reply;
			if (type == 0) {
				reply = xc.keyFinal(data, null, 1);
			} else if (type == 1) {
				xc.decrypt(data); // providerName;serverProvider;tokenString
				String cnum = String.format("%08d", random.nextInt(100000000));
				issued.add(cnum);
				reply = xc.encrypt(cnum.getBytes());
			} else if ((type == 2 || type == 5) && issued.contains(new String(xc.decrypt(data)))) {
				String file = (type == 2) ? XCNpki.USERCERT : XCNpki.USERKEY;
				reply = xc.encrypt(XCUtil.readFile(certDir + File.separator + file));
			} else {
				return; // a number it never issued: close the connection
			}
			out.writeByte(type);
			out.writeInt(Integer.reverseBytes(reply.length + 5));
			out.write(reply);
			out.flush();
		}
	}
}
