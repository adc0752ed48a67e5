package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obdaren.UconnectAccess.standin.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {

	@Before
	public void setUp() throws Exception {
		StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	/** Signs in through the login screen and waits for the vehicle pages. */
	static AppHost signIn(String user, String password) {
		AppHost host = AppHost.launch();
		host.settle(2000, () -> host.activity() instanceof AuthLogin);
		((EditText) host.activity().findViewById(R.id.username)).setText(user);
		((EditText) host.activity().findViewById(R.id.pwdfield)).setText(password);
		host.activity().findViewById(R.id.loginbtn).performClick();
		host.settle(20000, () -> host.activity() instanceof TermsAndConditions);
		host.activity().findViewById(R.id.agree).performClick();
		host.settle(20000, () -> host.activity() instanceof LayoutGenerator && host.activity().findViewById(R.id.pager) != null);
		return host;
	}

	@Test
	public void explore() {
		AppHost host = signIn("driver@users.example", "Drive2024");
		host.settle(2000, () -> false);
		System.out.println("TOP " + host.activity());
		System.out.println("TEXTS\n" + host.texts());
	}
}
