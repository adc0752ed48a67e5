/*
 * Loads an authorization properties stream, optionally through a StreamFilter, checks it against
 * build-time settings, and keeps the result as one key-value table. The constructor parses the
 * stream and then calls validate. validate throws AuthorizationException for bad or expired
 * entries, adds derived keys such as the https-prefixed server URL, the parsed IP lists and the
 * socket server configs, and fills absent keys with string defaults. getValue is the read path: it
 * turns the numeric keys into Integer and the flag keys into Boolean, and returns other entries as
 * stored.
 */
package com.telmevo.pcf.core.config;

import com.telmevo.commons.config.AuthorizationException;
import com.telmevo.commons.config.StreamFilter;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.properties.PropertiesParser;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.pcf.core.net.IpUtils;
import com.telmevo.pcf.core.network.socket.SocketServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PcfConfig {
	
	/**
	 * Holds the parsed properties plus the keys validate derives or defaults; most values are
	 * strings, but IP_ADDRESSES, IPS, TGT_SERVER_ALIAS_LIST and SOCKET_SETTINGS hold Vectors.
	 */
	private Hashtable settings;

	/**
	 * buildSettings must be non-null, since validate reads it without a check; an IOException
	 * while parsing is rethrown as AuthorizationException carrying the exception's text.
	 */
	public PcfConfig(InputStream in, Hashtable buildSettings, StreamFilter streamFilter) throws AuthorizationException {
		if (in == null) {
			throw new AuthorizationException("No authorization file found.");
		}
		try {
			if (streamFilter != null) {
				settings = PropertiesParser.parse(streamFilter.filter(in));
			} else {
				settings = PropertiesParser.parse(in);
			}
		} catch (IOException e) {
			throw new AuthorizationException(e.toString());
		}
		
		validate(buildSettings);
		// DEBUG_LEVEL has no default, so when the file omits it getValue returns null and the log
		// level is left unchanged; validate has already rejected any value that is not a non-zero
		// integer.
		Integer debugLevel = (Integer) getValue("DEBUG_LEVEL");
		if (debugLevel != null) {
			Log.setLevel(debugLevel);
			Log.i("PcfConfig", "Debug level: " + debugLevel);
		}
	}

	/**
	 * Validation all the properties setting.
	 * 
	 * @param buildSettings
	 * @throws AuthorizationException
	 */
	private void validate(Hashtable buildSettings) throws AuthorizationException {
		// A missing build PARTNER_ID makes equalsIgnoreCase return false, so while validation is
		// on the mismatch check below fails.
		String pid = (String) buildSettings.get("PARTNER_ID");
		String authPid = (String) getValue("PARTNER_ID");
		if (StringUtils.isEmpty(authPid)) throw new AuthorizationException("No partner ID found.");
		
		
		// This runs before the defaults are filled, yet an absent PARTNER_ID_VALIDATION still
		// counts as on, because getValue yields TRUE for anything but "false".
		if ((Boolean) getValue("PARTNER_ID_VALIDATION")) if (!authPid.equalsIgnoreCase(pid)) {
			throw new AuthorizationException("Partner ID mismatch.");
		}

		String pcfServerUrl = (String) buildSettings.get("TGT_SERVER_URL");
		if (pcfServerUrl != null) {
			settings.put("TGT_ORIGINAL_SERVER_URL", pcfServerUrl);
			settings.put("TGT_SERVER_URL", "https://" + pcfServerUrl);
		} else {
			String serviceUrl = (String) settings.get("TGT_SERVER_URL");
			if (StringUtils.isEmpty(serviceUrl) && buildSettings.get("TGT_SERVER_URL") == null) throw new AuthorizationException("No service URL found.");

			settings.put("TGT_ORIGINAL_SERVER_URL", serviceUrl);
			settings.put("TGT_SERVER_URL", "https://" + serviceUrl);
		}

		String appName = (String) buildSettings.get("APP_NAME");
		if (appName != null) {
			settings.put("APP_NAME", appName);
		}

		String versionName = (String) buildSettings.get("APP_VERSION");
		if (versionName != null) {
			settings.put("APP_VERSION", versionName);
		}
		
		// EXPIRY_DATE is compared with System.currentTimeMillis, so it is an epoch time in
		// milliseconds; 0 means no expiry, and any time at or before now is rejected.
		String expiryDate = (String) settings.get("EXPIRY_DATE");
		if (expiryDate != null) {
			if (!StringUtils.isDigits(expiryDate)) {
				throw new AuthorizationException("Invalid Expiry Date");
			}
			long exp = Long.parseLong(expiryDate);
			if (exp != 0) {
				if (System.currentTimeMillis() >= exp) {
					throw new AuthorizationException("Auth expired: Please contact customer support.");
				}
			}
		}
		
		String uuid = (String) getValue("BT_UUID");
		if (StringUtils.isEmpty(uuid)) throw new AuthorizationException("No UUID found.");
		
		// The UUID must split on dashes into five hex groups of lengths 8, 4, 4, 4 and 12; it is
		// stored as given and, with the dashes removed, as BLACKBERRY_BT_UUID.
		String[] uuids = StringUtils.splitToArray(uuid, "-");
		if (uuids.length != 5 || 
				!StringUtils.isHex(uuids[0], 8) ||
				!StringUtils.isHex(uuids[1], 4) ||
				!StringUtils.isHex(uuids[2], 4) ||
				!StringUtils.isHex(uuids[3], 4) ||
				!StringUtils.isHex(uuids[4], 12)) {
			throw new AuthorizationException("Invalid Android UUID: " + uuid + ".");
		}
		settings.put("ANDROID_BT_UUID", uuid);
		settings.put("BLACKBERRY_BT_UUID", uuids[0] + uuids[1] + uuids[2] + uuids[3] + uuids[4]);
		
		//2. Check max TCP connection
		String maxTcpConnection = (String) settings.get("MAX_TCP_CONNECTION"); 
		if (maxTcpConnection != null) {
			if (!StringUtils.isNonZeroInteger(maxTcpConnection)) {
 				throw new AuthorizationException("Invalid TCP Max Connection: " + maxTcpConnection + ".");
 			}
		}
		
		//3. Check ACL refresh rate
		String aclRefreshRate = (String) settings.get("ACL_REFRESH_RATE");
		if (aclRefreshRate != null) {
			if (!StringUtils.isNonZeroInteger(aclRefreshRate)) {
				throw new AuthorizationException("Invalid ACL Refresh Period: " + aclRefreshRate + ".");
			}
			if (Integer.parseInt(aclRefreshRate) < 300000) { // 5 minutes
				throw new AuthorizationException("Invalid ACL Refresh Period: " + aclRefreshRate + ".");
			}
		}
		
		//4. Check HTTPServerPort
		String httpServerPort = (String) settings.get("HTTP_PORT");
		if (httpServerPort != null) {
 			if (!StringUtils.isNonZeroInteger(httpServerPort)) {
 				throw new AuthorizationException("Invalid HTTP Server Port: " + httpServerPort + ".");
 			}
		}
		
		//5. Check IP_ADDRESS
		Vector ipAddressesVector;
		Vector ipVector;
		// Each comma-separated address is converted to an int by IpUtils.parseIp; IP_ADDRESSES and
		// IPS hold the text and numeric forms in the same order, and one parse failure aborts
		// construction.
		String ipAddresses = (String) settings.get("IP_ADDRESS");
		if (ipAddresses != null) {
			try {
				ipAddressesVector = StringUtils.split(ipAddresses, ",");
				ipVector = new Vector();
				for (int i = 0; i < ipAddressesVector.size(); i ++) {
					Integer ip = new Integer(IpUtils.parseIp((String) ipAddressesVector.elementAt(i)));
					ipVector.addElement(ip);
				}
			} catch (IOException e) {
				throw new AuthorizationException(e.toString());
			}
		} else {
			// With no IP_ADDRESS each of the two lists gets one default entry, so neither is
			// empty.
			ipAddressesVector = new Vector();
			ipVector = new Vector();
			ipAddressesVector.addElement("192.168.1.1");
			try {
				ipVector.addElement(new Integer(IpUtils.parseIp("192.168.1.1")));
			} catch (IOException e) {
				throw new AuthorizationException(e.toString());
			}
		}
		settings.put("IP_ADDRESSES", ipAddressesVector);
		settings.put("IPS", ipVector);
		
		//6. Check DEBUG_LEVEL
		String debugLevel = (String) settings.get("DEBUG_LEVEL");
		if (debugLevel != null) {
 			if (!StringUtils.isNonZeroInteger(debugLevel)) {
 				throw new AuthorizationException("Invalid Debug level: " + debugLevel + ".");
 			}
		}
		
		//7. Check ACL max retry
		String aclMaxRetry = (String) settings.get("ACL_MAX_RETRY");
		if (aclMaxRetry != null) {
 			// Unlike the other numeric keys, zero is accepted here, and the value is capped at 20.
 			if (!StringUtils.isInteger(aclMaxRetry)) {
 				throw new AuthorizationException("Invalid ACL max retry times: " + aclMaxRetry + ".");
 			}
 			if (Integer.parseInt(aclMaxRetry) > 20) { // 20 times
 				throw new AuthorizationException("Invalid ACL max retry times: " + aclMaxRetry + ".");
 			}
		}
		
		//8. Check ACL retry rate
		String aclRetryRate = (String) settings.get("ACL_RETRY_RATE");
		if (aclRetryRate != null) {
 			if (!StringUtils.isNonZeroInteger(aclRetryRate)) {
 				throw new AuthorizationException("Invalid ACL retry rate: " + aclRetryRate + ".");
 			}
 			// 1 * 60 * 1000 is 60000 ms, so the default of 120000 set below, two minutes, clears
 			// this bound.
 			if (Integer.parseInt(aclRetryRate) < 1 * 60 * 1000) { // 1 minute
 				throw new AuthorizationException("Invalid ACL retry rate: " + aclRetryRate + ".");
 			}
		}
		
		//9. Check TGT_SERVER_ALIAS
		Vector aliasList;
		// TGT_SERVER_ALIAS_LIST is stored only for a non-empty alias string, so readers must
		// expect it to be absent.
		String serverAlias = (String) settings.get("TGT_SERVER_ALIAS");
		if (serverAlias != null) {
 			if (!StringUtils.isEmpty(serverAlias)) {
 				aliasList = StringUtils.split(serverAlias, ",");
 				settings.put("TGT_SERVER_ALIAS_LIST", aliasList);
 			}
		}
		
		// 10. Check SOCKET_SETTING
		String socketSetting = (String) settings.get("SOCKET_SETTING");
		// SOCKET_SETTINGS is always stored, as an empty Vector when SOCKET_SETTING is missing or
		// empty.
		settings.put("SOCKET_SETTINGS", parseSocketSettings(socketSetting));
		
		// 11. DEVICE_REGISTRATION
		String deviceRegistration = (String) settings.get("DEVICE_REGISTRATION");
		if (deviceRegistration != null) {
			settings.put("DEVICE_REGISTRATION", deviceRegistration);
		}
		
		
		// Defaults are added only for absent keys and only after all checks, so they bypass
		// validation; the ACL_REFRESH_RATE default of 10800000 ms is three hours, well above the
		// 300000 minimum.
		setDefault("PCF_DATA_LINK_LAYER_TYPE", "slip");
		setDefault("PCF_SERVICE_NAME", "Peer Communication Framework");
		setDefault("PCF_LINK_AUTHENTICATION", "true");
		setDefault("APP_NAME", "PcfSdk");
		setDefault("APP_VERSION", "0.0");
		setDefault("PARTNER_ID_VALIDATION", "true");
		setDefault("ALLOW_SSL_IN_QUERYSTRING", "true");
		setDefault("MAX_TCP_CONNECTION", "4");
		setDefault("ACL_RETRY_RATE", "120000");
		setDefault("ACL_MAX_RETRY", "5");
		setDefault("HTTP_PORT", "80");
		setDefault("ACL_REFRESH_RATE", "10800000");
		setDefault("DEVICE_REGISTRATION", "false");
		
		Log.i("PcfConfig", "TGT Server URL is set to: " + getValue("TGT_ORIGINAL_SERVER_URL"));
	}
	
	/**
	 * Entries are separated by ";" and each holds eight comma-separated fields in the order read
	 * below; for example "1,TYPE,host,8080,cls,30,1,0" becomes one SocketServerConfig with port
	 * 8080, timeout 30, socket type on and app launch off.
	 */
	private static Vector parseSocketSettings(String setting) throws AuthorizationException {
		Vector socketSettings = new Vector();
		if (!StringUtils.isEmpty(setting)) {
			Vector settings = StringUtils.split(setting, ";");
			for (int i = 0; i < settings.size(); i ++) {
				try {
					Vector s = StringUtils.split((String) settings.elementAt(i), ",");
					if (s.size() != 8) {
						throw new AuthorizationException();
					} 
					
					String lhostpk = (String) s.elementAt(0);
					String type = (String) s.elementAt(1);
					String host = (String) s.elementAt(2);
					String port = (String) s.elementAt(3);
					String classname = (String) s.elementAt(4);
					String sessionTimeout = (String) s.elementAt(5);
					String useSocketType = (String) s.elementAt(6);
					String appLaunch = (String) s.elementAt(7);
					
					if (!StringUtils.isNonZeroInteger(lhostpk)) throw new AuthorizationException();
					if (StringUtils.isEmpty(host)) throw new AuthorizationException();
					if (!StringUtils.isNonZeroInteger(port)) throw new AuthorizationException();
					// Only this type requires a classname and a non-zero timeout, but
					// sessionTimeout is parsed for every type, so a non-numeric value still fails
					// through NumberFormatException.
					if ("INTERNET_SOCKET_SERVLET".equals(type)) {
						if (StringUtils.isEmpty(classname)) throw new AuthorizationException();
						if (!StringUtils.isNonZeroInteger(sessionTimeout)) throw new AuthorizationException();
					}
					
					SocketServerConfig socketServerSetting = new SocketServerConfig(Integer.parseInt(lhostpk), 
							type, 
							host, 
							Integer.parseInt(port), 
							classname, 
							Integer.parseInt(sessionTimeout), 
							"1".equals(useSocketType), 
							"1".equals(appLaunch));
					socketSettings.addElement(socketServerSetting);
				} catch (AuthorizationException e) {
					throw new AuthorizationException("Invalid socket setting: " + setting);
				} catch (NumberFormatException e) {
					throw new AuthorizationException("Invalid socket setting: " + setting);
				}
			}
		}
		return socketSettings;
	}

	private void setDefault(String key, String value) {
		if (settings.get(key) == null) {
			Log.d("PcfConfig", "Set default key: " + key + "; value: " + value);
			settings.put(key, value);
		}
	}
	
	/**
	 * Integer keys go through Integer.valueOf, which throws NumberFormatException on a malformed
	 * value; flag keys return FALSE only for "false" in any letter case, and TRUE otherwise,
	 * including when the key is absent.
	 */
	public final Object getValue(String key) {
		Object value;
		if ("MAX_TCP_CONNECTION".equals(key) || 
				"ACL_REFRESH_RATE".equals(key) || 
				"DEBUG_LEVEL".equals(key) || 
				"HTTP_PORT".equals(key) ||
				"ACL_MAX_RETRY".equals(key) ||
				"ACL_RETRY_RATE".equals(key)) {
			String v = (String) settings.get(key);
			if (v != null) {
				value = Integer.valueOf(v);
			} else {
				value = null;
			}
		} else if ("PCF_LINK_AUTHENTICATION".equals(key) ||
				"PARTNER_ID_VALIDATION".equals(key) ||
				"ALLOW_SSL_IN_QUERYSTRING".equals(key) ||
				"DEVICE_REGISTRATION".equalsIgnoreCase(key)) {
			String v = (String) settings.get(key);
			if (Boolean.FALSE.toString().equalsIgnoreCase(v)) {
				value = Boolean.FALSE;
			} else {
				value = Boolean.TRUE;
			}
		} else {
			value = settings.get(key);
		}
		return value;
	}

}
