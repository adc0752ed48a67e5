package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaren.UconnectAccess.connection.VSBRemoteOp;
import com.obdaren.UconnectAccess.standin.StandInBackend;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.mqtt.VehicleService;
import standin.mqtt.VsbBroker;

/** Remote commands and the session over MQTT (J11, J12), from LayoutGenerator against the broker and the vehicle service. */
@RunWith(RobolectricTestRunner.class)
public class MqttCommandTest {
	/**
	 * USER signs in through the login screen, and VehicleService also uses it for the control
	 * timestamp. VIN is the vehicle whose cached state the tests read and change. PIN_PROMPT and
	 * DEEP_SLEEP are matched as parts of a dialog's message.
	 */
	private static final String USER = "connected@users.example";
	private static final String VIN = "2C3CDXBG0EH100003";
	private static final String PIN_PROMPT = "Please enter your PIN to send the command.";
	private static final String DEEP_SLEEP = "Your vehicle is in deep sleep";

	/**
	 * Each test builds new ones, and tearDown stops them in the reverse order of setUp.
	 */
	private VsbBroker broker;
	private VehicleService vehicles;
	private AppHost host;
	/**
	 * These stay null until signIn has found the pager's first page.
	 */
	private View page;
	private TextView status;
	/**
	 * answered is needed when two dialogs share text: in cancelFromTheStandbyDialog the second
	 * DEEP_SLEEP wait must not pick the first dialog again if it is still showing.
	 */
	private final Set<Dialog> answered = new HashSet<Dialog>();

	@Before
	public void setUp() throws Exception {
		// Without this, a state left by an earlier test could make the stateOf waits pass before
		// this run's broker reports anything.
		LayoutGenerator.vehicleStatusMap.clear(); // as in a new process
		StandInBackend.start();
		broker = new VsbBroker();
		broker.start();
		vehicles = new VehicleService();
	}

	@After
	public void tearDown() throws Exception {
		vehicles.stop();
		broker.stop();
		StandInBackend.stop();
	}

	/** Signs in through the login screen (agreeing to the terms if asked) and waits for the Charger's page. */
	private void signIn() {
		host = AppHost.launch();
		host.logIn(USER, "Connect2024");
		// The login screen leads either to the terms or to the vehicle pages, so the wait only
		// checks that the login screen is gone.
		host.settle(20000, () -> !(host.activity() instanceof AuthLogin));
		if (host.activity() instanceof TermsAndConditions) {
			host.activity().findViewById(R.id.agree).performClick();
		}
		assertTrue(host.settle(30000, () -> host.activity() instanceof LayoutGenerator && host.texts().contains("Charger")));
		// The Charger is taken to be the pager's child 0. Every later find goes through this page,
		// so the buttons and status line belong to that vehicle.
		page = ((ViewGroup) host.activity().findViewById(R.id.pager)).getChildAt(0);
		status = (TextView) page.findViewById(R.id.status);
	}

	/** Waits for a dialog not yet answered whose message holds the text, and presses its button. */
	private void answer(String text, int button) {
		// The array lets the lambda hand back the dialog it matched.
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no dialog with: " + text, host.settle(20000, () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// The search runs from the newest shown dialog to the oldest, so the most recent match
			// wins. The list can also hold older dialogs, which is why isShowing is checked too.
			for (int i = shown.size() - 1; i >= 0; i--) {
				Dialog d = shown.get(i);
				TextView message = (TextView) d.findViewById(android.R.id.message);
				// message is null for dialogs without the standard message view, and those are
				// skipped.
				if (d.isShowing() && !answered.contains(d) && message != null && message.getText().toString().contains(text)) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		}));
		// The dialog is recorded before the click, so a dialog that stays open is still not
		// matched twice.
		answered.add(found[0]);
		found[0].getButton(button).performClick();
	}

	/** Presses the button and answers the PIN prompt. */
	private void send(int button, String pin) {
		page.findViewById(button).performClick();
		enterPin(pin);
	}

	private void enterPin(String pin) {
		Dialog[] prompt = new Dialog[1];
		// prompt[0] keeps the last dialog looked at. It must hold the PIN field and must not have
		// been answered, so a new prompt is found even when an earlier one is still on record.
		host.settle(20000, () -> (prompt[0] = ShadowDialog.getLatestDialog()) != null && prompt[0].findViewById(R.id.pinfield) != null
				&& prompt[0].isShowing() && !answered.contains(prompt[0]));
		((EditText) prompt[0].findViewById(R.id.pinfield)).setText(pin);
		// The prompt is then matched again by its message and accepted, which also adds it to
		// answered.
		answer(PIN_PROMPT, DialogInterface.BUTTON_POSITIVE);
	}

	private void waitForStatus(String line) {
		host.settle(20000, () -> line.equals(status.getText().toString()));
		// The assert after the wait reports the expected and the actual line when the wait runs
		// out.
		assertEquals(line, status.getText().toString());
	}

	@Test
	public void signingInBuildsThePagesFromTheMetadataAndFollowsTheVehicleStatus() throws Exception {
		signIn();
		assertEquals("Charger", ((TextView) page.findViewById(R.id.model)).getText().toString());
		for (int button : new int[] {R.id.unlock, R.id.lock, R.id.remotestart, R.id.remoteturnoff, R.id.remotehornsandlights}) {
			assertTrue(page.findViewById(button).isShown());
		}
		assertTrue(host.settle(20000, () -> "online".equals(stateOf(VIN))));
		// After sign-in the cache must first show the initial "online", and then follow the change
		// VehicleService publishes.
		vehicles.setStatus(VIN, "offline", 5);
		assertTrue(host.settle(20000, () -> "offline".equals(stateOf(VIN))));
	}

	@Test
	public void eachCommandWithTheRightPinIsAcknowledgedAndSent() {
		signIn();
		int[] buttons = {R.id.unlock, R.id.lock, R.id.remotestart, R.id.remoteturnoff, R.id.remotehornsandlights};
		// Each name ends in a space so it prefixes both texts, for example "Remote Lock " +
		// "successfully sent".
		String[] names = {"Remote Unlock ", "Remote Lock ", "Remote Start ", "Remote Stop ", "Remote Horns and Lights "};
		for (int i = 0; i < buttons.length; i++) {
			send(buttons[i], "4321");
			answer(names[i] + "request sent to your vehicle.", DialogInterface.BUTTON_NEUTRAL);
			waitForStatus(names[i] + "successfully sent");
		}
	}

	@Test
	public void aWrongPinCountsAsAWrongPin() {
		signIn();
		// The count is static and is not reset here, so the test compares against the value at its
		// start plus one.
		int errors = LayoutGenerator.getErrorPinCount();
		send(R.id.unlock, "1111");
		answer("The PIN you entered is not valid. Please enter your PIN again.", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(errors + 1, LayoutGenerator.getErrorPinCount());
	}

	@Test
	public void aCommandNobodyAnswersTimesOut() throws Exception {
		signIn();
		// The unreachable state must reach the cache before the command is sent.
		vehicles.setStatus(VIN, "unreachable", 0);
		assertTrue(host.settle(20000, () -> "unreachable".equals(stateOf(VIN))));
		send(R.id.lock, "4321");
		answer("Remote Lock request sent to your vehicle.", DialogInterface.BUTTON_NEUTRAL);
		// The app waits 420 s on a java.util.Timer, which Robolectric can't advance: run the app's own time-out
		// task (the TimerTask class reEnableButtonTimer schedules) for the pending operation, as the timer would.
		VSBRemoteOp op = null;
		// The op is chosen by its operation name and by its status bar being this page's status
		// view. If several match, the last one wins.
		for (VSBRemoteOp o : LayoutGenerator.VSBOps) {
			if (o._op.equals("doorLock") && o._statusbar == status) {
				op = o;
			}
		}
		timeOutTask(op).run();
		answer("Your vehicle did not answer in time. Please try again.", DialogInterface.BUTTON_NEUTRAL);
		// After the time-out the status line is empty and the Lock button can be pressed again.
		assertEquals("", status.getText().toString());
		assertTrue(page.findViewById(R.id.lock).isEnabled());
	}

	@Test
	public void cancelFromTheStandbyDialog() throws Exception {
		// The vehicle is offline before sign-in, so the first state the app caches is the sleeping
		// one.
		vehicles.setStatus(VIN, "offline", 5);
		signIn();
		// The button is clicked directly rather than through send, because the deep-sleep notice
		// comes before the PIN prompt.
		page.findViewById(R.id.unlock).performClick();
		answer(DEEP_SLEEP, DialogInterface.BUTTON_POSITIVE);
		enterPin("4321");
		// This is the second, standby dialog with the deep-sleep text. Its negative button asks
		// for a cancellation.
		answer(DEEP_SLEEP, DialogInterface.BUTTON_NEGATIVE);
		answer("Remote Unlock cancellation requested", DialogInterface.BUTTON_NEUTRAL);
		waitForStatus("Remote Unlock cancelled");
	}

	@Test
	public void aNewerControlTimestampSignsInAgainSilently() throws Exception {
		signIn();
		// The instance is kept so the last wait can show that the app returned to the same
		// LayoutGenerator rather than a new one.
		LayoutGenerator pages = host.activity(LayoutGenerator.class);
		vehicles.publishControlTimestamp(USER);
		assertTrue(host.settle(20000, () -> host.activity() instanceof AuthLogin));
		assertTrue(host.settle(30000, () -> host.activity() == pages && host.texts().contains("Charger")));
	}

	/** The vehicle's state in the app's status cache, or null. */
	private static String stateOf(String vin) {
		// This returns null when the VIN is not cached, and otherwise the "st" field of the cached
		// status.
		return LayoutGenerator.getVehicleStatus(vin) == null ? null : LayoutGenerator.getVehicleStatus(vin).optString("st");
	}

	/** A new instance of the time-out TimerTask class that VSBRemoteOp.reEnableButtonTimer schedules, for the op. */
	private static TimerTask timeOutTask(VSBRemoteOp op) throws Exception {
		// Tries VSBRemoteOp$1, $2 and so on in turn, loading each without running its static
		// initialisers. The first class whose direct superclass is TimerTask is used. A missing
		// name throws ClassNotFoundException, which fails the test.
		for (int i = 1; ; i++) {
			Class<?> type = Class.forName(VSBRemoteOp.class.getName() + "$" + i, false, VSBRemoteOp.class.getClassLoader());
			if (type.getSuperclass() == TimerTask.class) {
				Constructor<?> c = type.getDeclaredConstructors()[0];
				c.setAccessible(true);
				// The arguments must match that class's first declared constructor: the op, then a
				// Handler on the main looper. Otherwise newInstance throws.
				return (TimerTask) c.newInstance(op, new Handler(Looper.getMainLooper()));
			}
		}
	}
}
