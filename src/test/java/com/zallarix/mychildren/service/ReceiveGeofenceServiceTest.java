/*
 * Checks that geofence transitions delivered to ReceiveGeofenceService become zone alarms, with
 * the current fix deciding whether an exit counts as leaving. The phone is its own child with one
 * zone, and the location service is started after its singletons are cleared. transition()
 * simulates a fix, then starts the service with a transition code and zone-a's fence id, and pumps
 * until a location bearing that fix's time is stored.
 */
package com.zallarix.mychildren.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zallarix.mychildren.LocationServiceManager;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiveGeofenceServiceTest {
	private Application app;

	@Test
	public void geofenceTransitionsReachTheParentAsZoneAlarms() {
		app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		Helper.addZone(app, "zone-a", Phone.DEVICE_ID, "", "School", "", "37.50", "37.51", "127.00", "127.01");
		// The static singletons survive between tests; clearing them lets the service start again.
		BasicLocationService.singletonInstance = null;
		FusedLocationService.singletonInstance = null;
		GeofenceLocationService.singletonInstance = null;
		LocationServiceManager.startLocationServiceIfNotRunning(app);
		Phone.runStartedServices();

		// Code 1 with a fix inside the zone gives ENTER, described as "[School] entered".
		transition(37.505, 1);
		assertEquals("ENTER", Helper.getLatestLocation(app, Phone.DEVICE_ID).alarmType);
		assertEquals("[School] entered", Helper.getLatestLocation(app, Phone.DEVICE_ID).zoneDescription);

		// An exit while the best fix is still inside the zone is not a LEAVE.
		transition(37.509, 2);
		assertEquals("ENTER", Helper.getLatestLocation(app, Phone.DEVICE_ID).alarmType);
		// Code 2 with the fix at 37.6, north of the zone, is now a LEAVE.
		transition(37.6, 2);
		assertEquals("LEAVE", Helper.getLatestLocation(app, Phone.DEVICE_ID).alarmType);
	}

	/** The phone is at latitude (longitude 127.005) when the fence of zone-a reports the transition. */
	private void transition(double latitude, int transition) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(127.005);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		// The fence id is the package name, "_" and the zone id, which links the transition to
		// zone-a.
		app.startService(new Intent(app, ReceiveGeofenceService.class)
				.putExtra("geofence_transition", transition)
				.putExtra("geofence_request_ids", new String[] { app.getPackageName() + "_zone-a" }));
		// Returns once the stored latest location carries this fix's time. Otherwise it stops
		// after ten rounds without failing, leaving the verdict to the caller's asserts.
		for (int i = 0; i < 10; i++) {
			Phone.runStartedServices();
			MyChildren.Location latest = Helper.getLatestLocation(app, Phone.DEVICE_ID);
			if (latest != null && latest.registTimeMillis == location.getTime()) {
				return;
			}
		}
	}
}
