/*
 * Runs on a repeating alarm. For each child it stamps every reservation that is active now with
 * the current time. It saves the list back only when at least one was active, and then requests
 * that child's current location once.
 */
package com.zallarix.mychildren.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.processor.CurrentLocationImpl;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every RESERVATION_CHECK_INTERVAL: a child with a reservation that falls due now is asked for its
 * current location, and the reservation keeps the time it was handled.
 */
public class ReservationCheckReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		Date now = new Date();
		// Message IDs start at the current millis and grow by one for each child that is
		// requested, so two children due at time T get T and T+1.
		long messageID = now.getTime();

		for (MyChildren myChildren : Helper.getChildrenList(context)) {
			ArrayList<MyChildren.Reservation> reservationList = MyChildren.Reservation.getReservation(context, myChildren.childrenID);
			boolean active = false;
			for (MyChildren.Reservation reservation : reservationList) {
				if (reservation.isActive(now)) {
					reservation.lastCheckedTime = now.getTime();
					active = true;
				}
			}

			// Several active reservations of one child still lead to only one save and one
			// location request.
			if (active) {
				MyChildren.Reservation.setReservation(context, myChildren.childrenID, reservationList);
				// The answer comes after this receiver returned, so it is waited for on the application.
				CurrentLocationImpl.request(context.getApplicationContext(), myChildren, messageID++);
			}
		}
	}

	/**
	 * Fires first after delayMillis, then every RESERVATION_CHECK_INTERVAL.
	 */
	public static void setAlarm(Context context, long delayMillis) {
		// FLAG_UPDATE_CURRENT with a fixed request code and action reuses one PendingIntent, so
		// calling setAlarm again replaces the schedule instead of adding another one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_IS_REQUIRE_RESERVATION_CHECK, new Intent(ACTION_REQUIRE_RESERVATION_CHECK), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, RESERVATION_CHECK_INTERVAL, pendingIntent);
	}
}
