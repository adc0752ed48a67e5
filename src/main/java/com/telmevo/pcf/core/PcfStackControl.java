/*
 * Builds and runs the network stack: the constructor wires a TCP stack, an HTTP server on top of
 * it, proxy, socket and registration servlets, and an optional alias-to-server URL replacer from
 * PcfConfig values. registerInternalServlets fills the servlet tables and creates socket endpoints
 * from SOCKET_SETTINGS. start and stop then drive the link manager, the stacks, the endpoints and
 * every registered servlet together, guarded by the started flag. Servlet lookups are refused
 * while device registration is required but not yet done, and close stops everything and empties
 * all tables.
 */
package com.telmevo.pcf.core;

import com.telmevo.commons.connection.Connector;
import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.connection.StringReplacer;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.core.network.TcpStack;
import com.telmevo.pcf.core.network.http.HttpServerConnection;
import com.telmevo.pcf.core.network.http.servlet.ConfigHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.DeviceHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.DeviceRegistrationServlet;
import com.telmevo.pcf.core.network.http.servlet.HttpServiceListHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.PerformanceTestHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.ProxyServlet;
import com.telmevo.pcf.core.network.http.servlet.SocketServiceListHttpServlet;
import com.telmevo.pcf.core.network.ipstack.PacketListener;
import com.telmevo.pcf.core.network.socket.SocketServerConfig;
import com.telmevo.pcf.core.network.socket.SocketServerEndpoint;
import com.telmevo.pcf.core.network.socket.servlet.CloudSocketServlet;
import com.telmevo.pcf.core.network.socket.servlet.IPcfSocketServlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PcfStackControl implements PcfTransport {

	/**
	 * One shared instance is thrown on every refused lookup, so its stack trace is the one
	 * captured when this class was initialized.
	 */
	private static final UnregisteredException unregisteredException = new UnregisteredException();

	/**
	 * Makes start and stop no-ops when already in the requested state, and tells setSocketEnabled
	 * whether to start or stop endpoints at once.
	 */
	private boolean started;

	private PcfConfig settings;

	private PacketListener linkManager;

	private TcpStack networkStack;

	private HttpServerConnection httpStack;

	private IPcfHttpServlet proxyServlet;

	private IPcfSocketServlet socketServlet;

	private boolean registrationRequired;

	private DeviceRegistrationServlet registrationServlet;

	private Hashtable httpServlets;

	private Hashtable socketServices;

	private Hashtable socketServlets;

	private PcfSessionManager listenerRegistry;

	/**
	 * DEVICE_REGISTRATION and MAX_TCP_CONNECTION must hold a Boolean and an Integer; a missing or
	 * different value makes the cast or the unboxing call throw.
	 */
	public PcfStackControl(PcfConfig settings, String version,
			DataStore dataStore, Connector connector,
			PcfSessionManager sessionManager, PacketListener linkManager) {
		listenerRegistry = sessionManager;
		this.settings = settings;
		this.linkManager = linkManager;
		networkStack = new TcpStack((Vector) settings.getValue("IPS"),
				linkManager);

		// prepare url rewriter
		String originalServerUrl = (String) settings
				.getValue("TGT_ORIGINAL_SERVER_URL");
		// check if we have TGT to URL replace
		Vector ids = (Vector) settings.getValue("TGT_SERVER_ALIAS_LIST");

		((Boolean) settings.getValue("ALLOW_SSL_IN_QUERYSTRING"))
				.booleanValue();

		StringReplacer replacer = null;

		// Every alias maps to the same server URL, e.g. ids a and b give {a=url, b=url}; without
		// an alias list, the replacer stays null for both the HTTP stack and the proxy.
		if (ids != null) {
			// create id mapping
			Hashtable table = new Hashtable();

			for (int i = 0; i < ids.size(); i++) {
				table.put(ids.elementAt(i), originalServerUrl);
			}

			replacer = new StringReplacer(table);
		}

		httpStack = new HttpServerConnection(networkStack, settings, this,
				sessionManager, replacer);

		// A failed connection limit is only logged, and construction carries on.
		try {
			httpStack.setMaxConnections(((Integer) settings
					.getValue("MAX_TCP_CONNECTION")).intValue());
		} catch (IOException e) {
			Log.e("PcfStackControl", e.toString());
		}

		proxyServlet = new ProxyServlet(dataStore, replacer);

		socketServlet = new CloudSocketServlet(connector);

		registrationRequired = ((Boolean) settings
				.getValue("DEVICE_REGISTRATION")).booleanValue();

		registrationServlet = new DeviceRegistrationServlet(version);

		httpServlets = new Hashtable();
		socketServices = new Hashtable();
		socketServlets = new Hashtable();
	}

	/**
	 * Needs both a name and a version in the servlet info; a non-reserved name replaces any
	 * servlet already stored under it.
	 */
	public final boolean registerHttpServlet(IPcfHttpServlet customServlet) {
		boolean result = true;

		if (customServlet.getInfo().get("SERVLET_NAME") == null
				|| customServlet.getInfo()
						.get("SERVLET_VERSION") == null) {
			result = false;
		} else {
			String key = (String) customServlet.getInfo().get(
					"SERVLET_NAME");

			if (isReservedName(key)) {
				// internal servlets must not be replaced
				result = false;
			} else {
				httpServlets.put(key, customServlet);
			}
		}

		return result;
	}

	public final boolean unregisterServlet(String name) {
		boolean result = false;

		if (!isReservedName(name)) {
			// True only when a servlet was actually stored under that name.
			result = httpServlets.remove(name) != null;
		}

		return result;
	}

	/**
	 * Null counts as reserved, which keeps null names away from the Hashtable, where they would
	 * throw.
	 */
	private static boolean isReservedName(String name) {
		return name == null
				|| "servicelist".equals(name)
				|| "perftest".equals(name)
				|| "device".equals(name)
				|| "servicehandlerlist".equals(name)
				|| "proxy".equals(name)
				|| "echo".equals(name)
				|| "socketservicelist".equals(name)
				|| "socketservletlist".equals(name);
	}

	public final void setEventListener(IEventListener listener) {
		networkStack.setEventListener(listener);
	}

	public final void setConnection(StreamConnection connection) {
		networkStack.getHandler().setConnection(connection);
	}

	/**
	 * Order: link manager, TCP stack, HTTP stack, endpoints, then servlets. If a step throws,
	 * started stays false, the parts already started keep running, and the next call begins again
	 * from the link manager.
	 */
	public final synchronized void start() throws IOException {
		if (!started) {
			// start physical layer
			if (linkManager != null) {
				linkManager.onStart();
			}

			networkStack.start();

			httpStack.start();

			Enumeration keys = socketServices.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				SocketServerEndpoint tmp = (SocketServerEndpoint) socketServices
						.get(key);
				tmp.start();
			}

			keys = httpServlets.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				IPcfHttpServlet tmp = (IPcfHttpServlet) httpServlets.get(key);
				tmp.onStart();
			}

			keys = socketServlets.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				IPcfSocketServlet tmp = (IPcfSocketServlet) socketServlets
						.get(key);
				tmp.onStart();
			}

			started = true;
		}
	}

	public final synchronized void stop() {
		if (started) {
			// Unlike start, this stops the TCP stack before the link manager.
			networkStack.stop();

			// stop physical layer
			if (linkManager != null) {
				linkManager.onStop();
			}

			httpStack.stop();

			Enumeration keys = socketServices.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				SocketServerEndpoint tmp = (SocketServerEndpoint) socketServices
						.get(key);
				tmp.stop();
			}

			keys = httpServlets.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				IPcfHttpServlet tmp = (IPcfHttpServlet) httpServlets.get(key);
				tmp.onStop();
			}

			keys = socketServlets.keys();
			for (; keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				IPcfSocketServlet tmp = (IPcfSocketServlet) socketServlets
						.get(key);
				tmp.onStop();
			}

			started = false;
		}
	}

	/**
	 * An existing endpoint with the same name is reused, so only its enabled flag follows the new
	 * config; port, host and the other values apply only when the name is new.
	 */
	private synchronized void updateSocketSettings(Vector settings) {
		Log.d("PcfStackControl", "Socket Setting Update.");

		for (int i = 0; i < settings.size(); i++) {
			SocketServerConfig setting = (SocketServerConfig) settings
					.elementAt(i);

			// lookup existing connection
			String key = setting.getName();
			SocketServerEndpoint tmp = (SocketServerEndpoint) socketServices
					.get(key);

			boolean enabled = setting.isEnabled();

			Log.d("PcfStackControl", "Name: " + key);

			if (tmp == null) {
				// create new connection
				tmp = new SocketServerEndpoint(networkStack, setting.getPort(),
						this, setting.getName(), setting.getHost(),
						setting.getServletName(), setting.getTimeout(),
						setting.isSecure(), enabled);

				// A rejected queue size is logged, and the endpoint is still stored.
				try {
					tmp.setMaxConnections(setting.getQueueSize());
				} catch (IOException e) {
					Log.e("PcfStackControl", e.toString());
				}

				socketServices.put(key, tmp);
			}

			setSocketEnabled(key, enabled);
		}
	}

	/**
	 * Unknown names are ignored; before start, only the active flag changes, and start later
	 * starts every endpoint.
	 */
	private synchronized void setSocketEnabled(String key, boolean enabled) {
		SocketServerEndpoint tmp = (SocketServerEndpoint) socketServices
				.get(key);

		if (tmp != null) {
			tmp.setActive(enabled);

			if (started) {
				if (enabled) {
					try {
						tmp.start();
					} catch (IOException e) {
						Log.e("PcfStackControl", e.toString());
					}
				} else {
					tmp.stop();
				}
			}
		}
	}

	public final SocketServerEndpoint getSocketConnection(String key) {
		return (SocketServerEndpoint) socketServices.get(key);
	}

	/**
	 * Must run before start for these servlets to get onStart, because start only walks what is in
	 * the tables at that time. It also overwrites custom servlets stored under these names.
	 * SOCKET_SETTINGS must be a Vector, since updateSocketSettings calls size on it.
	 */
	public final void registerInternalServlets() {
		// internal services
		httpServlets.put("servicelist", new HttpServiceListHttpServlet(
				listenerRegistry));
		httpServlets.put("socketservicelist", new SocketServiceListHttpServlet(
				this));
		httpServlets.put("perftest", new PerformanceTestHttpServlet());
		httpServlets.put("device", new DeviceHttpServlet());
		httpServlets.put("PcfSettings", new ConfigHttpServlet(this));
		httpServlets.put("proxy", proxyServlet);
		httpServlets.put("deviceregistration", registrationServlet);

		// socket
		socketServlets.put("INTERNET_SOCKET_SERVLET", socketServlet);

		// read service list
		Vector services = (Vector) settings.getValue("SOCKET_SETTINGS");
		updateSocketSettings(services);
	}

	/**
	 * Clears every table, so the internal servlets are gone until registerInternalServlets runs again.
	 */
	public final synchronized void close() {
		// Stops first, while the tables still list the components that need stopping.
		stop();
		httpStack.cleanup();

		socketServices.clear();
		httpServlets.clear();
		socketServlets.clear();
	}

	public final IPcfHttpServlet getHttpServlet(String key)
			throws UnregisteredException {
		// While registration is pending, only "deviceregistration" is reachable; unknown names
		// return null.
		if (registrationRequired
				&& !"deviceregistration".equals(key)
				&& !registrationServlet.isRegistered()) {
			throw unregisteredException;
		}

		return (IPcfHttpServlet) httpServlets.get(key);
	}

	public final IPcfSocketServlet getSocketServlet(String key) {
		IPcfSocketServlet tmp = null;

		// Unlike getHttpServlet, a pending registration yields null with a warning instead of an
		// exception.
		if (registrationRequired && !registrationServlet.isRegistered()) {
			Log.w("PcfStackControl", "Device Registration required.");
		} else {
			tmp = (IPcfSocketServlet) socketServlets.get(key);
		}

		return tmp;
	}

	/**
	 * Returns the live table, not a copy; changes to it affect start, stop and lookups.
	 */
	public final Hashtable getSocketServices() {
		return socketServices;
	}
}
