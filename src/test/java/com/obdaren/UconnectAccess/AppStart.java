package com.obdaren.UconnectAccess;

import java.io.File;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.obdaren.UconnectAccess.standin.StandInBackend;

/**
 * The app's start, run as its host would (see the README): the stand-in servers come up, LayoutGenerator is launched
 * as the launcher does, and, with -Dstart.user and -Dstart.password, the login screen is filled in and sent (and
 * the terms agreed to, as a new user would).
 * Prints the texts of the screen reached and writes its picture to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in backend at " + StandInBackend.start());
		try {
			AppHost host = AppHost.launch();
			host.settle(3000, () -> host.activity() instanceof AuthLogin);
			String user = System.getProperty("start.user");
			if (user != null && host.activity() instanceof AuthLogin) {
				host.logIn(user, System.getProperty("start.password", ""));
				host.settle(30000, () -> !(host.activity() instanceof AuthLogin));
				if (host.activity() instanceof TermsAndConditions) {
					host.activity().findViewById(R.id.agree).performClick();
				}
				host.settle(2000, () -> false);
			}
			System.out.println("=== " + host.activity().getClass().getSimpleName() + " ===");
			System.out.println(host.texts());
			File picture = new File("target/start.png");
			host.screenshot(picture);
			System.out.println("Picture: " + picture.getAbsolutePath());
		} finally {
			StandInBackend.stop();
		}
	}
}
