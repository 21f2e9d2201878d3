/*
 * Checks that the app keeps exactly one location service alive. Opening the main screen starts
 * GeofenceLocationService, and a boot broadcast starts one service and records the boot flag in
 * the "pref" preferences. A service that is already running blocks a new start, and destroying it
 * leaves a restart alarm that brings the geofence service back. startedServices drains
 * Robolectric's record of started services, so each assertion counts only the starts since the
 * previous drain.
 */
package com.zallarix.mychildren;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.service.BasicLocationService;
import com.zallarix.mychildren.service.FusedLocationService;
import com.zallarix.mychildren.service.GeofenceLocationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceManagerTest {
	private Application app;

	@Before
	public void noLocationServiceRuns() {
		app = RuntimeEnvironment.getApplication();
		// These static singletons outlive a test, so they are cleared before each test; no service
		// then counts as running from an earlier one.
		BasicLocationService.singletonInstance = null;
		FusedLocationService.singletonInstance = null;
		GeofenceLocationService.singletonInstance = null;
	}

	@Test
	public void theLocationServiceStartsWithTheAppAndAfterBootOrRestart() {
		Robolectric.buildActivity(MyChildrenActivity.class).setup();
		assertTrue(startedServices().contains(GeofenceLocationService.class.getName()));

		// The flag is written false first, so the assertion below shows that the boot handling
		// itself wrote true.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("ACTION_BOOT_COMPLETED", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Exactly one start: the broadcast started one service, and the start from the activity
		// was already drained by the first startedServices call.
		assertEquals(1, startedServices().size());
		assertTrue(app.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("ACTION_BOOT_COMPLETED", false));

		// While a location service runs none is started; when it is destroyed it is started again.
		ServiceController<BasicLocationService> basic = Robolectric.buildService(BasicLocationService.class).create().startCommand(0, 1);
		// The basic service has been created and started, so the manager must start nothing here.
		LocationServiceManager.startLocationServiceIfNotRunning(app);
		assertEquals(0, startedServices().size());

		basic.destroy();
		// Destroying the service scheduled an ACTION_SERVICE_RESTART alarm; only that alarm is
		// fired, which delivers its intent as the system would.
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			if (Constants.ACTION_SERVICE_RESTART.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarmManager.fireAlarm(alarm);
			}
		}
		ShadowLooper.idleMainLooper();
		// The restart path starts the geofence service, not the basic service that was destroyed.
		assertEquals(GeofenceLocationService.class.getName(), startedServices().get(0));
	}

	/** The class names of the services started since the last call. */
	private List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Pops started intents until none are left, so a second call returns an empty list unless
		// new services were started in between.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}
}
