/*
 * Robolectric tests that drive the account screens against StandInBackend, which is started before
 * each test and stopped after it. type sets an EditText by id on the current activity, and
 * openCreateAccount goes from the login screen to CreateAccountEmail, types the email and presses
 * next. The tests then wait for activity changes with settle and for shown text with waitForText,
 * and answer dialogs through SignInTest.press.
 */
package com.obdaren.UconnectAccess;

import static com.obdaren.UconnectAccess.SignInTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.LoginUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J04 to J06 through the app's screens against the stand-in backend: forgot password, create account, terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		// Each test has its own start and stop pair, so the backend is not left running between
		// tests.
		StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	private static void type(AppHost host, int id, String text) {
		((EditText) host.activity().findViewById(id)).setText(text);
	}

	/** From the login screen to the second create-account page for the email. */
	private static AppHost openCreateAccount(String email) {
		AppHost host = AppHost.launch();
		// Waits up to 2000 ms for the login screen; this first settle's result is not asserted.
		host.settle(2000, () -> host.activity() instanceof AuthLogin);
		host.activity().findViewById(R.id.createAccLink).performClick();
		assertTrue(host.settle(2000, () -> host.activity() instanceof CreateAccountEmail));
		type(host, R.id.usernameEditText, email);
		host.activity().findViewById(R.id.nextBtn).performClick();
		// Returns without waiting, so the caller picks what to wait for: the password page for a
		// new email, or the dialog for a taken one.
		return host;
	}

	@Test
	public void forgotPasswordSendsTheResetRequestForTheTypedNameAndShowsTheReply() {
		AppHost host = AppHost.launch();
		host.settle(2000, () -> host.activity() instanceof AuthLogin);
		type(host, R.id.username, "driver@users.example");
		host.activity().findViewById(R.id.forgotPwd).performClick();
		// Confirms the dialog opened by forgot password; the name typed just before is what the
		// reset is sent for.
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitForText("A link to reset your password has been sent to your email address."));
		// Neutral closes the reply dialog so the same login screen can be reused for the unknown
		// name.
		press(host, AlertDialog.BUTTON_NEUTRAL);

		type(host, R.id.username, "nobody@users.example");
		host.activity().findViewById(R.id.forgotPwd).performClick();
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitForText("No account exists for this email."));
	}

	@Test
	public void aNewAccountIsCreatedAndSignedInAutomatically() {
		AppHost host = openCreateAccount("new.driver@users.example");
		assertTrue(host.settle(10000, () -> host.activity() instanceof CreateAccountPassword));
		assertTrue(host.texts().contains("new.driver@users.example"));
		// The same 12-character password goes in twice, above the 8-character minimum that the
		// short-password case checks.
		type(host, R.id.createPassword, "NewDrive2024");
		type(host, R.id.reenterPassword, "NewDrive2024");
		type(host, R.id.firstNameEditText, "New");
		type(host, R.id.lastNameEditText, "Driver");
		host.activity().findViewById(R.id.createAccBtn).performClick();
		host.rotate(); // while the account is being created
		assertTrue(host.waitForText("Your Account has been created."));
		press(host, AlertDialog.BUTTON_POSITIVE);
		// After the created dialog is confirmed, sign-in lands on the terms page, hence the longer
		// wait.
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.agree).performClick();
		assertTrue(host.settle(5000, () -> host.activity() instanceof LayoutGenerator));
		// The new account has no vehicle, so the main screen shows the no-vehicle message.
		assertTrue(host.waitForText(host.activity().getString(R.string.noVehicleMessage)));
	}

	@Test
	public void createAccountRefusesATakenEmailMismatchedAndShortPasswords() {
		AppHost host = openCreateAccount("driver@users.example");
		host.rotate(); // while the email is being checked
		assertTrue(host.waitForText("An Account already exists for this email.  Please log in."));
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.settle(2000, () -> host.activity() instanceof AuthLogin));
		// The taken email is carried back onto the login screen.
		assertTrue(host.texts().contains("driver@users.example"));

		host.activity().findViewById(R.id.createAccLink).performClick();
		assertTrue(host.settle(2000, () -> host.activity() instanceof CreateAccountEmail));
		// An empty email brings the invalid-address dialog, and the page stays on
		// CreateAccountEmail.
		type(host, R.id.usernameEditText, "");
		host.activity().findViewById(R.id.nextBtn).performClick();
		assertTrue(host.waitForText("Please enter a valid email address."));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(host.activity() instanceof CreateAccountEmail);
		type(host, R.id.usernameEditText, "other@users.example");
		host.activity().findViewById(R.id.nextBtn).performClick();
		assertTrue(host.settle(10000, () -> host.activity() instanceof CreateAccountPassword));
		type(host, R.id.firstNameEditText, "Other");
		type(host, R.id.lastNameEditText, "Driver");
		type(host, R.id.createPassword, "Other2024");
		// The two passwords differ only in their last digit.
		type(host, R.id.reenterPassword, "Other2025");
		host.activity().findViewById(R.id.createAccBtn).performClick();
		assertTrue(host.waitForText("Passwords do not match.  Please try again."));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		// Short1 has 6 characters, under the 8 that the message asks for.
		type(host, R.id.createPassword, "Short1");
		type(host, R.id.reenterPassword, "Short1");
		host.activity().findViewById(R.id.createAccBtn).performClick();
		assertTrue(host.waitForText("Passwords must be 8 characters.  Please try again."));
	}

	@Test
	public void termsDisagreeReturnsToLoginAndAgreeIsStoredForTheUser() throws Exception {
		AppHost host = AppHost.launch();
		host.logIn("nocar@users.example", "NoCar2024");
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.disagree).performClick();
		assertTrue(host.settle(2000, () -> host.activity() instanceof AuthLogin));
		// Disagreeing also drops the access token, so the user is signed out.
		assertNull(LoginUtil.getOauthAccessToken(host.activity()));

		host.logIn("nocar@users.example", "NoCar2024");
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.agree).performClick();
		assertTrue(host.settle(5000, () -> host.activity() instanceof LayoutGenerator));
		// isReadAgreement holds a JSON object keyed by login name; after one agreement it has
		// exactly one entry, set to true for this user.
		JSONObject agreed = new JSONObject(LoginUtil.getPreferenceValuString(host.activity(), "isReadAgreement", "{}"));
		assertEquals(1, agreed.length());
		assertTrue(agreed.getBoolean("nocar@users.example"));
	}
}
