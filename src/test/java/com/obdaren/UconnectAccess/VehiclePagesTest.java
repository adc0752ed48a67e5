/*
 * Checks the vehicle pages LayoutGenerator shows after sign-in. It covers moving between an
 * account's two vehicles by arrow and by indicator tap, the buttons each page shows, the page for
 * an account with no vehicle, the update prompt at start, and removing a VIN saved twice. Sign-in
 * and dialog waits come from RemoteCommandTest. Page changes scroll smoothly, so the waits draw
 * frames to move the scroll along.
 */
package com.obdaren.UconnectAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdaren.UconnectAccess.connection.CarDetails;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;
import com.obdaren.UconnectAccess.standin.StandInBackend;
import com.obdaren.UconnectAccess.util.UpdateUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehiclePagesTest {

	@Before
	public void setUp() throws Exception {
		StandInBackend.start();
	}

	@After
	public void tearDown() {
		StandInBackend.stop();
	}

	/** The model shown on the page the pager is at. */
	private static String shownModel(AppHost host) {
		int item = ((ViewPager) host.activity().findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
			// The fragment manager may hold null entries and more pages than the one shown, so the
			// match is made on the VEHICLE_INDEX argument equal to the pager's current item.
			if (f != null && f.getArguments().getInt(LayoutGenerator.VehicleFragment.VEHICLE_INDEX) == item) {
				return ((TextView) f.getView().findViewById(R.id.model)).getText().toString();
			}
		}
		return null;
	}

	/** Draws a frame, as the screen would, which moves a smooth page scroll on. */
	private static boolean frame(AppHost host) {
		View decor = host.activity().getWindow().getDecorView();
		// Draws into an off-screen bitmap the size of the decor view. It always returns false, so
		// in frame(host) || condition a frame is drawn on every poll and the condition still
		// decides.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return false;
	}

	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap at (x, 5). Passing 1 hits the
		// indicator's left end, and width - 1 its right end.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void arrowsAndIndicatorSwitchToTheOtherVehicle() {
		AppHost host = RemoteCommandTest.signIn("driver@users.example", "Drive2024");
		View left = host.activity().findViewById(R.id.goto_left);
		View right = host.activity().findViewById(R.id.goto_right);
		View indicator = host.activity().findViewById(R.id.indicator);
		assertEquals("Grand Cherokee", shownModel(host));
		assertTrue(right.isShown() && !left.isShown() && indicator.isShown());
		// Each page has the buttons its vehicle's services allow.
		assertEquals(View.VISIBLE, RemoteCommandTest.page(host, "Grand Cherokee").findViewById(R.id.remotestart).getVisibility());
		assertEquals(View.GONE, RemoteCommandTest.page(host, "300").findViewById(R.id.remotestart).getVisibility());

		right.performClick();
		host.settle(1000, () -> frame(host) || left.isShown() && !right.isShown());
		assertEquals("300", shownModel(host));
		assertTrue(left.isShown() && !right.isShown());

		tap(indicator, 1);
		host.settle(1000, () -> frame(host) || right.isShown() && !left.isShown());
		assertEquals("Grand Cherokee", shownModel(host));
		assertTrue(right.isShown() && !left.isShown());
		tap(indicator, indicator.getWidth() - 1);
		assertEquals("300", shownModel(host));
	}

	@Test
	public void aUserWithNoVehicleGetsTheContactAndHelpPage() {
		AppHost host = RemoteCommandTest.signIn("nocar@users.example", "NoCar2024");
		assertTrue(host.activity().findViewById(R.id.tweddleimage) != null);
		assertTrue(host.activity().findViewById(R.id.contactus).isShown() && host.activity().findViewById(R.id.help).isShown());
		assertTrue(host.activity().findViewById(R.id.pager) == null);
	}

	@Test
	public void aNewerVersionOnTheServerAsksForTheUpdateAtStart() throws Exception {
		// The server reports version code 2. updateChecked is static and is reset so this launch
		// checks for an update again.
		StandInBackend.setAppVersionCode(2);
		UpdateUtil.updateChecked = false;
		AppHost host = AppHost.launch();
		RemoteCommandTest.dialog(host, "Update Required");
	}

	@Test
	public void aVehicleSavedTwiceLeavesTheListWhenRemoved() {
		Context c = RuntimeEnvironment.getApplication();
		CarBrandDetails details = new CarBrandDetails("2C3CDXBG0EH100003", "", "Dodge", "Charger", true);
		// Saving the same details twice, then removing the VIN once, must leave the VIN list
		// empty, with no duplicate left behind.
		CarDetails.setCarBrandDetails(c, details);
		CarDetails.setCarBrandDetails(c, details);
		CarDetails.removeVin(c, "2C3CDXBG0EH100003");
		assertEquals(Arrays.asList(), CarDetails.getVins(c));
	}
}
