/*
 * Builds a person tracked as the device itself with one stored location and opens
 * RegistZoneActivity with it as the PERSON extra. It then checks that the title and the map camera
 * show that person. Each simulated GPS fix is followed by advancing the main looper by the refresh
 * time, so the periodic location request is due, and services are pumped until the camera follows.
 * Last, it checks that today's notification history starts with an SOS_LOCATION entry.
 */
package com.zallarix.mychildren.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistZoneActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aTrackedPersonIsShownAndAskedForItsPlaceAgainAndAgain() {
		// The person's push ID is the one this installed phone returns, so requests to it reach
		// this same device.
		String pushID = Phone.installAsOwnChild();
		MyChildren.Person person = new MyChildren.Person(Phone.DEVICE_ID);
		person.name = "Me";
		person.pushRegistrationID = pushID;
		person.flag = "ImHereActivity.receiveImHere";
		// One stored fix gives the map its first position.
		person.locationHistory = new ArrayList<MyChildren.Person.Location>();
		MyChildren.Person.Location location = new MyChildren.Person.Location();
		location.latitude = 37.5f;
		location.longitude = 127.0f;
		location.accuracy = 20;
		location.registTimeMillis = System.currentTimeMillis();
		location.address = "";
		person.locationHistory.add(location);

		// The person travels as an intent extra, so the class must be Serializable or Parcelable.
		RegistZoneActivity map = Robolectric.buildActivity(RegistZoneActivity.class, new Intent(app, RegistZoneActivity.class).putExtra("PERSON", person)).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleMap googleMap = ((MapView) map.findViewById(R.id.google_map)).getMap();
		assertEquals("Me", ((TextView) map.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(37.5, googleMap.getCameraPosition().target.latitude, 0.0001);

		// The person's phone moves; each AUTO_SOS_LOCATION_REFRESH_TIME it is asked (SOSLocationImpl).
		for (double latitude : new double[] { 35.1, 36.2 }) {
			Location moved = new Location(LocationManager.GPS_PROVIDER);
			moved.setLatitude(latitude);
			moved.setLongitude(129.0);
			moved.setTime(System.currentTimeMillis());
			// The shadow hands this fix to the location listeners registered on the
			// LocationManager.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
			// Moves the looper clock forward by one refresh period so the periodic request is
			// posted and runs.
			ShadowLooper.idleMainLooper(Constants.AUTO_SOS_LOCATION_REFRESH_TIME, TimeUnit.MILLISECONDS);
			// At most 30 rounds, ending as soon as the camera is within 0.0001 degrees of the new
			// fix.
			for (int i = 0; i < 30 && Math.abs(googleMap.getCameraPosition().target.latitude - latitude) > 0.0001; i++) {
				Phone.runStartedServices();
			}
			assertEquals(latitude, googleMap.getCameraPosition().target.latitude, 0.0001);
		}
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// Each answered request is logged under today's yyyyMMdd key, and the first entry is
		// checked.
		assertEquals("SOS_LOCATION", Helper.getNotificationDailyHistory(app, today).get(0).type);
	}
}
