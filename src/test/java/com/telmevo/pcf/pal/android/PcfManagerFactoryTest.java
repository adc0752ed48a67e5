package com.telmevo.pcf.pal.android;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check stays in force: with the placeholder key no manager is made, even from a valid plain config.
 */
@RunWith(RobolectricTestRunner.class)
public class PcfManagerFactoryTest {

	@Test
	public void refusesToCreateManagerWithoutKey() throws Exception {
		PcfManagerFactory factory = PcfManagerFactory.getInstance(RuntimeEnvironment.getApplication());
		String props = "PARTNER_ID=P1\nTGT_SERVER_URL=127.0.0.1:8443\nBT_UUID=00001101-0000-1000-8000-00805F9B34FB\n";
		try {
			factory.createPcfManager(new ByteArrayInputStream(props.getBytes("ISO-8859-1")), "P1");
			fail("manager created without the key");
		} catch (IOException expected) {
		}
	}
}
