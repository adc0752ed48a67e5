/*
 * Drives sign-in through the app's own activities under Robolectric, with StandInBackend started
 * before each test and stopped after it, so the app's network calls go to that backend.
 * signInDriver logs in, agrees to the terms and waits for the vehicle pager, and most tests build
 * on it. The tests check a second launch that skips login, the alerts for bad logins, token
 * refresh on resume, and logout. Each wait goes through host.settle with a time limit in
 * milliseconds and a condition, and most of its boolean results are asserted.
 */
package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J01 to J03 and J07 through the app's screens against the stand-in backend: start, log in, stay signed in, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		// Paired with stop in tearDown, so every test begins with its own start call.
		StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	/**
	 * The cast needs the newest dialog to be an AlertDialog, and button is one of its BUTTON_*
	 * constants. The settle condition never holds, so the call only gives the app's queued work up
	 * to 200 ms to run after the click.
	 */
	static void press(AppHost host, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle(200, () -> false);
	}

	static boolean onVehiclePages(AppHost host) {
		// Both parts must hold: LayoutGenerator must be the current activity and its layout must
		// contain the pager view.
		return host.activity() instanceof LayoutGenerator && host.activity().findViewById(R.id.pager) != null;
	}

	/** Launches the app and signs the driver in, agreeing to the terms, up to the vehicle pages. */
	static AppHost signInDriver() {
		AppHost host = AppHost.launch();
		host.logIn("driver@users.example", "Drive2024");
		// For this account the terms screen comes first, and agreeing to it is what leads on to
		// the vehicle pages.
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.agree).performClick();
		assertTrue(host.settle(20000, () -> onVehiclePages(host)));
		return host;
	}

	/** The stand-in's answer to a call made with the access token. */
	private static int status(String token) {
		try {
			// Asks for the driver's user record with the given bearer token and returns only the
			// HTTP status, so the logout test can wait for a revoked token to come back as 401.
			HttpURLConnection call = (HttpURLConnection) new URL(Config.getServerAddress() + "/ext/if9/v1.0/ccvp/users?loginName=driver@users.example").openConnection();
			call.setRequestProperty("Authorization", "Bearer " + token);
			return call.getResponseCode();
		} catch (IOException e) {
			// Turns a network failure into an unchecked exception, so callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void signInReachesTheVehiclePagesAndTheNextStartOpensThemDirectly() {
		AppHost host = signInDriver();
		assertTrue(host.waitForText("Grand Cherokee"));
		assertTrue(host.texts().contains("300"));

		// A second launch with no login: the saved session must lead straight to the vehicle pages
		// within 5 s.
		AppHost next = AppHost.launch();
		assertTrue(next.settle(5000, () -> onVehiclePages(next)));
		assertTrue(next.texts().contains("Grand Cherokee"));
	}

	@Test
	public void wrongPasswordLockedAccountAndEmptyFieldsShowTheirAlerts() {
		AppHost host = AppHost.launch();
		host.logIn("driver@users.example", "wrong");
		// The neutral button is pressed after each alert so the login form can be used for the
		// next attempt.
		assertTrue(host.waitForText(host.activity().getString(R.string.loginValidationError)));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		// This account logs in but has no vehicle data, which gives its own alert rather than the
		// validation one.
		host.logIn("nodata@users.example", "NoData2024");
		assertTrue(host.waitForText(host.activity().getString(R.string.ErrorVehcileDataMessage)));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		host.leaveAndReturn(); // the login screen comes back without its spinner
		// Once the screen has been left and shown again, the logging-in message must be gone.
		assertFalse(host.texts().contains(host.activity().getString(R.string.loggingInMessage)));
		host.logIn("locked@users.example", "Locked2024");
		assertTrue(host.waitForText(host.activity().getString(R.string.accountLockoutForHourMessage)));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		// Empty fields give the same validation alert as a wrong password, and the app stays on
		// AuthLogin.
		host.logIn("", "");
		assertTrue(host.waitForText(host.activity().getString(R.string.loginValidationError)));
		assertTrue(host.activity() instanceof AuthLogin);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTokenNearExpiryIsRefreshedOnResumeAndAFailedRefreshLogsInAgain() throws Exception {
		AppHost host = signInDriver();
		Activity home = host.activity();
		String first = LoginUtil.getOauthAccessToken(home);
		// With a wrong stored password, the app cannot fall back on logging in again with the
		// saved credentials.
		LoginUtil.editPref(home, "prefsPassword", "not the password");
		// The expiry is set to now plus 30 * 60000 ms, which is 30 minutes, so the token is near
		// expiry when the activity resumes.
		LoginUtil.editPref(home, "tokenExpiredTime", System.currentTimeMillis() + 30 * 60000L);
		host.leaveAndReturn();
		// A value from getTokenExpiryTime above 60 shows that a new token was stored, and the
		// access token must differ from the first one.
		assertTrue(host.settle(10000, () -> LoginUtil.getTokenExpiryTime(home) > 60));
		String second = LoginUtil.getOauthAccessToken(home);
		assertNotEquals(first, second);

		SharedPreferences prefs = home.getSharedPreferences("CVPPreference", 0);
		// The stored token is the OAuth response JSON, kept under Config.OAUTH_RESPONSE in a map
		// serialized into CVPPreference. It is read out so only its refresh token can be changed.
		JSONObject token = new JSONObject(((HashMap<String, String>) SerializeUtil.getSerializePref("oAuthToken", prefs)).get(Config.OAUTH_RESPONSE));
		// The refresh token is replaced so the refresh must fail. The right password is then
		// stored again, so a fresh login can still bring a third token and keep the vehicle pages.
		LoginUtil.setOauthToken(home, token.put("refresh_token", "revoked"));
		LoginUtil.editPref(home, "prefsPassword", "Drive2024");
		LoginUtil.editPref(home, "tokenExpiredTime", System.currentTimeMillis() + 30 * 60000L);
		host.leaveAndReturn();
		assertTrue(host.settle(10000, () -> LoginUtil.getTokenExpiryTime(home) > 60));
		assertNotEquals(second, LoginUtil.getOauthAccessToken(home));
		assertTrue(onVehiclePages(host));
	}

	@Test
	public void logoutFromTheMenuRevokesTheTokenClearsTheSessionAndShowsTheLoginScreen() {
		AppHost host = signInDriver();
		String token = LoginUtil.getOauthAccessToken(host.activity());
		// Menu item 1 of the vehicle pages is logout, which first asks for confirmation.
		shadowOf(host.activity()).clickMenuItem(1);
		assertTrue(host.waitForText(host.activity().getString(R.string.logoutMessage)));
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.settle(5000, () -> host.activity() instanceof AuthLogin));
		// After logout the token is null and isUserLogin is false, but the login name is still
		// filled in on AuthLogin.
		assertNull(LoginUtil.getOauthAccessToken(host.activity()));
		assertFalse(LoginUtil.getPreferenceValuBool(host.activity(), "isUserLogin", false));
		assertTrue(host.texts().contains("driver@users.example"));
		// The check is polled rather than made once, so the revocation has up to 5 s to take
		// effect on the backend.
		assertTrue(host.settle(5000, () -> status(token) == 401));
	}
}
