// Test stand-in for the VSB MQTT broker (the vehicle service's broker, outside this project): Moquette 0.17 inside
// the test JVM, TLS only, on 127.0.0.1. Its certificate (CN and SAN 127.0.0.1) and key are in
// standin/mqtt/broker.p12; the app trusts that certificate alone through res/raw/certsfromwebsecret.
package standin.mqtt;

import com.obdaren.UconnectAccess.config.Config;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class VsbBroker {
	static final String KEYSTORE = "standin/mqtt/broker.p12";
	/** The password LayoutGenerator.createSSLFactory opens its truststore with; the broker's keystore uses it too. */
	static final String PASSWORD = "<keystore-password>";

	private final Server server = new Server();

	/** Starts the broker on a free port, writes it to the Config.LOCAL_MQTT_PORT property and returns it. */
	public int start() throws IOException, InterruptedException {
		int port;
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			port = free.getLocalPort();
		} finally {
			free.close();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "disabled");
		p.setProperty("ssl_port", String.valueOf(port));
		p.setProperty("jks_path", KEYSTORE);
		p.setProperty("key_store_type", "pkcs12");
		p.setProperty("key_store_password", PASSWORD);
		p.setProperty("key_manager_password", PASSWORD);
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		server.startServer(new MemoryConfig(p));
		System.setProperty(Config.LOCAL_MQTT_PORT, String.valueOf(port));
		return port;
	}

	public void stop() {
		server.stopServer();
	}

	/** Socket factory trusting the broker's certificate, for clients in the test JVM. */
	static SSLSocketFactory socketFactory() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = VsbBroker.class.getClassLoader().getResourceAsStream(KEYSTORE);
		try {
			keyStore.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}
}
