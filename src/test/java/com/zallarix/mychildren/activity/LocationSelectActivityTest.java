/*
 * Drives LocationSelectActivity under Robolectric along three paths: picking a searched place and
 * getting its coordinates back as the activity result, switching the map type from the options
 * menu, and opening the screen in view mode from a row of the main children list. Each test builds
 * the activity from an intent and idles the main looper so posted work such as camera moves runs.
 * It then reads the map camera, dialogs, toasts or the shadow's result. The search test needs the
 * simulated GPS fix on the shadow LocationManager before the activity is built.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.database.Helper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectActivityTest {
	/**
	 * Robolectric gives each test a fresh application, so system service shadows and stored data
	 * start empty.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Gives the point the map is centred on; callers idle the looper first so pending camera
	 * updates have landed.
	 */
	private static LatLng cameraOf(Activity activity) {
		return ((MapView) activity.findViewById(R.id.google_map)).getMap().getCameraPosition().target;
	}

	/**
	 * Idles the main looper while the activity's worker threads finish, until the condition holds
	 * (a search waits for Android's Geocoder, which has no answer here and gives up after 15 s).
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 1500 rounds with a 20 ms sleep each, about 30 s, which outlasts the geocoder's
		// wait; if the condition never holds the loop just ends and the caller's next assertion
		// fails.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void aSearchListsTheCurrentLocationFirstAndTheChosenPlaceIsReturned() throws Exception {
		// This fix is what the activity should centre on and later return as the current location;
		// it is set before the activity is built so the first location read already finds it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		ActivityController<LocationSelectActivity> controller = Robolectric.buildActivity(LocationSelectActivity.class,
				new Intent(app, LocationSelectActivity.class).putExtra("TITLE", "New zone")).setup();
		final LocationSelectActivity select = controller.get();
		// Lets the posted camera move run, after which the camera must sit on the simulated
		// latitude.
		ShadowLooper.idleMainLooper();
		assertEquals(37.5665, cameraOf(select).latitude, 0.0001);

		// Another app in front: the map no longer follows my location, until the screen is back.
		GoogleMap map = ((MapView) select.findViewById(R.id.google_map)).getMap();
		// Pausing must drop the my-location layer so getMyLocation gives null; resuming brings it
		// back with the same fix.
		controller.pause();
		assertNull(map.getMyLocation());
		controller.resume();
		assertEquals(37.5665, map.getMyLocation().getLatitude(), 0.0001);

		// Null is passed as the clicked view; with the name field still empty the selection is
		// refused with a toast and no result is set.
		select.onLocationSelect(null);
		ShadowLooper.idleMainLooper();
		assertEquals("Please input the location name.", ShadowToast.getTextOfLatestToast());

		((EditText) select.findViewById(R.id.edtLocationName)).setText("city hall");
		// The search runs off the main thread, so the test polls until the result dialog appears;
		// even with no geocoder answer its first row is the current location.
		select.onSearchKeyword(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Current location", results.getListView().getAdapter().getItem(0).toString());
		// Clicking that row copies its label into the name field.
		shadowOf(results).clickOnItem(0);
		assertEquals("Current location", ((EditText) select.findViewById(R.id.edtLocationName)).getText().toString());

		// With a name present the selection finishes the activity; the result carries the
		// simulated coordinates, the label as name and an empty address for the current location.
		select.onLocationSelect(null);
		waitFor(() -> select.isFinishing());
		ShadowActivity shadow = shadowOf(select);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(37.5665, shadow.getResultIntent().getDoubleExtra("LOCATION_LATITUDE", 0), 0.001);
		assertEquals(126.978, shadow.getResultIntent().getDoubleExtra("LOCATION_LONGITUDE", 0), 0.001);
		assertEquals("Current location", shadow.getResultIntent().getStringExtra("LOCATION_NAME"));
		assertEquals("", shadow.getResultIntent().getStringExtra("LOCATION_ADDRESS"));
	}

	@Test
	public void theMapTypeMenuSwitchesBetweenMapAndSatellite() {
		LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class).setup().get();
		final List<Integer> backgrounds = new ArrayList<Integer>();
		// Records only the background colours drawn, so drawing the map view shows which map type
		// it paints.
		Canvas canvas = new Canvas() {
			@Override
			public void drawColor(int color) {
				backgrounds.add(color);
			}
		};
		View mapView = select.findViewById(R.id.google_map);

		shadowOf(select).clickMenuItem(R.id.menu_map_type_is_satelite);
		mapView.draw(canvas);
		shadowOf(select).clickMenuItem(R.id.menu_map_type_is_normal);
		mapView.draw(canvas);
		// One colour per draw, and satellite and normal must paint different backgrounds.
		assertEquals(2, backgrounds.size());
		assertTrue(!backgrounds.get(0).equals(backgrounds.get(1)));
	}

	@Test
	public void aRowsLatestLocationShowsOnTheMapWithItsTitle() {
		// A NONE history row for this phone becomes its latest location; the list row's
		// view-location button then opens the map on that point.
		Phone.installAsOwnChild();
		Helper.addLocationHistory(app, "NONE", Phone.DEVICE_ID, "", System.currentTimeMillis(), 37.4f, 127.1f, 0f, 10f, "Seoul", "at school", false);
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnViewLocation).performClick();

		// The main screen starts the map for a result in VIEW_LOCATION mode, with a title joining
		// the child's name and the row's description.
		ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(538116616, view.requestCode);
		assertEquals("VIEW_LOCATION", view.intent.getStringExtra("MODE"));
		assertEquals("Me (at school)", view.intent.getStringExtra("LOCATION_TITLE"));
		LocationSelectActivity map = Robolectric.buildActivity(LocationSelectActivity.class, view.intent).setup().get();
		ShadowLooper.idleMainLooper();
		// In view mode the title entry area is hidden and the camera centres on the stored point;
		// the floats 37.4f and 127.1f widen to doubles within the 0.0001 tolerance.
		assertEquals(View.GONE, map.findViewById(R.id.layoutTitle).getVisibility());
		assertEquals(37.4, cameraOf(map).latitude, 0.0001);
		assertEquals(127.1, cameraOf(map).longitude, 0.0001);
	}
}
