/*
 * Tests the in-vehicle app account screens reached from the head-unit status button.
 * StandInBackend serves both the app's calls and a gateway that the tests also call directly.
 * gateway posts XML credential requests for the signed-in user, to seed links or check them.
 * openApps signs in and waits for the ViaMobileSetupActivity rows, row and status find a row's
 * link text by name, and submit plays the browser by fetching a page, filling its form and posting
 * it. The tests cover direct linking with edit and unlink, the activation code flow, the web login
 * redirect, help topics and the settings sync.
 */
package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evdaro.telmevo.UconnectAccess.TelmevoService;
import com.obdaren.UconnectAccess.standin.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The in-vehicle app accounts (J25 to J29, J31), reached from the head-unit status button on a vehicle page. */
@RunWith(RobolectricTestRunner.class)
public class VmAppsTest {

	/**
	 * Used both to sign in and as the userId of every gateway request, so gateway calls act on the
	 * account the app is signed in to.
	 */
	private static final String USER = "driver@users.example";

	private String base;

	@Before
	public void setUp() throws Exception {
		// start returns the backend's base URL, which gateway and the URL checks build on.
		base = StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	@Test
	public void theListShowsEachServiceLinkedOrNotAsTheGatewayKeepsIt() throws Exception {
		// Seeds a linked credential under service id 107 before the list is opened, so exactly one
		// row is expected as Linked.
		gateway("setLinkedCredentials", "<serviceId>107</serviceId><serviceLoginId>dj@music.example</serviceLoginId><servicePassword>pw</servicePassword>");
		AppHost host = openApps();
		assertEquals("Unlinked", status(host, "Pandora"));
		assertEquals("Unlinked", status(host, "iHeartRadio"));
		assertEquals("Unlinked", status(host, "Aha"));
		assertEquals("Linked", status(host, "Slacker"));
		// tap waits for the given activity class, and this screen shows the linked login name.
		tap(host, "Slacker", LinkedAccountActivity.class);
		assertTrue(host.texts().contains("dj@music.example"));
	}

	@Test
	public void anAccountIsLinkedWithNameAndPasswordEditedAndUnlinked() throws Exception {
		AppHost host = openApps();
		tap(host, "Pandora", LinkAccountActivity.class);
		((EditText) host.activity().findViewById(R.id.unameEditText)).setText("fan@music.example");
		((EditText) host.activity().findViewById(R.id.password)).setText("pw");
		// Linking sends the name and password. The app must return to the list with the row
		// Linked, and the gateway must hold the login under service id 102.
		host.activity().findViewById(R.id.linkAccBtn).performClick();
		assertTrue(host.settle(10000, () -> host.activity() instanceof ViaMobileSetupActivity && "Linked".equals(status(host, "Pandora"))));
		assertTrue(gateway("getLinkedCredentials", "<serviceId>102</serviceId>").contains("<serviceLoginId>fan@music.example<"));

		tap(host, "Pandora", LinkedAccountActivity.class);
		host.activity().findViewById(R.id.editBtn).performClick();
		assertTrue(host.settle(5000, () -> host.activity() instanceof LinkAccountActivity));
		((EditText) host.activity().findViewById(R.id.unameEditText)).setText("other@music.example");
		((EditText) host.activity().findViewById(R.id.password)).setText("pw2");
		host.activity().findViewById(R.id.linkAccBtn).performClick();
		assertTrue(host.settle(10000, () -> host.activity() instanceof LinkedAccountActivity && host.texts().contains("other@music.example")));

		host.activity().findViewById(R.id.unlinkBtn).performClick();
		assertTrue(host.settle(10000, () -> host.activity() instanceof ViaMobileSetupActivity && "Unlinked".equals(status(host, "Pandora"))));
		// After unlinking the gateway reports status 1, where the activation test expects 0 for an
		// active link.
		assertTrue(gateway("getLinkedCredentials", "<serviceId>102</serviceId>").contains("<status>1</status>"));
	}

	@Test
	public void theActivationCodeFlowLinksOnceTheDeviceIsRegistered() throws Exception {
		AppHost host = openApps();
		// null means this row asks a question first instead of opening a screen, so tap does not
		// wait.
		tap(host, "iHeartRadio", null);
		confirm(host);
		// The wait ends only when LinkAccountActivity is up with its setup button clickable.
		assertTrue(host.settle(10000, () -> host.activity() instanceof LinkAccountActivity
				&& host.activity().findViewById(R.id.setupIheartBtn).isClickable()));

		// The person uses the code on the activate page the app opened in the browser, then comes back.
		String page = browsed();
		// browsed gives the first ACTION_VIEW the app started, and its URL must carry the code
		// that ViaMobileSetupActivity holds in its static field.
		assertTrue(page, page.startsWith(base + "/simple/activate?code=" + ViaMobileSetupActivity.activationCode));
		assertEquals(200, submit(page, "email", "listener@music.example", "password", "pw").getResponseCode());
		// Pausing and resuming by hand stands for coming back from the browser. The checks after
		// it expect the resume to lead to the Linked status.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity());

		assertTrue(host.settle(10000, () -> host.activity() instanceof ViaMobileSetupActivity && "Linked".equals(status(host, "iHeartRadio"))));
		assertTrue(gateway("getLinkedCredentials", "<serviceId>104</serviceId>").contains("<status>0</status>"));
		tap(host, "iHeartRadio", LinkedAccountActivity.class);
		assertTrue(host.settle(5000, () -> host.texts().contains("listener@music.example")));
	}

	@Test
	public void theWebLoginRedirectLinksTheAccount() throws Exception {
		AppHost host = openApps();
		tap(host, "Aha", null);
		confirm(host);
		assertTrue(host.settle(5000, () -> host.activity() instanceof LinkAccountWebView));

		// The WebView loads nothing here: the person signs in on the page it was given, and its redirect goes to the client.
		WebView web = (WebView) host.activity().findViewById(R.id.vmapp_webview);
		HttpURLConnection login = submit(shadowOf(web).getLastLoadedUrl(), "username", "listener@music.example", "password", "pw");
		// submit does not follow redirects, so the 302 and its Location header can be read here.
		assertEquals(302, login.getResponseCode());
		String redirect = login.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith(base) && redirect.contains("access_token="));
		// Parameters after the token, as redirects usually carry, are not part of it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect + "&token_type=bearer&expires_in=3600");

		assertTrue(host.settle(10000, () -> host.activity() instanceof ViaMobileSetupActivity && "Linked".equals(status(host, "Aha"))));
		assertTrue(gateway("getLinkedCredentials", "<serviceId>108</serviceId>").contains("<serviceLoginId>listener@music.example<"));
	}

	@Test
	public void theHelpScreenShowsItsTopics() throws Exception {
		AppHost host = openApps();
		host.activity().findViewById(R.id.infoImgBtn).performClick();
		assertTrue(host.settle(5000, () -> host.activity() instanceof ViaMobileHelpInfoActivity));
		assertTrue(host.texts().contains(host.activity().getString(R.string.VM_SETUP)));
		((ViaMobileHelpInfoActivity) host.activity()).getExpandableListView().expandGroup(1); // open Setting Up, then filter
		// These short settles let the expanded group and the filter text take effect before
		// texts() is read.
		host.settle(200, () -> false);
		((EditText) host.activity().findViewById(R.id.helpFilter)).setText("pairing");
		host.settle(200, () -> false);
		assertTrue(host.texts().contains(host.activity().getString(R.string.VM_PAIRING_SMARTPHONE)));
		assertFalse(host.texts().contains(host.activity().getString(R.string.VM_SETUP)));

		// The first three topics open the owners' site, wherever the filter puts them; the others don't.
		ViaMobileHelpInfoActivity help = (ViaMobileHelpInfoActivity) host.activity();
		// Group 0, child 0 is whichever topic the filter now puts first.
		help.onChildClick(help.getExpandableListView(), null, 0, 0, 0);
		assertEquals("http://www.owners.example", browsed());
		((EditText) host.activity().findViewById(R.id.helpFilter)).setText("Learn More");
		host.settle(200, () -> false);
		help.onChildClick(help.getExpandableListView(), null, 0, 0, 0);
		// browsed has already drained the earlier browser intent, so null means this click started
		// no ACTION_VIEW.
		assertEquals(null, browsed());
	}

	@Test
	public void signingInRegistersTheAccessTokenAndTheSettingsScreenSyncsWithTheGateway() throws Exception {
		AppHost host = signIn();
		boolean linkStarted = false;
		// Drains every started service intent, and linkStarted becomes true if any one of them
		// targets TelmevoService.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			linkStarted |= started.getComponent().getClassName().equals(TelmevoService.class.getName());
		}
		assertTrue("the link service starts only once setAccessToken answers 200", linkStarted);

		shadowOf(host.activity()).clickMenuItem(2); // the vehicle page's In-Vehicle Apps Settings item
		assertTrue(host.settle(5000, () -> host.activity() instanceof VMSettingsActivity && host.texts().contains("Slacker\n")));
		((VMSettingsActivity) host.activity()).getExpandableListView().expandGroup(1);
		assertTrue(host.settle(2000, () -> host.texts().contains("Pandora\nChil21b")));
		// mGetAccounts is read by reflection. get with a 10 s timeout blocks until the task
		// finishes and returns its result, expected to be the status 200.
		Field task = VMSettingsActivity.class.getDeclaredField("mGetAccounts");
		task.setAccessible(true);
		assertEquals("the gateway answers the sync POST", 200, ((AsyncTask<?, ?, ?>) task.get(host.activity())).get(10, TimeUnit.SECONDS));
		shadowOf(host.activity()).clickMenuItem(0); // its Settings item
		assertTrue(host.settle(5000, () -> host.activity() instanceof SettingsPage));
	}

	private static AppHost signIn() {
		AppHost host = AppHost.launch();
		host.logIn(USER, "Drive2024");
		assertTrue(host.settle(20000, () -> host.activity() instanceof TermsAndConditions));
		host.activity().findViewById(R.id.agree).performClick();
		// Waits for the head-unit status button itself, not only the page, because openApps clicks
		// it next.
		assertTrue(host.settle(20000, () -> host.activity() instanceof LayoutGenerator && host.activity().findViewById(R.id.Telmevo) != null));
		return host;
	}

	/** Signs in and taps the head-unit status button on the vehicle page. */
	private static AppHost openApps() {
		AppHost host = signIn();
		host.activity().findViewById(R.id.Telmevo).performClick();
		// status is non-null once the checked row is laid out, which shows the list has its rows.
		assertTrue(host.settle(10000, () -> host.activity() instanceof ViaMobileSetupActivity && status(host, "Slacker") != null));
		return host;
	}

	/** The link status a row of the list shows, or null while the row isn't there. */
	private static String status(AppHost host, String name) {
		View row = row(host, name);
		return row == null ? null : ((TextView) row.findViewById(R.id.textView2)).getText().toString();
	}

	private static View row(AppHost host, String name) {
		ListView list = (ListView) host.activity().findViewById(R.id.listView1);
		// Only rows laid out as children are searched, so a row scrolled off screen counts as
		// absent, and a missing list also gives null.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(AppHost host, String name, Class<?> opens) {
		ListView list = (ListView) host.activity().findViewById(R.id.listView1);
		View row = row(host, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		if (opens != null) {
			assertTrue(host.settle(10000, () -> opens.isInstance(host.activity())));
		}
	}

	/** Waits for the question the screen asks and answers OK. */
	private static void confirm(AppHost host) {
		// ProgressDialog extends AlertDialog, so it is excluded to wait for the real question
		// rather than a spinner.
		assertTrue(host.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The address of the last page the app opened in the browser. */
	private static String browsed() {
		String url = null;
		// Drains all started activities but keeps the first ACTION_VIEW's URL, so the next call
		// sees only activities started after this one.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(started.getAction()) && url == null) {
				url = started.getDataString();
			}
		}
		return url;
	}

	/** Posts a gateway request for the signed-in user, as the app does, and returns the reply. */
	private String gateway(String call, String credentials) throws IOException {
		// The lang parameter is sent empty, and the body wraps userId and the given credential XML
		// in request and credentials elements.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/gateway/1.0/" + call + "?lang=").openConnection();
		c.setDoOutput(true);
		write(c, "<request><credentials><userId>" + USER + "</userId>" + credentials + "</credentials></request>");
		// Asking for the input stream sends the request; the gateway's XML reply comes back as
		// text.
		return StandInBackend.read(c.getInputStream());
	}

	/** Does what a person does in the browser: opens the page, fills in its form and sends it (redirects not followed). */
	private static HttpURLConnection submit(String page, String... fields) throws IOException {
		String html = StandInBackend.read(new URL(page).openStream());
		// Takes the first action attribute on the page. It is resolved against the page URL, so a
		// relative action works.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, action.find());
		StringBuilder form = new StringBuilder();
		// Copies every hidden input written as type, name and value in that order, with the value
		// URL-encoded.
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
		while (hidden.find()) {
			form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
		}
		// fields must come in name, value pairs. For example email and a@b append "email=a%40b&",
		// and the trailing & is left in.
		for (int i = 0; i < fields.length; i += 2) {
			form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection c = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
		// Redirects are not followed, so the caller can read the 302 and its Location header.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		write(c, form.toString());
		return c;
	}

	private static void write(HttpURLConnection c, String body) throws IOException {
		OutputStream out = c.getOutputStream();
		// Closing the stream ends the body; the request goes out when the caller asks for the
		// response.
		out.write(body.getBytes("UTF-8"));
		out.close();
	}
}
