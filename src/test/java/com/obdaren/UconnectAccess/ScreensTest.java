package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.evdaro.telmevo.UconnectAccess.TelmevoService;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * J14 to J20: settings, contact us, help, speed lock, vehicle health report, the secondary-user screen and the boot
 * receiver, opened from the vehicle pages after signing in against the stand-in backend, or from their host with their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * These are passed as the "vin" extra. JEEP_VIN also appears in the expected refresh toast.
	 */
	static final String JEEP_VIN = "1C4RJFAG0EC100001";
	static final String CHRYSLER_VIN = "2C3CCAAG0EH100002";

	@Before
	public void setUp() throws Exception {
		StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	/**
	 * "make" is always set. A null vin adds neither "vin" nor "model", and any vin is paired with
	 * the model "Grand Cherokee", even the Chrysler's.
	 */
	static Intent screen(Class<?> type, String make, String vin) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("make", make);
		return vin == null ? intent : intent.putExtra("vin", vin).putExtra("model", "Grand Cherokee");
	}

	/**
	 * This presses a button on the latest dialog, which must be an AlertDialog or the cast throws.
	 * It then runs the looper for 200 ms so the click's effects take place.
	 */
	static void press(AppHost host, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle(200, () -> false);
	}

	/** Signs the driver in through the login screen and the terms, up to the vehicle pages. */
	static AppHost signIn() {
		AppHost host = AppHost.launch();
		host.logIn("driver@users.example", "Drive2024");
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.agree).performClick();
		assertTrue(host.settle(20000, () -> host.activity() instanceof LayoutGenerator && host.activity().findViewById(R.id.pager) != null));
		// The vehicle pages connect to the broker 3 s after login; a test logging out before that would leave it to the next test.
		assertTrue(host.settle(5000, () -> !LoginUtil.getPreferenceValuString(host.activity(), "clientHandle", "").isEmpty()));
		return host;
	}

	@Test
	public void settingsLogoutReturnsToTheLoginScreen() {
		AppHost host = signIn();
		// The menu item with id 0 opens SettingsPage.
		shadowOf(host.activity()).clickMenuItem(0);
		assertTrue(host.settle(2000, () -> host.activity() instanceof SettingsPage));
		// Three adjacent lines: the version, the label and the signed-in user.
		assertTrue(host.texts().contains("1.0\nLogged in as:\ndriver@users.example"));

		host.activity().findViewById(R.id.Logout).performClick();
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.settle(5000, () -> host.activity() instanceof AuthLogin));
		// Logging out must also clear the stored isUserLogin flag, read here with a default of
		// false.
		assertFalse(LoginUtil.getPreferenceValuBool(host.activity(), "isUserLogin", false));
	}

	@Test
	public void speedOverTenMphWhileTheHeadUnitIsConnectedShowsTheLockScreen() {
		// The GPS provider is enabled before signing in, and the test feeds fixes through the
		// shadow.
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppHost host = signIn();
		String lock = host.activity().getString(R.string.speedlock);

		// 6 m/s is about 13.4 mph, over the limit. Here no head unit is connected yet, so no lock
		// screen is expected.
		gps.simulateLocation(moving(6f));
		host.settle(200, () -> false);
		assertFalse(host.texts().contains(lock));

		// The link service reports the head unit connected (status 2), as it does once the link is up.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("TelmevoStatus").addCategory(Intent.CATEGORY_DEFAULT).putExtra("Status", 2));
		host.settle(200, () -> false);
		// 4 m/s is about 8.9 mph, under the limit, so even with the head unit connected there is
		// no lock screen yet.
		gps.simulateLocation(moving(4f));
		host.settle(200, () -> false);
		assertFalse(host.texts().contains(lock));
		gps.simulateLocation(moving(6f));
		assertTrue(host.waitForText(lock));

		// With GPS off the connected splash covers the app; its Disconnect stops the link and dismisses it.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		String connected = host.activity().getString(R.string.headUnitConnected);
		assertTrue(host.waitForText(connected));
		// The disconnect button sits in the splash dialog, not in the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.disconnect).performClick();
		host.settle(200, () -> false);
		assertFalse(host.texts().contains(connected));
		// Disconnect must stop TelmevoService: the next stopped service is checked.
		assertEquals(TelmevoService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/** A fix at the given speed, 4 s after the previous one (the app asks for one every 3 s). */
	static Location moving(float metresPerSecond) {
		// The clock moves 4 s before each fix, so each fix is newer than the one before. Only the
		// speed changes between calls.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		at.setLatitude(42.3);
		at.setLongitude(-83.0);
		at.setSpeed(metresPerSecond);
		at.setTime(System.currentTimeMillis());
		return at;
	}

	@Test
	public void healthReportShowsTheTyrePressuresAndSendsARefreshRequest() {
		signIn();
		// Opening this host replaces the sign-in host; the sign-in is still what the backend
		// requests rely on.
		AppHost info = AppHost.open(screen(VehicleHealthInformation.class, "Jeep", JEEP_VIN));
		// Passing the screen's texts as the message shows what was on screen if the wait fails.
		assertTrue(info.texts(), info.waitForText("12,480.5 mi"));
		// Four pressures, one per line, in the order the screen lists them.
		assertTrue(info.texts().contains("35 psi\n34 psi\n22 psi\n35 psi"));
		AppHost other = AppHost.open(screen(VehicleHealthInformation.class, "Chrysler", CHRYSLER_VIN));
		assertTrue(other.texts(), other.waitForText("36 psi\n36 psi\n35 psi\n35 psi"));

		AppHost check = AppHost.open(screen(VehicleHealthCheck.class, "Jeep", JEEP_VIN));
		// The health check shows the same four pressures as plain numbers, without units.
		assertTrue(check.texts(), check.texts().contains("35\n34\n22\n35"));
		check.activity().findViewById(R.id.rrefresh).performClick();
		// The refresh request is confirmed by a toast naming the VIN. A second toast, checked
		// next, reports that it started.
		assertTrue(check.settle(20000, () -> ShadowToast.showedToast("VHC updated for :" + JEEP_VIN)));
		assertTrue(ShadowToast.showedToast("HealthCheck refresh:Started"));
		// After the refresh the table must hold exactly 3 child rows.
		assertEquals(3, ((ViewGroup) check.activity().findViewById(R.id.tablelayout01)).getChildCount());

		// Fetching the Jeep's report again keeps the other vehicle's cached one.
		AppHost cached = AppHost.open(screen(VehicleHealthCheck.class, "Chrysler", CHRYSLER_VIN));
		assertTrue(cached.texts(), cached.texts().contains("36\n36\n35\n35"));
	}

	@Test
	public void secondaryUserButtonsOpenTheirScreensAndLogoutThereLogsOut() {
		signIn();
		// The secondary-user screen is opened directly, on top of a signed-in session.
		AppHost host = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SecondaryUserActivity.class));
		host.activity().findViewById(R.id.Telmevo).performClick();
		assertTrue(host.waitForText("Via Mobile Status"));
		// Neutral closes the status dialog that the Telmevo button brought up.
		press(host, AlertDialog.BUTTON_NEUTRAL);

		host.activity().findViewById(R.id.help).performClick();
		assertTrue(host.settle(2000, () -> host.activity() instanceof HelpActivity));
		// Back finishes HelpActivity; AppHost then removes it and resumes the screen below.
		host.activity().onBackPressed();
		assertTrue(host.settle(2000, () -> host.activity() instanceof SecondaryUserActivity));

		host.activity().findViewById(R.id.contactus).performClick();
		assertTrue(host.settle(2000, () -> host.activity() instanceof ContactUs));
		// Menu item 1 on ContactUs leads to a logout confirmation, accepted by the next press.
		shadowOf(host.activity()).clickMenuItem(1);
		press(host, AlertDialog.BUTTON_POSITIVE);
		// A null means no SecondaryUserActivity is left on the host's stack.
		assertTrue(host.settle(2000, () -> host.activity(SecondaryUserActivity.class) == null));
		assertFalse(LoginUtil.getPreferenceValuBool(RuntimeEnvironment.getApplication(), "isUserLogin", false));
	}

	@Test
	public void autoConnectOffStopsTheLinkServiceAndOnStartsIt() {
		// With a null vin, only the make extra reaches the settings screen.
		AppHost host = AppHost.open(screen(SettingsPage.class, "Jeep", null));

		host.activity().findViewById(R.id.checkBox).performClick();
		assertTrue(host.waitForText(host.activity().getString(R.string.stopAutoConnectMsg)));
		press(host, AlertDialog.BUTTON_NEUTRAL);
		// The default of true means a false result can only come from a stored value.
		assertFalse(LoginUtil.getPreferenceValuBool(host.activity(), "enabledAutoConnect", true));
		assertEquals(TelmevoService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		host.activity().findViewById(R.id.checkBox).performClick();
		press(host, AlertDialog.BUTTON_NEUTRAL);
		// The default here is false, so true must have been stored by switching back on.
		assertTrue(LoginUtil.getPreferenceValuBool(host.activity(), "enabledAutoConnect", false));
		assertEquals(TelmevoService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void contactUsListsTheBrandsNumbersAndATapCallsIt() {
		AppHost host = AppHost.open(screen(ContactUs.class, "Jeep", JEEP_VIN));
		// With debug off, the three contact rows show in order and there is no Send Log row.
		assertTrue(host.texts().contains("Roadside Assistance\nCustomer Care\nVehicle Care"));
		assertFalse(host.texts().contains("Send Log"));

		ListView list = (ListView) host.activity().findViewById(R.id.list);
		// Row 2 must start a call to that row's number.
		shadowOf(list).performItemClick(2);
		Intent call = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:877-555-0110", call.getDataString());

		// With debug on, Send Log collects the app's own log lines and opens the e-mail chooser with them.
		Config.isDebug = true;
		try {
			AppHost debug = AppHost.open(screen(ContactUs.class, "Jeep", JEEP_VIN));
			// Row 3 is Send Log, shown only while debug is on.
			shadowOf((ListView) debug.activity().findViewById(R.id.list)).performItemClick(3);
			// peek leaves the started activity in place; it is read from the application's record
			// after debug is switched off again.
			assertTrue(debug.settle(10000, () -> shadowOf(debug.activity()).peekNextStartedActivity() != null));
		} finally {
			// Switching back in finally keeps debug off for other tests even when an assertion
			// fails.
			Config.isDebug = false;
		}
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The e-mail text must include an app log line of the form tag, then message.
		assertTrue(sent, sent.contains("D/SpeedLock: setupSpeedCheck()"));
	}

	@Test
	public void helpFilterNarrowsTheGroups() {
		AppHost host = AppHost.open(screen(HelpActivity.class, "Jeep", null));
		ExpandableListView list = ((HelpActivity) host.activity()).getExpandableListView();
		// Without a filter, the help list has 13 groups.
		assertEquals(13, list.getCount());
		EditText filter = (EditText) host.activity().findViewById(R.id.helpFilter);

		filter.setText("nothing like this");
		// Each settle lets the filter act on the text before the count is read.
		host.settle(200, () -> false);
		assertEquals(0, list.getCount());

		filter.setText("privacy");
		host.settle(200, () -> false);
		assertEquals(1, list.getCount());
		// The one matching group is expanded so its child text becomes visible.
		list.expandGroup(0);
		host.settle(200, () -> false);
		assertTrue(host.texts(), host.texts().contains("Privacy\nHow your data is collected"));
	}

	@Test
	public void bootReceiverIsRegisteredForBootCompleted() {
		// The query is limited to the app's own package, so receivers of other packages do not
		// count.
		List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
		// Exactly one receiver, and it must be OnBootReceiver.
		assertEquals(1, receivers.size());
		assertEquals(OnBootReceiver.class.getName(), receivers.get(0).activityInfo.name);
	}
}
