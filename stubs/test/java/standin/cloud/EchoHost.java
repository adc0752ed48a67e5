// Test stand-in for a cloud host that head-unit apps reach through the link's TCP socket relay (outside this
// project): a plain TCP echo server on 127.0.0.1 that sends back every byte it receives and closes a connection
// once the client has ended its output.
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoHost {
	private ServerSocket server;

	/** Starts accepting on a free port of 127.0.0.1 and returns the port. */
	public int start() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						daemon(new Runnable() {
							public void run() {
								echo(socket);
							}
						});
					}
				} catch (IOException e) {
					// stopped
				}
			}
		});
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static void echo(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buffer = new byte[2048];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				out.flush();
			}
			socket.close();
		} catch (IOException e) {
			// the relay dropped the connection
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "echo host");
		t.setDaemon(true);
		t.start();
	}
}
