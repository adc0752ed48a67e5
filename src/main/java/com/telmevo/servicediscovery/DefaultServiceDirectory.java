/*
 * Resolves a URL to the Service2 whose URL patterns match it, from a Hashtable of services keyed
 * by name, and also holds a version string and an optional UrlFilter. Built-in entries are added
 * at construction and after every setServices call, and each is inserted only when its key is
 * absent, so entries already in a loaded map are kept. When nothing matches, getService returns a
 * default service unless the filter rejects the URL.
 */
package com.telmevo.servicediscovery;

import com.telmevo.matching.WildcardMatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DefaultServiceDirectory implements ServiceDirectory {

	private String version;
	private Vector hosts;
	private Service2 defaultService;
	private Hashtable services;
	private UrlFilter urlFilter;

	public DefaultServiceDirectory(Vector hosts) {

		this.hosts = hosts;

		// Fallback for unmatched URLs; it is never put in the map, so its null URL list is never
		// scanned.
		defaultService = new Service2("default", "DefaultService",
				"proxy", null, 404, "File not found");

		services = new Hashtable();

		registerDefaultServices();
	}

	@Override
	public final void setServices(Hashtable services) {
		this.services = services;

		if (this.services == null) {
			this.services = new Hashtable();
		}

		registerDefaultServices();
	}

	@Override
	public final Service2 getService(String url) {
		if (services != null) {
			Enumeration names = services.keys();

			// Hashtable key order is not defined, so when several services match a URL, which one
			// is returned is not fixed.
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				Service2 service = (Service2) services.get(name);
				if (WildcardMatcher.matchesAny(service.getUrls(), url)) {
					return service;
				}
			}

			// The filter only chooses between the default service and null; a matched service is
			// returned before the filter is consulted.
			if (urlFilter != null && !urlFilter.allows(url)) {
				return null;
			}
			return defaultService;
		}

		return null;

	}

	@Override
	public final void setUrlFilter(UrlFilter filter) {
		urlFilter = filter;
	}

	@Override
	public final Hashtable getServices() {
		return services;
	}

	private void registerDefaultServices() {

		if (services.get("servicelist") == null) {

			Vector urls = new Vector();
			urls.addElement("/servicelist");

			for (int i = 0; i < hosts.size(); i++) {
				urls.addElement("http://" + (String) hosts.elementAt(i)
						+ "/servicelist");
			}

			Service2 service = new Service2("servicelist", "servicelist",
					"servicelist", urls, 0, null);
			services.put("servicelist", service);

		}

		if (services.get("perftest") == null) {

			Vector urls = new Vector();
			urls.addElement("/perftest");

			for (int i = 0; i < hosts.size(); i++) {
				urls.addElement("http://" + (String) hosts.elementAt(i)
						+ "/perftest");
			}

			Service2 service = new Service2("perftest", "perftest",
					"perftest", urls, 0, null);
			services.put("perftest", service);
		}

		if (services.get("device") == null) {

			Vector urls = new Vector();
			urls.addElement("/device");

			for (int i = 0; i < hosts.size(); i++) {
				urls.addElement("http://" + (String) hosts.elementAt(i)
						+ "/device");
			}

			Service2 service = new Service2("device", "device",
					"device", urls, 0, null);
			services.put("device", service);
		}

		

		if (services.get("deviceregistration") == null) {

			Vector urls = new Vector();
			urls.addElement("http://registration.example/config");

			Service2 service = new Service2("deviceregistration",
					"deviceregistration", "deviceregistration", urls, 0,
					null);
			services.put("deviceregistration", service);

		}

	}

	@Override
	public final String getVersion() {
		return version;
	}

	@Override
	public final void setVersion(String version) {
		this.version = version;
	}

}
