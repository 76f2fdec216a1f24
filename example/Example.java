// The library's client-server exchange, against the KMP stand-in (stubs/KmpServer.java).
// Run from the project folder: Example <kmp port>
package example;

import com.sf.xc.KBXCServer;
import com.sf.xc.XCClient;

public class Example {

	public static void main(String[] args) throws Exception {
		KBXCServer.init("example/xc.conf", "127.0.0.1", Integer.parseInt(args[0]));

		// the first key init brings the server's certificate (-100), the second the session keys (1)
		XCClient client = new XCClient();
		System.out.println("client keyFinal: " + client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), null, 1)));
		System.out.println("client keyFinal: " + client.keyFinal(new KBXCServer().keyFinal(client.keyInit(), null, 1)));

		String[] requests = { "hello, server", "second request" };
		for (String request : requests) {
			KBXCServer server = new KBXCServer();
			System.out.println("server read: " + new String(server.decrypt(client.encrypt(request.getBytes()))));
			byte[] reply = client.decrypt(server.encrypt(("reply to " + request).getBytes()));
			System.out.println("client read: " + new String(reply));
		}
	}
}
