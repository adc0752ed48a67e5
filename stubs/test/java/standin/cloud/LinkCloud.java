// Test stand-in for the head-unit link's cloud server (the TGT server of the link configuration, outside this
// project): com.sun.net.httpserver.HttpsServer on 127.0.0.1 with a self-signed certificate for 127.0.0.1 in
// cloud-server.p12. It answers the sign-in's getACL with the ACL document cloud-acl.xml, takes the request-log
// uploads (logBulkTransaction), and serves /echo as a target for the link's proxy: GET answers a fixed text,
// POST sends the body back.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LinkCloud implements HttpHandler {
	static final String KEYSTORE = "cloud-server.p12";
	static final String PASSWORD = "standin-cloud";
	static final String ACL = "cloud-acl.xml";
	public static final String ECHO_TEXT = "hello from the cloud";

	private HttpsServer server;
	/** Every request as "METHOD path?query", in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The bodies of the request-log uploads. */
	public final BlockingQueue<String> logUploads = new LinkedBlockingQueue<String>();

	/** Starts the server on a free port of 127.0.0.1 and returns the port. */
	public int start() throws Exception {
		KeyStore keyStore = keyStore();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * A TLS context that trusts this server's certificate alone, for clients in the test JVM. Like the server's,
	 * it is the JDK's own (SunJSSE), whatever other providers the test runner has installed.
	 */
	public static SSLContext trustingContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keyStore());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = LinkCloud.class.getClassLoader().getResourceAsStream(KEYSTORE);
		try {
			keyStore.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		return keyStore;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String method = exchange.getRequestMethod();
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		byte[] body = read(exchange.getRequestBody());
		String type = "text/xml";
		byte[] answer;
		int status = 200;
		if ("/users".equals(path) && query != null && query.contains("command=getACL")) {
			answer = read(LinkCloud.class.getClassLoader().getResourceAsStream(ACL));
		} else if ("/users".equals(path) && query != null && query.contains("command=logBulkTransaction")) {
			logUploads.add(new String(body, "UTF-8"));
			answer = "<results><status>0</status><message>OK</message></results>".getBytes("UTF-8");
		} else if ("/echo".equals(path)) {
			type = "text/plain";
			answer = "POST".equals(method) ? body : ECHO_TEXT.getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Cloud-Method", method);
		} else {
			status = 404;
			answer = "<results><status>404</status></results>".getBytes("UTF-8");
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		try {
			for (int n; (n = in.read(chunk)) != -1;) {
				buffer.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return buffer.toByteArray();
	}
}
