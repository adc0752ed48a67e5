/*
 * Runs the head-unit link end to end with one shared LinkRig, whose cloud starts once per class
 * while every test gets a freshly built manager. Before each test the rig's records are cleared,
 * the manager is built, initialised, signed in and started, and a HeadUnit is connected. After
 * each test the manager is cleaned up and the head unit closed. Tests then drive HTTP, ICMP and
 * socket traffic through the HeadUnit and check the answers, the recorded events and the requests
 * the LinkCloud logged.
 */
package com.telmevo.pcf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telmevo.commons.user.IUserInfo;
import com.telmevo.pcf.LinkRig;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;
import com.telmevo.servicediscovery.ServiceDirectory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.LinkCloud;
import standin.headunit.HeadUnit;
import standin.headunit.HeadUnit.Response;

/**
 * The head-unit link end to end behind the licence check: the manager signed in to the cloud stand-in, its link
 * listening on the shadow RFCOMM server socket, and a head-unit stand-in connected to it. The cloud's TLS runs on
 * the JDK's own provider, as Conscrypt in front of it fails the JDK's TLS set-up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HeadUnitLinkTest {
	private static final String PHONE = "192.168.1.1";
	/**
	 * Static because startCloud and stopCloud run once per class, while build() replaces the rig's
	 * link and manager before every test.
	 */
	private static final LinkRig rig = new LinkRig();
	private HeadUnit headUnit;

	/**
	 * Gives the same credentials for any userId or profile; they show up percent-encoded in the
	 * getACL query checked in the first test.
	 */
	private static final IUserInfo DRIVER = new IUserInfo() {
		public Hashtable getUserCredential(String userId, Hashtable profile) {
			Hashtable credentials = new Hashtable();
			credentials.put("userLoginId", "driver@users.example");
			credentials.put("userPassword", "token-1");
			return credentials;
		}
	};

	@BeforeClass
	public static void startCloud() throws Exception {
		rig.startCloud();
	}

	@AfterClass
	public static void stopCloud() throws Exception {
		rig.stopCloud();
	}

	@Before
	public void signInAndConnect() throws Exception {
		// The rig outlives each test, so earlier events, history and cloud requests are cleared
		// here; otherwise await could match a stale event and count would include other tests'
		// requests.
		rig.events.clear();
		rig.history.clear();
		rig.cloud.requests.clear();
		IPcfManager manager = rig.build(RuntimeEnvironment.getApplication());
		manager.init();
		// The listener goes in after init but before signin, so the sign-in event (200,1) is the
		// first entry in the history.
		manager.registerEventListener("test", rig.recorder());
		assertEquals(1, manager.signin(DRIVER));
		rig.await(200, 1);
		// Link type 1 is the key under which build stored the BluetoothLink.
		assertEquals(1, manager.startLink(1, null));
		rig.await(100, 1);
		// connectHeadUnit itself polls until the link's server socket exists; awaitConnected then
		// also waits for the transport, so no request is sent before the ports are open.
		headUnit = rig.connectHeadUnit();
		rig.awaitConnected();
	}

	@After
	public void disconnect() {
		rig.manager.cleanup();
		// headUnit stays null only if setup failed before connecting.
		if (headUnit != null) {
			headUnit.close();
		}
	}

	@Test
	public void signInLoadsTheAclAndARefreshKeepsIt() throws Exception {
		// Exactly one ACL fetch happened during sign-in, with '@', '.' and '-' of the credentials
		// encoded as %40, %2E and %2D.
		assertEquals(1, count("GET /users?&command=getACL&output=xml&partnerId=PCF_APP_ID_PLACEHOLDER"
				+ "&userLoginId=driver%40users%2Eexample&userPassword=token%2D1"));
		// The facade's private "manager" field holds the PcfManagerImpl, whose userController is
		// read directly.
		UserController users = ReflectionHelpers.getField(ReflectionHelpers.getField(rig.manager, "manager"), "userController");
		ServiceDirectory acl = users.getCurrentAcl();
		assertEquals("1", acl.getVersion());
		assertEquals("hello", acl.getService("http://192.168.1.1/hello/there").getName());

		// Interrupting the sleeping sign-in thread makes it fetch the ACL at once; the second
		// lookup waits for a different thread to be asleep, which shows the refresh finished,
		// giving two getACL requests while the same ACL object stays current.
		Thread refresh = sleepingRefresh(users, null);
		refresh.interrupt();
		sleepingRefresh(users, refresh); // the next one is scheduled once the refresh has been applied
		assertEquals(2, count("command=getACL"));
		assertSame(acl, users.getCurrentAcl());
		assertEquals(1, rig.manager.getUserStatus());
	}

	@Test
	public void startLinkGivesListeningThenConnected() {
		// The history holds exactly these three events in this order, so nothing else fired during
		// setup.
		assertEquals(Arrays.asList("200,1", "100,1", "100,3"), rig.history);
		assertEquals(3, rig.manager.getPcfLinkStatus());
		// The address and the name "Uconnect" are the ones connectHeadUnit gave the shadow device.
		assertEquals(LinkRig.HEAD_UNIT_ADDRESS, rig.manager.getConnectedPeerAddress());
		assertEquals("Uconnect", rig.manager.getConnectedPeerName());
	}

	@Test
	public void anIcmpEchoIsAnswered() throws Exception {
		assertArrayEquals("ping!".getBytes("UTF-8"), headUnit.ping("ping!".getBytes("UTF-8")));
	}

	@Test
	public void deviceStatusAnswersPcfActive() throws Exception {
		// PHONE as the Host sends the request to the phone's own device service instead of the
		// cloud.
		Response r = headUnit.get("/device?command=getPcfStatus", PHONE);
		assertEquals(200, r.status);
		assertEquals("<results><status>0</status><message>PCF Active</message></results>", r.body);
	}

	@Test
	public void perftestSendsTheDigitsAskedFor() throws Exception {
		Response r = headUnit.get("/perftest?size=100000", PHONE);
		assertEquals(200, r.status);
		assertEquals("100000", r.header("Content-Length"));
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 100000; i++) {
			// For i below 65535 the digit is i%10; at i=65535 the inner modulo gives 0, so the
			// digit is '0' rather than '5', and at i=65536 it is '1'.
			digits.append((char) ('0' + i % 65535 % 10)); // the digits restart with each 65535-byte chunk
		}
		assertEquals(digits.toString(), r.body);
	}

	@Test
	public void serviceListsNameTheAclServicesAndTheSocketEndpoints() throws Exception {
		Response services = headUnit.get("/servicelist", PHONE);
		assertEquals(200, services.status);
		// Passing the body as the message shows the whole list if an assertion fails.
		assertTrue(services.body, services.body.startsWith("<Services>"));
		assertTrue(services.body, services.body.contains("<Service><Name>hello</Name><Active>true</Active></Service>"));
		assertTrue(services.body, services.body.contains("<Service><Name>device</Name><Active>true</Active></Service>"));
		Response sockets = headUnit.get("/socketservicelist", PHONE);
		assertEquals("<Services><Service><Name>echo</Name><Active>true</Active></Service></Services>", sockets.body);
	}

	@Test
	public void portQueryGivesTheEndpointsTargetPort() throws Exception {
		Response r = headUnit.get("/settings?command=queryPort&name=echo", PHONE);
		assertEquals(200, r.status);
		// The echo port is only known at run time, so it is cut out of the body and the whole body
		// is compared with it; if the pattern does not match, replaceAll returns the body
		// unchanged and parseInt fails.
		String echoPort = r.body.replaceAll(".*<port>(\\d+)</port>.*", "$1");
		assertEquals("<results><status>0</status><message></message><data><port>" + echoPort + "</port></data></results>", r.body);
		assertTrue(Integer.parseInt(echoPort) > 0);
	}

	@Test
	public void appPropertiesReachTheRegisteredReceiver() throws Exception {
		// The receiver runs on another thread, so a queue hands the properties back; poll returns
		// null after one second, which then fails at the first get.
		final BlockingQueue<Hashtable<String, String>> received = new LinkedBlockingQueue<Hashtable<String, String>>();
		rig.manager.registerAppPropertiesReceiver(new IAppPropertiesReceiver() {
			public void onPropertiesReceived(IAppPropertiesSender response, Hashtable<String, String> properties) {
				received.add(properties);
				Hashtable<String, String> answer = new Hashtable<String, String>();
				answer.put("state", "playing");
				try {
					response.sendResponse(answer);
				} catch (IOException e) {
					throw new AssertionError(e);
				} catch (DisconnectException e) {
					throw new AssertionError(e);
				}
			}
		});
		// The %20 must come back decoded, as "One Love".
		Response r = headUnit.get("/appproperties?song=One%20Love&artist=Marley", PHONE);
		Hashtable<String, String> properties = received.poll(1, TimeUnit.SECONDS);
		assertEquals("One Love", properties.get("song"));
		assertEquals("Marley", properties.get("artist"));
		// The map the receiver passed to sendResponse comes back as the items of the HTTP body.
		assertEquals("<results><status>0</status><message/><data><items><item><key>state</key><value>playing</value></item>"
				+ "</items></data></results>", r.body);
	}

	@Test
	public void deviceRegistrationAcceptsAValidHeadUnit() throws Exception {
		Response r = headUnit.get("/config?command=registerDevice&partnerId=12345678-abcd-4bcd-8bcd-123456789abc&lang=en-US"
				+ "&deviceLat=42.3&deviceLong=-83.0", "registration.example", "X-HDEV_MFR: Maker", "X-HDEV_MODEL: HU1",
				"X-HDEV_VERSION: 4.2", "X-HUNIQUEID: HU-0001");
		assertEquals(200, r.status);
		assertEquals("0", r.header("X-PCF-Code"));
		// The version header must equal the first element of VersionInfo's version.
		assertEquals(new VersionInfo().getVersion()[0], r.header("X-PCF-Version"));
	}

	@Test
	public void proxiedGetAndPostReachTheCloud() throws Exception {
		String cloud = "127.0.0.1:" + rig.cloudPort();
		Response get = headUnit.get("/echo?n=1", cloud, "X-PCF-SSL: true");
		assertEquals(200, get.status);
		assertEquals(LinkCloud.ECHO_TEXT, get.body);
		assertEquals("GET", get.header("X-Cloud-Method"));
		StringBuilder tune = new StringBuilder();
		// Each step appends "tune=" before reading the length, so the body starts
		// "tune=5;tune=12;" and runs to at least 5000 characters.
		while (tune.length() < 5000) {
			tune.append("tune=").append(tune.length()).append(';');
		}
		Response post = headUnit.request("POST", "/echo", cloud, tune.toString(), "X-PCF-SSL: true", "Content-Type: text/plain");
		assertEquals(200, post.status);
		assertEquals(tune.toString(), post.body);
		// The cloud logs each request as method plus path and query, so both proxied calls must
		// have reached it.
		assertTrue(rig.cloud.requests.contains("GET /echo?n=1"));
		assertTrue(rig.cloud.requests.contains("POST /echo"));
	}

	@Test
	public void socketRelayEchoesThroughTheCloudHost() throws Exception {
		HeadUnit.Connection relay = headUnit.connect(5000);
		relay.send("hello relay".getBytes("UTF-8"));
		// await(11) asks for 11 bytes, the length of "hello relay" in UTF-8.
		assertEquals("hello relay", new String(relay.await(11), "UTF-8"));
		relay.close();
		// Closing the local side must make the far side end too, which awaitEnd waits for and
		// ended confirms.
		relay.awaitEnd();
		assertTrue(relay.ended());
	}

	@Test
	public void requestLogsAreUploaded() throws Exception {
		// Cleared first, so the poll below returns an upload caused by this test.
		rig.cloud.logUploads.clear();
		assertEquals(200, headUnit.get("/device?command=getPcfStatus", PHONE).status);
		rig.manager.stopLink(); // stopping the HTTP server flushes the pending log entries
		String upload = rig.cloud.logUploads.poll(LinkRig.TIMEOUT, TimeUnit.MILLISECONDS);
		assertNotNull(upload);
		// The logged URL is built from the PHONE host and the request's path.
		assertTrue(upload, upload.startsWith("<logRequests><logRequest><url>http://192.168.1.1/device</url><status>1</status>"
				+ "<serviceName>device</serviceName>"));
		assertTrue(count("command=logBulkTransaction&serviceType=pcfLog&partnerId=PCF_APP_ID_PLACEHOLDER") > 0);
	}

	@Test
	public void aCustomServletAnswers() throws Exception {
		assertTrue(rig.manager.registerHttpServlet(new IPcfHttpServlet() {
			public void onRequest(IPcfHttpConnection connection) {
				try {
					byte[] body = ("hi " + connection.getQueryParameter("name")).getBytes("UTF-8");
					connection.setStatusCode(200);
					connection.setStatusMessage("OK");
					connection.setResponseContentType("text/plain");
					connection.setResponseContentLength(body.length);
					// Status, type and length are set before the headers are sent; the body is
					// then appended and finishResponse ends the reply.
					connection.sendResponseHeaders();
					connection.appendResponseContent(body);
					connection.finishResponse();
				} catch (IOException e) {
					throw new AssertionError(e);
				} catch (DisconnectException e) {
					throw new AssertionError(e);
				}
			}

			public Hashtable getInfo() {
				Hashtable info = new Hashtable();
				info.put("SERVLET_NAME", "hello");
				info.put("SERVLET_VERSION", "1.0");
				return info;
			}

			public void registerProperties(Hashtable properties) {
			}

			public void registerStatusListener(IStatusListener listener) {
			}

			public void onStart() {
			}

			public void onStop() {
			}
		}));
		Response r = headUnit.get("/hello/there?name=car", PHONE);
		assertEquals(200, r.status);
		assertEquals("hi car", r.body);
	}

	@Test
	public void thePeerClosingOrThePhoneStoppingEndsTheLinkAndItConnectsAgain() throws Exception {
		headUnit.close();
		// Closing the head unit alone ends the connection with (100,4), and the link goes back to
		// (100,1) without another startLink call.
		rig.await(100, 4);
		rig.await(100, 1);
		headUnit = rig.connectHeadUnit();
		rig.awaitConnected();
		assertEquals(200, headUnit.get("/device?command=getPcfStatus", PHONE).status);

		rig.manager.stopLink();
		// An explicit stopLink reports (100,2); then a start with the registered type 1 listens
		// again and a new head unit connects.
		rig.await(100, 2);
		assertEquals(-6, rig.manager.startLink(2, null)); // no head unit of that link type
		assertEquals(1, rig.manager.startLink(1, null));
		rig.await(100, 1);
		headUnit = rig.connectHeadUnit();
		rig.awaitConnected();
		assertEquals(200, headUnit.get("/device?command=getPcfStatus", PHONE).status);
	}

	/**
	 * Counts the logged cloud requests that contain the given text, holding the list's lock for
	 * the whole loop.
	 */
	private static int count(String part) {
		int n = 0;
		synchronized (rig.cloud.requests) {
			for (String request : rig.cloud.requests) {
				if (request.contains(part)) {
					n++;
				}
			}
		}
		return n;
	}

	/** Waits for the users' sign-in thread that sleeps until the next ACL refresh, other than the given one. */
	private static Thread sleepingRefresh(UserController users, Thread other) throws InterruptedException {
		long end = System.currentTimeMillis() + LinkRig.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			// Every live thread is scanned every 10 ms until LinkRig.TIMEOUT; only a SignInThread
			// whose owner is this UserController counts, and TIMED_WAITING marks it as sleeping
			// until the next refresh.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t != other && t.getClass().getName().equals(UserController.class.getName() + "$SignInThread")
						&& ReflectionHelpers.getField(t, "owner") == users && t.getState() == Thread.State.TIMED_WAITING) {
					return t;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no ACL refresh scheduled");
	}
}
