package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {

	@Before
	public void setUp() throws Exception {
		StandInBackend.start();
		// A new process starts with no wrong PIN counted.
		LayoutGenerator.setPinAuthAttemptCount(1);
		// Without this reset, wrong PINs counted in an earlier test in the same JVM would carry
		// into the next one.
		LayoutGenerator.setErrorPinCount(1);
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	/** Signs in through the login screen, agrees to the terms and waits for the vehicle pages (or the page for no vehicle). */
	static AppHost signIn(String user, String password) {
		AppHost host = AppHost.launch();
		host.logIn(user, password);
		host.settle(20000, () -> host.activity() instanceof TermsAndConditions);
		host.activity().findViewById(R.id.agree).performClick();
		// Either view ends the wait: the pager when the account has vehicles, the tweddle image
		// when it has none.
		host.settle(20000, () -> host.activity() instanceof LayoutGenerator
				&& (host.activity().findViewById(R.id.pager) != null || host.activity().findViewById(R.id.tweddleimage) != null));
		// The app connects to its message broker 3 s after sign-in: let that happen within this test.
		host.settle(5000, () -> !LoginUtil.getPreferenceValuString(host.activity(), "clientHandle", "").isEmpty());
		return host;
	}

	/** The page showing the model. */
	static View page(AppHost host, String model) {
		// Pages are searched in pager order by their model text. For example, "300" picks the
		// Chrysler's page.
		ViewGroup pager = (ViewGroup) host.activity().findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView shown = (TextView) pager.getChildAt(i).findViewById(R.id.model);
			if (shown != null && model.equals(shown.getText().toString())) {
				return pager.getChildAt(i);
			}
		}
		// An AssertionError makes a missing page fail like an assertion.
		throw new AssertionError("no page for " + model);
	}

	/** Waits for an alert showing the text (as title or message) and returns it. */
	static AlertDialog dialog(AppHost host, String text) {
		// The failure message adds what is showing at that moment, to tell a wrong text from a
		// missing dialog.
		assertTrue("no dialog with: " + text + "\n" + shown(), host.settle(20000, () -> shown().contains(text)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The title and message of the alert on top, if one is showing. */
	static String shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing()) {
			return "";
		}
		// Joining the title and the message with a newline lets a text match either part. "Remote
		// Services Locked", for example, is looked for this way.
		return shadowOf((AlertDialog) d).getTitle() + "\n" + shadowOf((AlertDialog) d).getMessage();
	}

	static void enterPin(AppHost host, String prompt, String pin) {
		// The prompt text decides which PIN dialog is awaited: the first ask, the retry or the
		// last-attempt warning.
		AlertDialog d = dialog(host, prompt);
		((EditText) d.findViewById(R.id.pinfield)).setText(pin);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eachCommandWithTheRightPinEndsWithItsStatusLine() {
		AppHost host = signIn("driver@users.example", "Drive2024");
		View jeep = page(host, "Grand Cherokee");
		int[] buttons = {R.id.unlock, R.id.lock, R.id.remotestart, R.id.remoteturnoff, R.id.remotehornsandlights};
		String[] names = {"Remote Unlock ", "Remote Lock ", "Remote Start ", "Remote Stop ", "Remote Horns and Lights "};
		// Lock and unlock end in "Successful" and the other three in "Successfully Sent". For
		// example, index 2 gives "Remote Start Successfully Sent".
		String[] results = {"Successful", "Successful", "Successfully Sent", "Successfully Sent", "Successfully Sent"};
		TextView status = (TextView) jeep.findViewById(R.id.status);
		for (int i = 0; i < buttons.length; i++) {
			jeep.findViewById(buttons[i]).performClick();
			enterPin(host, "Please enter your PIN to send the command.", "1234");
			dialog(host, names[i] + "request sent to your vehicle.").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			String line = names[i] + results[i];
			host.settle(20000, () -> line.equals(status.getText().toString()));
			assertEquals(line, status.getText().toString());
		}
	}

	@Test
	public void threeWrongPinsWarnThenLockOutAndLogOut() {
		AppHost host = signIn("driver@users.example", "Drive2024");
		page(host, "Grand Cherokee").findViewById(R.id.unlock).performClick();
		// Each wrong PIN brings a differently worded prompt, so these three waits also check the
		// order of the warnings.
		enterPin(host, "Please enter your PIN to send the command.", "0000");
		enterPin(host, "The PIN you entered is not valid. Please enter your PIN again.", "1111");
		enterPin(host, "This is your last attempt before remote services are locked.", "2222");
		dialog(host, "Remote Services Locked").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Once the lockout is acknowledged, the app must return to the login screen.
		assertTrue(host.settle(20000, () -> host.activity() instanceof AuthLogin));
	}

	@Test
	public void anAsleepVehicleShowsTheDeepSleepNoticeBeforeThePin() {
		AppHost host = signIn("driver@users.example", "Drive2024");
		View chrysler = page(host, "300");
		chrysler.findViewById(R.id.lock).performClick();
		// The positive button carries on past the notice to the sleep-mode PIN prompt.
		dialog(host, "Your vehicle is in deep sleep to save its battery. Waking it up takes about 12 minutes.")
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		enterPin(host, "Your vehicle is in sleep mode and will be woken up.", "1234");
		TextView status = (TextView) chrysler.findViewById(R.id.status);
		host.settle(12000, () -> false); // the app polls every 10 s; the vehicle is still waking
		// After about 12 s the status still reads Sent, because the vehicle has not woken yet.
		assertEquals("Remote Lock Sent", status.getText().toString());
		// This advances Robolectric's clock by the 12 minutes the notice names, so a later poll
		// can report the lock done.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(12));
		host.settle(20000, () -> "Remote Lock Successful".equals(status.getText().toString()));
		assertEquals("Remote Lock Successful", status.getText().toString());
	}
}
