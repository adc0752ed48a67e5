/*
 * Keeps one shared table of device and application request headers, plus URL rules that decide
 * where the headers apply. Each setter stores its value and mirrors it into the table under a
 * fixed header name through putHeader, where null removes the entry. getHeadersFor checks a URL
 * against the rules in order and returns the same live table on the first whitelist match, or
 * null. The single instance and its default rules are created lazily on the first getInstance
 * call.
 */
package com.telmevo.commons.header;

import com.telmevo.commons.text.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public final class ServerHeaders {

	private String appName;

	private String appVersion;

	private String peerUniqueId;

	private String uniqueId;

	private String os;

	private String osVersion;

	private String connCarrier;

	private String connType;

	private String model;

	private String authVersion;

	private String[] libraryVersions;

	/**
	 * Live table returned by getHeaders and getHeadersFor, so callers see later setter changes,
	 * and their own edits land here.
	 */
	private Hashtable headers = new Hashtable();

	private Vector urlRules = new Vector();

	/**
	 * Package-private, so code outside this package must use getInstance; rules are checked in
	 * this insertion order.
	 */
	ServerHeaders() {
		// default URL rules
		addRule(new UrlPattern("https://*vendor.example*"));
		addRule(new UrlPattern("http*://files.vendor.example*"));
		addRule(new UrlPattern("https://*.shortlink.example*"));
	}

	/**
	 * Holder idiom: class initialization creates the instance once, on the first getInstance call.
	 */
	private static final class SingletonHolder {
		static ServerHeaders instance = new ServerHeaders();
	}

	public static ServerHeaders getInstance() {
		return SingletonHolder.instance;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		putHeader("X-mDev_app_version", this.appVersion);
	}

	public final void setAppName(String appName) {
		this.appName = appName;
		putHeader("X-mDev_app", this.appName);
	}

	public final void setPeerUniqueId(String peerUniqueId) {
		this.peerUniqueId = peerUniqueId;
		putHeader("X-mPeerDev_UniqueId", this.peerUniqueId);
	}

	public final void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
		putHeader("X-mUniqueId", this.uniqueId);
	}

	public final void setOs(String os) {
		this.os = os;
		putHeader("X-mDev_os", this.os);
	}

	public final void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
		putHeader("X-mDev_os_version", this.osVersion);
	}

	public final void setConnCarrier(String connCarrier) {
		this.connCarrier = connCarrier;
		putHeader("X-mDev_conn_carrier", this.connCarrier);
	}

	public final void setConnType(String connType) {
		this.connType = connType;
		putHeader("X-mDev_conn_type", this.connType);
	}

	public final void setModel(String model) {
		this.model = model;
		putHeader("X-mDev_model", this.model);
	}

	/**
	 * A null array removes the header; otherwise non-null elements are comma-joined, e.g.
	 * {"a","b"} gives "a,b", and an empty array gives an empty value.
	 */
	public final void setLibraryVersions(String[] libraryVersions) {
		this.libraryVersions = libraryVersions;

		String versions = null;

		if (this.libraryVersions != null) {
			versions = "";

			for (int i = 0; i < this.libraryVersions.length; i++) {
				if (this.libraryVersions[i] != null) {
					versions += this.libraryVersions[i];
					if ((this.libraryVersions.length - 1) > i) {
						versions += ",";
					}
				}
			}
		}

		putHeader("X-mDev_library_versions", versions);
	}

	public final void setAuthVersion(String authVersion) {
		this.authVersion = authVersion;
		putHeader("X-mDev_auth_version", this.authVersion);
	}

	public final Hashtable getHeaders() {
		return headers;
	}

	/**
	 * A null key is ignored, and a null value deletes the header, because Hashtable cannot store
	 * null.
	 */
	private void putHeader(String key, String value) {
		if (key != null) {
			if (value != null) {
				headers.put(key, value);
			} else {
				headers.remove(key);
			}
		}
	}

	/**
	 * Returns the live header table when a rule matches url, else null. Each pattern is split at
	 * '*'. The first segment must prefix url, and each later segment must occur after the previous
	 * match, in order. The text a '*' stands for stays inside the host, and a trailing '*' follows
	 * only the end of the host.
	 */
	public final Hashtable getHeadersFor(String url) {
		// After the loop, pattern is the matching rule only when add is true; otherwise it is just
		// the last rule tried.
		boolean add = false;
		UrlPattern pattern = null;

		// walk thru rules
		if (urlRules != null) {
			for (int j = 0; j < urlRules.size(); j++) {
				pattern = (UrlPattern) urlRules.elementAt(j);

				String p = pattern.getPattern();
				Vector patterns = StringUtils.split(p, "*");

				String firstPattern = (String) patterns.elementAt(0);

				int nextPos = 0;

				if (url.startsWith(firstPattern)) {
					add = true;
					nextPos = firstPattern.length();
				} else {
					add = false;
				}

				// Stops at the first failed segment; an empty segment, if split yields one,
				// matches in place and leaves nextPos unchanged.
				for (int i = 1; ((i < patterns.size()) && add); i++) {
					String pat = (String) patterns.elementAt(i);

					// Searching from nextPos keeps the segments in order and takes the leftmost
					// hit; any later hit would span the same gap, so none is retried.
					int pos = url.indexOf(pat, nextPos);

					// Example with pattern "ab*cd*": "abXcd/e" finds "cd" at 3 over the gap "X",
					// nextPos becomes 5, and endsHost sees '/'; "abX/cd" fails because its gap
					// "X/" holds a slash.
					if ((pos == -1) || !isHostText(url, nextPos, pos)) {
						// no match found
						add = false;
					} else {
						nextPos = pos + pat.length();
					}
				}

				// trailing *
				if (add) {
					if (p.charAt(p.length() - 1) != '*') {
						// check if patterns end with url
						if (nextPos != url.length()) {
							// pattern end does not match url end
							add = false;
						}
					} else if (!endsHost(url, nextPos)) {
						// a trailing '*' may only follow the end of the host
						add = false;
					}
				}

				if (add) {
					break;
				}
			}
		}

		Hashtable tmp = null;

		if (add) {
			// WHITELIST is the only mode, so any match returns the live table, not a copy.
			if (pattern.getMode() == UrlPattern.WHITELIST) {
				tmp = headers;
			}
		}

		return tmp;
	}

	private static boolean isHostText(String url, int start, int end) {
		for (int k = start; k < end; k++) {
			char c = url.charAt(k);
			if ((c == '/') || (c == '?') || (c == '#') || (c == '@') || (c == '\\')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips an optional ':' and digits, then requires the end of the URL or '/', '?' or '#'; e.g.
	 * ":8080/x" passes and ":80x" fails.
	 */
	private static boolean endsHost(String url, int pos) {
		int i = pos;
		if ((i < url.length()) && (url.charAt(i) == ':')) {
			i++;
			while ((i < url.length()) && Character.isDigit(url.charAt(i))) {
				i++;
			}
		}
		return (i == url.length()) || ("/?#".indexOf(url.charAt(i)) != -1);
	}

	private void addRule(UrlPattern pattern) {
		if (pattern != null) {
			if (urlRules != null) {
				urlRules.addElement(pattern);
			}
		}
	}
}
