/*
 * Runs the repeating check of the geofencing mode. Each wake-up passes the last check time from
 * preferences to BaseLocationService.alarmCheck and stores the time it returns. It then asks for
 * the best known location and tests the zones against it. setAlarm and unSetAlarm build the same
 * PendingIntent, so cancel matches the alarm that was scheduled.
 */
package com.zallarix.mychildren.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.service.BaseLocationService;
import com.zallarix.mychildren.util.LocationUtil;

/**
 * The periodic check of the geofencing mode, where no location service stays running: resends the
 * stored alarms (at most every 10 minutes) and checks the zones with the best location.
 */
public class AlarmCheckReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The time of the last check is kept in the preferences, so a new process keeps the interval.
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// alarmCheck receives the stored time, which is 0 on the first run, and the value it
		// returns is stored for the next call.
		long latestAlarmCheckTime = BaseLocationService.alarmCheck(context, pref.getLong("LATEST_ALARM_CHECK_TIME", 0L));
		pref.edit().putLong("LATEST_ALARM_CHECK_TIME", latestAlarmCheckTime).commit();

		// The location arrives through a callback, possibly after onReceive has returned, so the
		// application context is used instead of the receiver's own context.
		LocationUtil.LastLocation.getBestLocation(context.getApplicationContext(), new LocationUtil.LastLocation.OnLastLocationListener() {
			@Override
			public void onLastLocation(Location location) {
				// With no location, or when the lookup fails, the zones are not checked in this
				// round.
				if (location != null) {
					BaseLocationService.checkGpsZoneGeofencingMode(context.getApplicationContext(), location);
				}
			}

			@Override
			public void onFailLastLocation() {
			}
		});
	}

	/**
	 * Fires first after delayMillis, then every GEOFENCE_LOCATION_ALARM_INTERVAL.
	 */
	public static void setAlarm(Context context, long delayMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, GEOFENCE_LOCATION_ALARM_INTERVAL, getPendingIntent(context));
	}

	public static void unSetAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		// The fixed request code and action give the same PendingIntent on every call, so
		// scheduling again replaces the existing alarm instead of adding a second one.
		return PendingIntent.getBroadcast(context, REQUEST_CODE_IS_REQUIRE_ALARM_CHECK, new Intent(ACTION_REQUIRE_ALARM_CHECK), PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
