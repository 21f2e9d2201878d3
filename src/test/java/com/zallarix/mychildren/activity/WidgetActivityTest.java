/*
 * Drives WidgetActivity through its COMMAND extra, with this phone set up as its own child, so a
 * location request to the child is answered by the simulated GPS fix on the same device. at sets
 * the fix, then the activity or a broadcast starts the request, and waitForLatestLatitude runs
 * started services until the stored latitude matches. One test checks that a refresh stores the
 * fix and schedules a map widget update. The other creates a reservation through the dialogs and
 * checks that it asks for a location only once on the day it falls due.
 */
package com.zallarix.mychildren.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TimePicker;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.WidgetProviderMapMode;
import com.zallarix.mychildren.database.Helper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {
	private Application app;

	@Before
	public void ownChild() {
		app = RuntimeEnvironment.getApplication();
		// The requests in both tests name Phone.DEVICE_ID, so this phone must be registered as the
		// child before any activity is built.
		Phone.installAsOwnChild();
	}

	@Test
	public void refreshAsksEveryChildAndUpdatesTheWidgets() {
		at(37.5);
		Intent intent = new Intent(app, WidgetActivity.class).putExtra("COMMAND", "REFRESH_MYCHILDREN_LOCATION");
		// The activity only starts the request and finishes at once; the location arrives later,
		// through started services.
		assertTrue(Robolectric.buildActivity(WidgetActivity.class, intent).setup().get().isFinishing());
		assertEquals(37.5f, waitForLatestLatitude(37.5f), 0.0001f);

		boolean widgetUpdate = false;
		// Looks through every scheduled alarm for an APPWIDGET_UPDATE broadcast aimed at
		// WidgetProviderMapMode; the |= keeps the flag set once any alarm matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent update = shadowOf(alarm.operation).getSavedIntent();
			widgetUpdate |= "android.appwidget.action.APPWIDGET_UPDATE".equals(update.getAction())
					&& WidgetProviderMapMode.class.getName().equals(update.getComponent().getClassName());
		}
		assertTrue(widgetUpdate);
	}

	@Test
	public void aReservationEditedForAChildAsksItsLocationWhenItFallsDue() {
		Intent intent = new Intent(app, WidgetActivity.class).putExtra("COMMAND", "RESERVATION")
				.putExtra("WIDGET_ID", "0").putExtra("WIDGET_CHILDREN_ID", Phone.DEVICE_ID);
		Robolectric.buildActivity(WidgetActivity.class, intent).setup();
		// The first dialog's positive button opens the editor for a new reservation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// A new one: every day, once, on; named and set to 00:00, so it falls due at once.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edtReservationName)).setText("Morning");
		TimePicker tpReservationTime = (TimePicker) edit.findViewById(R.id.tpReservationTime);
		tpReservationTime.setCurrentHour(0);
		tpReservationTime.setCurrentMinute(0);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().startsWith("Morning 00:00 once (On)"));
		ArrayList<MyChildren.Reservation> reservationList = MyChildren.Reservation.getReservation(app, Phone.DEVICE_ID);
		assertEquals(1, reservationList.size());
		// 127 sets all seven low bits, which is the value stored when every day is chosen.
		assertEquals(127, reservationList.get(0).days);

		at(37.5);
		app.sendBroadcast(new Intent(Constants.ACTION_REQUIRE_RESERVATION_CHECK));
		assertEquals(37.5f, waitForLatestLatitude(37.5f), 0.0001f);

		// Handled today: the next check asks nothing.
		at(37.6);
		app.sendBroadcast(new Intent(Constants.ACTION_REQUIRE_RESERVATION_CHECK));
		// This call waits for 37.6 but still reads 37.5 after all ten passes. That shows the
		// second check stored nothing, because the reservation was already handled today.
		assertEquals(37.5f, waitForLatestLatitude(37.6f), 0.0001f);
	}

	/** This phone's fix. */
	private void at(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(127.0);
		location.setAccuracy(25);
		location.setTime(System.currentTimeMillis());
		// The simulated fix becomes the last known location and is delivered to registered
		// listeners, so the next request sees this latitude.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Runs the phone until the child's latest stored latitude is the one awaited, or for a while. */
	private float waitForLatestLatitude(float latitude) {
		MyChildren.Location latest = null;
		// Stops after ten passes, or once the stored latitude is within 0.0001 of the awaited one.
		// Each pass runs whatever services were started and then rereads the newest stored
		// location.
		for (int i = 0; i < 10 && (latest == null || Math.abs(latest.latitude - latitude) > 0.0001f); i++) {
			Phone.runStartedServices();
			latest = Helper.getLatestLocation(app, Phone.DEVICE_ID);
		}
		// Returns -1 when no location was stored at all, which fails any comparison with a real
		// latitude.
		return latest == null ? -1 : latest.latitude;
	}
}
