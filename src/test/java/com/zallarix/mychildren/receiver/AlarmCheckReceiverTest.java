/*
 * Checks the periodic alarm check. Stored alarms each carry a refresh message that rewrites a
 * child's push id, and they are replayed when the check fires. One stored more than a day ago is
 * dropped, and the same pass tests the current fix against the stored zones. The location service,
 * started fresh, schedules the ACTION_REQUIRE_ALARM_CHECK alarm, and fireAlarmCheck fires it and
 * pumps started services. A second firing straight afterwards, with the push id reset, shows that
 * the replay waits ten minutes.
 */
package com.zallarix.mychildren.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.LocationServiceManager;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.service.BasicLocationService;
import com.zallarix.mychildren.service.FusedLocationService;
import com.zallarix.mychildren.service.GeofenceLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmCheckReceiverTest {
	private Application app;

	@Test
	public void storedAlarmsAreResentEveryTenMinutesAndDroppedAfterADayAndZonesChecked() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String pushID = Phone.installAsOwnChild();
		Helper.addChildren(app, "child-2", "", "Tom", "", "push-old");
		long now = System.currentTimeMillis();
		// alarm-1 is stamped now, inside the one-day window, so replaying it rewrites child-2's
		// push id from push-old to push-new.
		Helper.addAlarm(app, "child-2", "alarm-1", Phone.DEVICE_ID, refreshMessage("push-new"), pushID, "" + now);
		// 25 hours back is now minus 90,000,000 ms, past one day, so alarm-2 is removed rather
		// than replayed. Its push-expired id therefore never reaches child-2.
		Helper.addAlarm(app, "child-2", "alarm-2", Phone.DEVICE_ID, refreshMessage("push-expired"), pushID, "" + (now - 25 * 60 * 60 * 1000L));
		// The zone spans latitude 37.50–37.51 and longitude 127.00–127.01. The fix at 37.505,
		// 127.005 lies inside it, which yields the ENTER for zone-a checked below.
		Helper.addZone(app, "zone-a", Phone.DEVICE_ID, "", "School", "", "37.50", "37.51", "127.00", "127.01");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.505);
		location.setLongitude(127.005);
		location.setAccuracy(10);
		location.setTime(now);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		// The geofencing service sets the check going.
		BasicLocationService.singletonInstance = null;
		FusedLocationService.singletonInstance = null;
		GeofenceLocationService.singletonInstance = null;
		LocationServiceManager.startLocationServiceIfNotRunning(app);
		Phone.runStartedServices();
		fireAlarmCheck();

		assertEquals("push-new", Helper.getChildren(app, "child-2").pushRegistrationID);
		// After one pass only the fresh alarm remains.
		assertEquals(1, Helper.getAlarmList(app).size());
		assertEquals("alarm-1", Helper.getAlarmList(app).get(0).alarmID);
		MyChildren.Location latest = Helper.getLatestLocation(app, Phone.DEVICE_ID);
		assertEquals("ENTER", latest.alarmType);
		assertEquals("zone-a", latest.zoneID);

		// Within 10 minutes nothing is resent.
		Helper.setChildren(app, "child-2", "push-old");
		// The replay reset the id only on the first pass; within ten minutes the second pass must
		// leave push-old in place.
		fireAlarmCheck();
		assertEquals("push-old", Helper.getChildren(app, "child-2").pushRegistrationID);
	}

	/**
	 * Fires only the scheduled alarms whose PendingIntent action is ACTION_REQUIRE_ALARM_CHECK and
	 * ignores any others.
	 */
	private void fireAlarmCheck() {
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			if (Constants.ACTION_REQUIRE_ALARM_CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarmManager.fireAlarm(alarm);
			}
		}
		// Three rounds let work handed on from the receiver through started services, up to three
		// hops deep, finish before the asserts.
		for (int i = 0; i < 3; i++) {
			Phone.runStartedServices();
		}
	}

	/** What a parent stores when its push id changed: the child's new id for tbchildren. */
	private static String refreshMessage(String pushRegistrationID) throws Exception {
		// The JSON routes the replayed alarm to RefreshMeImpl with the CHILDREN refresh type for
		// child-2. The first assert shows its PUSH_REGISTRATION_ID landing as that child's new
		// push id.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("PROCESSOR", "RefreshMeImpl");
		jsonObject.put("REFRESH_TYPE", "CHILDREN");
		jsonObject.put("CHILDREN_ID", "child-2");
		jsonObject.put("PUSH_REGISTRATION_ID", pushRegistrationID);
		return jsonObject.toString();
	}
}
