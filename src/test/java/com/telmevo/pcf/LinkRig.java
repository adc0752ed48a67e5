package com.telmevo.pcf;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.telmevo.commons.event.EventDispatcher;
import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.net.AndroidHttpConnection;
import com.telmevo.net.SocketConnector;
import com.telmevo.pcf.core.IPcfManager;
import com.telmevo.pcf.core.PcfControllerFacade;
import com.telmevo.pcf.core.PcfManagerImpl;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.pal.android.BluetoothLink;
import com.telmevo.pcf.pal.android.BluetoothStateMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.EchoHost;
import standin.cloud.LinkCloud;
import standin.headunit.HeadUnit;

/**
 * Builds the head-unit link manager past the .auth licence check, as PcfManagerFactory does once it has decrypted
 * the file: PcfConfig from the plain properties in headunit-link.properties, PcfManagerImpl with the real
 * BluetoothLink under Robolectric's shadow Bluetooth, AndroidHttpConnection and SocketConnector, in a
 * PcfControllerFacade. It also runs the cloud stand-ins the config points at and plugs head-unit stand-ins into
 * the link's listening RFCOMM server socket.
 */
public final class LinkRig {
	public static final String PARTNER_ID = "PCF_APP_ID_PLACEHOLDER";
	public static final String HEAD_UNIT_ADDRESS = "00:0B:6B:00:00:01";
	public static final long TIMEOUT = 10000;

	public final LinkCloud cloud = new LinkCloud();
	private final EchoHost echo = new EchoHost();
	private int cloudPort, echoPort;
	private SSLSocketFactory previousFactory;

	public BluetoothLink link;
	public IPcfManager manager;
	/** Events of the manager, once recorder() is registered: to wait on, and as "type,code" in order. */
	public final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
	public final List<String> history = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the cloud stand-ins and lets HttpsURLConnection trust the cloud's certificate until stopCloud. */
	public void startCloud() throws Exception {
		cloudPort = cloud.start();
		echoPort = echo.start();
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(LinkCloud.trustingContext().getSocketFactory());
	}

	public int cloudPort() {
		return cloudPort;
	}

	public void stopCloud() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		cloud.stop();
		echo.stop();
	}

	/** Builds the manager (not yet initialised) with Bluetooth switched on. */
	public IPcfManager build(Context context) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		InputStream in = LinkRig.class.getResourceAsStream("/headunit-link.properties");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			text.write(c);
		}
		in.close();
		String properties = text.toString("ISO-8859-1").replace("CLOUD_PORT", String.valueOf(cloudPort))
				.replace("ECHO_PORT", String.valueOf(echoPort));
		Hashtable build = new Hashtable();
		build.put("PARTNER_ID", PARTNER_ID);
		PcfConfig config = new PcfConfig(new ByteArrayInputStream(properties.getBytes("ISO-8859-1")), build, null);
		link = new BluetoothLink(config);
		Hashtable links = new Hashtable();
		links.put(Integer.valueOf(1), link);
		manager = new PcfControllerFacade(new PcfManagerImpl(config, links, new AndroidHttpConnection(context),
				new SocketConnector(), new EventDispatcher(new Vector()), new BluetoothStateMonitor(context), null));
		return manager;
	}

	public IEventListener recorder() {
		return new IEventListener() {
			public void onEvent(IEvent event) {
				history.add(event.getType() + "," + event.getCode());
				events.add(event);
			}
		};
	}

	/** Waits for the next event of this type and code, passing over others; fails after the timeout. */
	public IEvent await(int type, int code) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (IEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (e.getType() == type && e.getCode() == code) {
				return e;
			}
		}
		throw new AssertionError("no event (" + type + "," + code + ")");
	}

	/**
	 * Waits for the connected event (100,3) and then for the transport to run: the link reports the connection
	 * before it starts the TCP stack and opens the ports.
	 */
	public void awaitConnected() throws InterruptedException {
		await(100, 3);
		Object transport = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "manager"), "linkServer");
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!(Boolean) ReflectionHelpers.getField(transport, "started") && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	/** Connects a head unit to the link's listening RFCOMM server socket and returns it. */
	public HeadUnit connectHeadUnit() throws InterruptedException {
		BluetoothServerSocket server;
		long end = System.currentTimeMillis() + TIMEOUT;
		while ((server = ReflectionHelpers.getField(link, "serverSocket")) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEAD_UNIT_ADDRESS);
		shadowOf(device).setName("Uconnect");
		BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(device);
		ShadowBluetoothSocket streams = Shadow.extract(socket);
		return new HeadUnit(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
	}
}
