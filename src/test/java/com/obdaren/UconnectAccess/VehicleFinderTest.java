/*
 * Exercises VehicleFinder, the screen that searches places around the phone and sends a
 * destination to a vehicle, under Robolectric. Each test starts StandInBackend, a VsbBroker and a
 * VehicleService, and geocoding is served by the PlacesStandIn.Geocoding shadow. Most tests sign
 * in, then open VehicleFinder directly with a simulated GPS fix and the make, model and VIN
 * extras. Helpers read row names from the list fragments' adapters and tap rows by position, and
 * the Contacts provider serves the contact picker. History tests work through SD2VHistory and the
 * CVPPreference file.
 */
package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdaren.UconnectAccess.connection.CarDetails;
import com.obdaren.UconnectAccess.connection.SD2VHistory;
import com.obdaren.UconnectAccess.standin.PlacesStandIn;
import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.mqtt.VehicleService;
import standin.mqtt.VsbBroker;

/** The vehicle finder against the stand-in backend, its places services and the MQTT vehicle service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesStandIn.Geocoding.class)
public class VehicleFinderTest {
	/**
	 * openFinder reads this VIN's make and model through CarDetails, so a sign-in has to run
	 * before the finder opens.
	 */
	static final String VIN = "2C3CDXBG0EH100003";
	/** About 250 m from where the vehicle service puts the vehicle. */
	static final double LAT = 42.5350, LNG = -83.1440;
	/**
	 * Both are created fresh in setUp for each test.
	 */
	private VsbBroker broker;
	private VehicleService vehicles;

	@Before
	public void setUp() throws Exception {
		StandInBackend.start();
		broker = new VsbBroker();
		broker.start();
		vehicles = new VehicleService();
	}

	@After
	public void tearDown() throws Exception {
		// Stopped in the reverse order of starting: vehicle service first, then broker, then
		// backend.
		vehicles.stop();
		broker.stop();
		StandInBackend.stop();
	}

	static void signIn(AppHost host) {
		host.logIn("connected@users.example", "Connect2024");
		// The history test signs in twice, so the terms screen may or may not appear. This first
		// wait accepts either screen, and agreeing is done only if the terms are up. Neither
		// wait's result is asserted.
		host.settle(20000, () -> host.activity() instanceof TermsAndConditions || host.activity().findViewById(R.id.pager) != null);
		if (host.activity() instanceof TermsAndConditions) {
			host.activity().findViewById(R.id.agree).performClick();
		}
		host.settle(20000, () -> host.activity() instanceof LayoutGenerator && host.activity().findViewById(R.id.pager) != null);
	}

	/** Puts the phone at lat, lng and opens the finder with the extras LayoutGenerator gives it. */
	static AppHost openFinder(double lat, double lng) {
		Context c = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The fix is stamped with the current time before it is handed to the shadow
		// LocationManager.
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		return openFinder();
	}

	/** Opens the finder with the extras LayoutGenerator gives it. */
	static AppHost openFinder() {
		Context c = RuntimeEnvironment.getApplication();
		// GPS is enabled even when no fix is simulated, so the no-position test reaches the finder
		// with the provider on but no location.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(c, VehicleFinder.class).putExtra("make", CarDetails.getCarDetails(c, VIN).getMake())
				.putExtra("model", CarDetails.getCarDetails(c, VIN).getModelShortDesc(15)).putExtra("vin", VIN);
		AppHost host = AppHost.open(intent);
		// The condition never holds, so this only lets the finder's start-up run for up to 500 ms
		// before the test acts.
		host.settle(500, () -> false);
		return host;
	}

	/** Shows the search box with the button and enters the text as the keyboard's Done does. */
	static void search(AppHost host, int button, String text) {
		host.activity().findViewById(button).performClick();
		TextView box = (TextView) host.activity().findViewById(R.id.searchText);
		box.setText(text);
		// The text is set first and the editor action fired after it, so the search sees the new
		// text.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static ListFragment list(AppHost host, int fragment) {
		// The fragment is found by its layout id; the cast fails if that id holds some other kind
		// of fragment.
		return (ListFragment) ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentById(fragment);
	}

	/** The rows of a list: their "name" for map rows, else their text. */
	static List<String> rows(AppHost host, int fragment) {
		ListAdapter adapter = list(host, fragment).getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Result adapters hold maps keyed by "name", while other lists hold plain items shown
			// through String.valueOf, so a null item reads as "null".
			rows.add(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("name") : item));
		}
		return rows;
	}

	static void tap(AppHost host, int fragment, String row) {
		int i = rows(host, fragment).indexOf(row);
		// The assertion runs before the click, so a missing row fails with the rows that are
		// present rather than clicking position -1. The id passed to performItemClick equals the
		// position.
		assertTrue(row + " not in " + rows(host, fragment), i >= 0);
		list(host, fragment).getListView().performItemClick(null, i, i);
	}

	/** Waits for an alert whose title or message holds the text and returns it. */
	static AlertDialog dialog(AppHost host, String text) {
		assertTrue("no dialog with: " + text, host.settle(20000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the latest dialog is looked at, and it must still be showing. Title and message
			// are joined, so the text may match either of them.
			return d instanceof AlertDialog && d.isShowing() && (shadowOf((AlertDialog) d).getTitle() + "\n" + shadowOf((AlertDialog) d).getMessage()).contains(text);
		}));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aTermSearchListsTheMatchingPlacesNearestFirst() {
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		search(host, R.id.searchButton, "coffee");
		// Four coffee places are expected, nearest to LAT, LNG first.
		host.settle(10000, () -> rows(host, R.id.resultlist_fragment).size() == 4);
		assertEquals(Arrays.asList("Maple Road Coffee House", "Big Beaver Coffee Co", "Main Street Coffee Bar", "Ann Arbor Coffee Roasters"),
				rows(host, R.id.resultlist_fragment));
		ListFragment results = list(host, R.id.resultlist_fragment);
		// getView builds the first row to read its RatingBar, and a delta of 0 demands exactly
		// 4.5.
		assertEquals(4.5f, ((RatingBar) results.getListAdapter().getView(0, null, results.getListView()).findViewById(R.id.ratingBar1)).getRating(), 0);

		search(host, R.id.searchButton, "sushi"); // no place matches: the last search's rows go
		host.settle(2000, () -> rows(host, R.id.resultlist_fragment).isEmpty());
		assertEquals(Arrays.asList(), rows(host, R.id.resultlist_fragment));

		search(host, R.id.searchButton, "wash"); // the nearest place's address has one line
		host.settle(10000, () -> rows(host, R.id.resultlist_fragment).size() == 2);
		assertEquals(Arrays.asList("Oakland Mall Car Wash", "Crooks Road Car Wash"), rows(host, R.id.resultlist_fragment));
		// The address is read from VehicleFinder's static results list, not from the view, to
		// check the stored text of the nearest result.
		assertEquals("Oakland Mall, Troy, MI 48083", VehicleFinder.getResultsList().get(0).get("address"));
	}

	@Test
	public void aCategoryTapListsItsPlacesAndAResultCallsThePlace() {
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		host.activity().findViewById(R.id.searchButton).performClick();
		// Opening the search without typing shows the category list, and tapping a category runs
		// its search.
		tap(host, R.id.interest_fragment, "Gas");
		host.settle(10000, () -> rows(host, R.id.resultlist_fragment).size() == 2);
		assertEquals(Arrays.asList("Maple Fuel Stop", "Rochester Road Gas and Go"), rows(host, R.id.resultlist_fragment));
		tap(host, R.id.resultlist_fragment, "Maple Fuel Stop");
		host.settle(5000, () -> host.activity() instanceof ResultDetailSDV);
		assertTrue(host.texts().contains("900 E Maple Rd, Troy, MI 48083"));
		host.activity().findViewById(R.id.button2).performClick();
		dialog(host, "Maple Fuel Stop");
		// The call dialog must survive a rotation, so it is looked up again after rotate before OK
		// is pressed.
		host.rotate();
		dialog(host, "Maple Fuel Stop").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the call intent has been
		// started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+12485550107", call.getDataString());
	}

	@Test
	public void aMarkerTapOpensThatPlacesDetail() {
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		search(host, R.id.searchButton, "coffee");
		VehicleFinder finder = (VehicleFinder) host.activity();
		// markerList is read straight from the activity. The marker at index 3 is passed to
		// onInfoWindowClick as a tap on its info window would be.
		host.settle(10000, () -> finder.markerList.size() == 4);
		finder.onInfoWindowClick(finder.markerList.get(3));
		host.settle(5000, () -> host.activity() instanceof MarkerDetailSDV);
		// Passing texts() as the message shows the screen's text if the check fails.
		assertTrue(host.texts(), host.texts().contains("Ann Arbor Coffee Roasters\n300 S Main St, Ann Arbor, MI 48104"));
	}

	@Test
	public void anAddressSearchOpensItsDetail() {
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		// The address button searches by address, and the row is named after the geocoded place.
		search(host, R.id.addressButton, "1500 Big Beaver");
		host.settle(10000, () -> rows(host, R.id.addresslist_fragment).size() > 0);
		assertEquals(Arrays.asList("Big Beaver Coffee Co"), rows(host, R.id.addresslist_fragment));
		tap(host, R.id.addresslist_fragment, "Big Beaver Coffee Co");
		host.settle(5000, () -> host.activity() instanceof AddressDetailSDV);
		assertTrue(host.texts(), host.texts().contains("Big Beaver Coffee Co\n1500 W Big Beaver Rd, Troy, MI 48084, USA"));
	}

	/** The phone's contacts: rows put in through the content resolver, read back with the columns asked for. */
	public static class Contacts extends ContentProvider {
		/**
		 * Rows are kept in insertion order for the life of the provider. delete and update change
		 * nothing and report 0.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned URI ends in the new row count: the first insert gives the content URI
			// plus "/1".
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every stored row is returned whatever the URI, selection or sort order. Each
			// requested column is filled from the row by name, and a column the row lacks comes
			// back null.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts Jane Roe, with her postal address, in the phone's contacts. */
	static void addJane() {
		// Registers Contacts under the contacts authority, so the app's contact queries reach it.
		// It must run before the finder reads contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentValues jane = new ContentValues();
		// Only these columns are stored; any other column the app asks for reads as null.
		jane.put(StructuredPostal.CONTACT_ID, 7L);
		jane.put(StructuredPostal.LOOKUP_KEY, "jane");
		jane.put(StructuredPostal.DISPLAY_NAME, "Jane Roe");
		jane.put(StructuredPostal.FORMATTED_ADDRESS, "550 Crooks Rd\nTroy, MI 48084");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, jane);
	}

	@Test
	public void aPickedContactIsGeocodedToItsDetail() {
		addJane();
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		host.activity().findViewById(R.id.contactsButton).performClick();
		host.settle(1000, () -> rows(host, R.id.contact_fragment).size() == 1);
		tap(host, R.id.contact_fragment, "Jane Roe");
		host.settle(5000, () -> host.activity() instanceof AddressDetailSDV);
		assertTrue(host.texts(), host.texts().contains("Jane Roe\n550 Crooks Rd\nTroy, MI 48084\n0.70 mi"));
	}

	@Test
	public void withoutAPositionTheVehicleWaitsASearchAsksForGpsAndAContactShowsNoDistance() throws Exception {
		for (String name : new String[] {"dulat", "dulng"}) { // a new process has no position yet
			Field position = VehicleFinder.class.getDeclaredField(name);
			position.setAccessible(true);
			// Both static fields are reached by reflection and set to null, so the finder starts
			// with no known phone position.
			position.set(null, null);
		}
		addJane();
		signIn(AppHost.launch());
		// A saved vehicle location is stored, and openFinder without arguments simulates no phone
		// fix, so only the vehicle has a position.
		SD2VHistory.addVehicleLocation(RuntimeEnvironment.getApplication(), 42.536, -83.145);
		AppHost host = openFinder();
		host.activity().findViewById(R.id.searchButton).performClick();
		tap(host, R.id.interest_fragment, "Gas");
		// A category tap with no phone position shows this toast instead of searching.
		assertEquals("Please turn on your GPS service! ", ShadowToast.getTextOfLatestToast());
		host.activity().findViewById(R.id.contactsButton).performClick();
		host.settle(1000, () -> rows(host, R.id.contact_fragment).size() == 1);
		tap(host, R.id.contact_fragment, "Jane Roe");
		host.settle(5000, () -> host.activity() instanceof AddressDetailSDV);
		// With no phone position the contact's detail leaves the distance empty instead of showing
		// miles.
		assertEquals("", ((TextView) host.activity().findViewById(R.id.distance)).getText().toString());
	}

	@Test
	public void sendDestinationReachesTheVehicle() throws Exception {
		signIn(AppHost.launch());
		AppHost host = openFinder(LAT, LNG);
		search(host, R.id.searchButton, "coffee");
		host.settle(10000, () -> rows(host, R.id.resultlist_fragment).size() == 4);
		tap(host, R.id.resultlist_fragment, "Maple Road Coffee House");
		host.settle(5000, () -> host.activity() instanceof ResultDetailSDV);
		host.activity().findViewById(R.id.button1).performClick();
		dialog(host, "Maple Road Coffee House");
		host.rotate();
		// button1 on the detail sends the destination. As with the call, the question is looked up
		// again after the rotation before OK.
		dialog(host, "Maple Road Coffee House").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(host, "Destination sent to Dodge Charger");
		// VehicleService records what reached the vehicle. The first dest entry holds the name in
		// "nm" and the coordinates in "lat" and "long", each compared within 1e-9.
		host.settle(5000, () -> vehicles.destination(VIN) != null);
		JSONObject dest = vehicles.destination(VIN).getJSONArray("dest").getJSONObject(0);
		assertEquals("Maple Road Coffee House", dest.getString("nm"));
		assertEquals(42.536, dest.getDouble("lat"), 1e-9);
		assertEquals(-83.145, dest.getDouble("long"), 1e-9);
	}

	@Test
	public void historyListsPastSearchesAfterLogoutAndLogin() {
		AppHost home = AppHost.launch();
		signIn(home);
		AppHost host = openFinder(LAT, LNG);
		search(host, R.id.searchButton, "coffee");
		search(host, R.id.addressButton, "Big Beaver");
		host.settle(2000, () -> rows(host, R.id.addresslist_fragment).size() > 0);
		// Menu item 1 on home's activity is logout, confirmed through its dialog before signing in
		// again.
		shadowOf(home.activity()).clickMenuItem(1);
		dialog(home, "Do you want to log out?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		signIn(home);
		AppHost again = openFinder(LAT, LNG);
		again.activity().findViewById(R.id.historyButton).performClick();
		again.settle(500, () -> false);
		// The history survives logout and login and lists the newest search first.
		assertEquals(Arrays.asList("Big Beaver", "coffee"), rows(again, R.id.history_fragment));
	}

	@Test
	public void theHistoryKeepsTheTenNewestSearchesInTheMapALoginStores() {
		Context c = RuntimeEnvironment.getApplication();
		// Starting from an empty map under sd2vHistoryN keeps earlier entries from counting toward
		// the ten.
		SerializeUtil.saveObjectToPref(new LinkedHashMap<String, String>(), "sd2vHistoryN", c.getSharedPreferences("CVPPreference", 0));
		for (int i = 1; i <= 11; i++) {
			SD2VHistory.addN(c, "term" + i, "InterestSelected");
		}
		assertEquals(10, SD2VHistory.getN(c).size());
		// Eleven adds, term1 to term11, leave ten entries with term1 dropped, so the first key,
		// the oldest one kept, is term2.
		assertEquals("term2", SD2VHistory.getN(c).keySet().iterator().next());
	}

	@Test
	public void theVehicleOutOfRangeGivesItsAlert() {
		signIn(AppHost.launch());
		// Latitude 42.40 is about 0.135 degrees, roughly 9 miles, south of LAT, and LAT is near
		// the vehicle, so the phone is past the 5-mile limit the alert names.
		AppHost host = openFinder(42.40, -83.1462);
		dialog(host, "Vehicle is more than 5 miles away");
	}
}
