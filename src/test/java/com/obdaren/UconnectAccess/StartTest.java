/*
 * Launches the app with no saved session and checks that it lands on AuthLogin with the login
 * button shown; no backend is started here.
 */
package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withNoSessionTheLauncherOpensTheLoginScreen() {
		AppHost host = AppHost.launch();
		host.settle(1000, () -> host.activity() instanceof AuthLogin);
		assertTrue(host.activity() instanceof AuthLogin);
		assertTrue(host.activity().findViewById(R.id.loginbtn).isShown());
	}
}
