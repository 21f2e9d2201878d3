/*
 * Checks zone detection for location fixes. The setup installs the phone as its own child with two
 * stacked zones: School at latitude 37.50–37.51 and Park at 37.51–37.52, both at longitude
 * 127.00–127.01. The first test runs FusedLocationService, feeds fixes through the shadow
 * LocationManager and waits for ENTER, then LEAVE, to land in the stored location, the
 * notification history and the main list row. The second test calls checkGpsZone directly and
 * reads back ALARM_TYPE, ZONE_ID and ZONE_DESCRIPTION from the "pref" preferences, plus the
 * ACTION_ZONE_ALARM broadcasts.
 */
package com.zallarix.mychildren.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseLocationServiceTest {
	private Application app;
	private ServiceController<FusedLocationService> fused;

	@Before
	public void twoZones() {
		app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		Helper.addZone(app, "zone-a", Phone.DEVICE_ID, "", "School", "", "37.50", "37.51", "127.00", "127.01");
		// Park's southern edge equals School's northern edge, so a fix moving north can pass
		// straight from one zone into the other.
		Helper.addZone(app, "zone-b", Phone.DEVICE_ID, "", "Park", "", "37.51", "37.52", "127.00", "127.01");
	}

	@After
	public void stopTracking() {
		// Only the service test builds the controller. JUnit makes a new instance per test, so the
		// field is null after checkGpsZoneTellsEnterLeaveAndNone.
		if (fused != null) {
			fused.destroy();
		}
	}

	@Test
	public void fixesInAZoneReachTheParentAsZoneAlarms() throws Exception {
		fused = Robolectric.buildService(FusedLocationService.class).create().startCommand(0, 1);
		Phone.runStartedServices();

		// 37.505, 127.005 lies inside zone-a only.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(37.505, 127.005, 10));
		waitForLatestAlarm("ENTER");
		MyChildren.Location location = Helper.getLatestLocation(app, Phone.DEVICE_ID);
		assertEquals("zone-a", location.zoneID);
		assertEquals(37.505f, location.latitude, 0.0001f);

		// 37.6 is north of both zones, so this fix leaves School.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(37.6, 127.005, 10));
		waitForLatestAlarm("LEAVE");
		assertEquals("[School] left", Helper.getLatestLocation(app, Phone.DEVICE_ID).zoneDescription);

		ArrayList<MyChildren.Notification> notifications = Helper.getNotificationDailyHistory(app, DateFormatUtil.format("yyyyMMdd", new Date()));
		// Index 0 holds the later LEAVE and index 1 the earlier ENTER.
		assertEquals("ZONE_LEAVE", notifications.get(0).type);
		assertEquals("ZONE_ENTER", notifications.get(1).type);
		assertTrue(notifications.get(1).ticker_text.startsWith("[Me] [School] entered"));

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		View row = lstChildren.getAdapter().getView(0, null, lstChildren);
		// The row shows the description followed by " (" and further text, so only the start is
		// checked.
		assertTrue(((TextView) row.findViewById(R.id.txtZoneDescription)).getText().toString().startsWith("[School] left ("));
	}

	@Test
	public void checkGpsZoneTellsEnterLeaveAndNone() {
		SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

		// A fix outside every zone, with no zone entered before, gives NONE.
		BaseLocationService.checkGpsZone(app, fix(37.6, 127.005, 10));
		assertEquals("NONE", pref.getString("ALARM_TYPE", null));
		BaseLocationService.checkGpsZone(app, fix(37.505, 127.005, 10));
		assertEquals("ENTER", pref.getString("ALARM_TYPE", null));
		assertEquals("zone-a", pref.getString("ZONE_ID", null));
		// A second fix inside zone-a gives NONE, not a repeat ENTER, and the description names the
		// zone the phone is in.
		BaseLocationService.checkGpsZone(app, fix(37.506, 127.006, 10));
		assertEquals("NONE", pref.getString("ALARM_TYPE", null));
		assertEquals("[Safe zone] School", pref.getString("ZONE_DESCRIPTION", null));
		// From one zone straight into the next: the ENTER of the new one.
		BaseLocationService.checkGpsZone(app, fix(37.515, 127.005, 10));
		assertEquals("ENTER", pref.getString("ALARM_TYPE", null));
		assertEquals("zone-b", pref.getString("ZONE_ID", null));
		// A fix less accurate than 1500 m changes nothing.
		BaseLocationService.checkGpsZone(app, fix(37.6, 127.005, 2000));
		assertEquals("ENTER", pref.getString("ALARM_TYPE", null));
		// The same position with 10 m accuracy is accepted, and it leaves zone-b, the zone last
		// entered.
		BaseLocationService.checkGpsZone(app, fix(37.6, 127.005, 10));
		assertEquals("LEAVE", pref.getString("ALARM_TYPE", null));
		assertEquals("zone-b", pref.getString("ZONE_ID", null));

		ArrayList<String> alarms = new ArrayList<String>();
		// Only ENTER and LEAVE results send ACTION_ZONE_ALARM. The NONE results and the ignored
		// 2000 m fix add no broadcast, which leaves exactly three.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Constants.ACTION_ZONE_ALARM.equals(intent.getAction())) {
				alarms.add(intent.getStringExtra("ALARM_TYPE") + " " + intent.getStringExtra("ZONE_ID"));
			}
		}
		assertEquals("[ENTER zone-a, ENTER zone-b, LEAVE zone-b]", alarms.toString());
	}

	/**
	 * Counts the fixes built in this test instance; it starts at 0 for every test.
	 */
	private int fixes;

	/** A GPS fix; each one 10 s after the last, so LocationManager hands it on (5 s at most). */
	private Location fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// ++fixes × 10^10 ns puts fix n at n × 10 s of elapsed time: the first at 10 s, the second
		// at 20 s.
		location.setElapsedRealtimeNanos(++fixes * 10000000000L);
		return location;
	}

	/** The zone alarm goes through a worker thread and two pushes, so its arrival is waited for. */
	private void waitForLatestAlarm(String alarmType) {
		// Up to 20 rounds, each running started services and then reading the latest stored
		// location. Only the alarm type is matched, so an older stored row of the same type would
		// also end the wait.
		for (int i = 0; i < 20; i++) {
			Phone.runStartedServices();
			MyChildren.Location location = Helper.getLatestLocation(app, Phone.DEVICE_ID);
			if (location != null && alarmType.equals(location.alarmType)) {
				return;
			}
		}
		// Failing here names the missing alarm type instead of failing later on a stale or null
		// location.
		throw new AssertionError("no " + alarmType + " alarm");
	}
}
