/*
 * Checks how PcfConfig turns a plain properties stream and a build table into typed values:
 * explicit keys are parsed or derived, absent keys take defaults, and a number that is out of
 * range or not a number makes the constructor throw AuthorizationException.
 */
package com.telmevo.pcf.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.telmevo.commons.config.AuthorizationException;

import org.junit.Test;

/**
 * Builds the config from a plain properties stream, i.e. past the .auth decryption.
 */
public class PcfConfigTest {

	@Test
	public void plainPropertiesGetDefaultsAndDerivedValues() throws Exception {
		String props = "PARTNER_ID=P1\nTGT_SERVER_URL=127.0.0.1:8443 # cloud\nBT_UUID=00001101-0000-1000-8000-00805F9B34FB\n"
				+ "MAX_TCP_CONNECTION=2\nPCF_LINK_AUTHENTICATION=false\n";
		Hashtable build = new Hashtable();
		build.put("PARTNER_ID", "p1");

		PcfConfig config = new PcfConfig(new ByteArrayInputStream(props.getBytes("ISO-8859-1")), build, null);

		assertEquals("https://127.0.0.1:8443", config.getValue("TGT_SERVER_URL"));
		assertEquals("127.0.0.1:8443", config.getValue("TGT_ORIGINAL_SERVER_URL"));
		// BT_UUID is published under the key ANDROID_BT_UUID.
		assertEquals("00001101-0000-1000-8000-00805F9B34FB", config.getValue("ANDROID_BT_UUID"));
		assertEquals(2, config.getValue("MAX_TCP_CONNECTION"));
		assertEquals(Boolean.FALSE, config.getValue("PCF_LINK_AUTHENTICATION"));
		// HTTP_PORT and the following keys are absent from the stream, so their defaults are
		// checked.
		assertEquals(80, config.getValue("HTTP_PORT"));
		assertEquals(10800000, config.getValue("ACL_REFRESH_RATE"));
		assertEquals(120000, config.getValue("ACL_RETRY_RATE"));
		assertEquals(5, config.getValue("ACL_MAX_RETRY"));
		assertEquals(Boolean.FALSE, config.getValue("DEVICE_REGISTRATION"));
		assertEquals(Boolean.TRUE, config.getValue("ALLOW_SSL_IN_QUERYSTRING"));
		Vector ips = (Vector) config.getValue("IP_ADDRESSES");
		assertEquals(1, ips.size());
		assertEquals("192.168.1.1", ips.elementAt(0));
		assertTrue(((Vector) config.getValue("SOCKET_SETTINGS")).isEmpty());
	}

	@Test
	public void aNumberPastTheIntegerRangeOrNotANumberRefusesTheConfig() throws Exception {
		String props = "PARTNER_ID=P1\nTGT_SERVER_URL=127.0.0.1:8443\nBT_UUID=00001101-0000-1000-8000-00805F9B34FB\n";
		// 99999999999 lies past the int maximum of 2147483647, and the SOCKET_SETTING line has "x"
		// where a number is parsed; each case must throw, and fail names the line if the
		// constructor returns.
		for (String bad : new String[] {"HTTP_PORT=99999999999\n", "SOCKET_SETTING=5000,OTHER,echo,2,127.0.0.1,x,0,1\n"}) {
			Hashtable build = new Hashtable();
			build.put("PARTNER_ID", "p1");
			try {
				new PcfConfig(new ByteArrayInputStream((props + bad).getBytes("ISO-8859-1")), build, null);
				fail(bad);
			} catch (AuthorizationException expected) {
			}
		}
	}
}
