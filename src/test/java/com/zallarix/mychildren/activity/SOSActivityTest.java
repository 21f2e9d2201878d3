/*
 * Exercises SOSActivity end to end under Robolectric on one simulated phone that is both parent
 * and child, so every SOS it sends comes back to it as an alarm. The sending side is opened from
 * the widget, the main menu or a plain SEND_SOS intent, and it sends after a confirm tap or when
 * the countdown runs out. The receiving side is the same activity started with RECEIVE_SOS. The
 * helpers prepare the family and a GPS fix, then advance the main looper and started services
 * until the alarm's start appears. A location must be simulated before sending for coordinates to
 * be texted.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.WidgetProviderSOS;
import com.zallarix.mychildren.database.Helper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SOSActivityTest {
	/**
	 * Every system service shadowed below comes from this one application, so the test and the
	 * activity share the same fakes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Feeds one GPS fix, stamped with the current time and 20 m accuracy, to the shadow
	 * LocationManager, which hands it to the listeners registered with it.
	 */
	private void locatedAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** This phone as its own child and parent, the parent's number known, the nick name "Grandma". */
	private String family() {
		// Keeps the returned push ID: the alarm intent is expected to carry it as
		// PERSON_PUSH_REGISTRATION_ID.
		String pushID = Phone.installAsOwnChild();
		Helper.setParentPhoneNumber(app, Phone.DEVICE_ID, "010-1111-2222");
		// commit() writes synchronously, so the nick name is stored before any activity is built.
		// The SMS expected below shows it cut to "Grand~".
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("CHAT_NICK_NAME", "Grandma").commit();
		return pushID;
	}

	/** Runs the phone (clock, pushes, threads) until SOSActivity is started with RECEIVE_SOS; those starts. */
	private ArrayList<Intent> receivedSOS() {
		ArrayList<Intent> received = new ArrayList<Intent>();
		// At most 60 rounds of 100 ms, which is 6 s of looper time. The loop stops after the first
		// round that sees a RECEIVE_SOS start.
		for (int i = 0; i < 60 && received.isEmpty(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Phone.runStartedServices();
			// Drains every started activity. Starts without RECEIVE_SOS are consumed and dropped,
			// so a later getNextStartedActivity no longer sees them.
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
				if ("RECEIVE_SOS".equals(started.getStringExtra("COMMAND"))) received.add(started);
			}
		}
		return received;
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		// Only the most recently sent text is available, so each assertion sees the last SMS of
		// the test so far.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void sendNowTextsTheMapLinkAndPushesTheAlarmOncePerFamilyMember() throws Exception {
		String pushID = family();
		locatedAt(37.5, 127.0);

		// From the widget.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		// Clicking imgSOS on the widget's inflated view fires its click intent, which starts the
		// activity read on the next lines.
		int widgetID = shadowOf(appWidgetManager).createWidget(WidgetProviderSOS.class, R.layout.widget_sos_layout);
		shadowOf(appWidgetManager).getViewFor(widgetID).findViewById(R.id.imgSOS).performClick();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals("SEND_SOS", send.getStringExtra("COMMAND"));
		// Frames follow the clock, so the tap is handled while the countdown runs (not after it).
		ShadowChoreographer.setPaused(true);
		// setup() runs create, start and resume, so the confirm dialog is showing when the next
		// line reads it.
		SOSActivity sos = Robolectric.buildActivity(SOSActivity.class, send).setup().get();

		// The positive button sends at once instead of waiting for the countdown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ArrayList<Intent> received = receivedSOS();
		// One more round after the alarm collects every further start, unfiltered, so the size of
		// 1 checked below rules out a second push or any other screen.
		Phone.runStartedServices();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) received.add(started);

		// This phone is parent and child at once: one SMS to the parent's number, one push.
		assertEquals("010-1111-2222", lastSms().getDestinationAddress());
		// The coordinates are printed with six decimals, so 37.5 becomes 37.500000.
		assertEquals("SOS[Grand~] http://maps.google.com/maps?q=37.500000,127.000000", lastSms().getText());
		assertEquals(1, received.size());
		Intent alarm = received.get(0);
		assertEquals(pushID, alarm.getStringExtra("PERSON_PUSH_REGISTRATION_ID"));
		assertEquals(37.5f, alarm.getFloatExtra("SOS_LOCATION_LATITUDE", -1), 0.0001f);
		assertEquals(127.0f, alarm.getFloatExtra("SOS_LOCATION_LONGITUDE", -1), 0.0001f);
		assertNotNull(alarm.getStringExtra("SOS_ADDRESS"));
		assertTrue(sos.isFinishing());
	}

	@Test
	public void theCountdownSendsWithoutALocationAndTheAlarmTracksTheSender() throws Exception {
		family();
		ActivityController<MyChildrenActivity> main = Robolectric.buildActivity(MyChildrenActivity.class).setup();
		// The SOS menu item starts SOSActivity, and that started intent is taken straight from the
		// application's queue.
		main.get().onOptionsItemSelected(new RoboMenuItem(Constants.MENU_SOS));
		Robolectric.buildActivity(SOSActivity.class, shadowOf(app).getNextStartedActivity()).setup();

		// No tap is made. Eleven seconds of looper time let the countdown expire and send on its
		// own, with no location simulated.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		ArrayList<Intent> received = receivedSOS();
		assertEquals("SOS[Grand~] (unknown location)", lastSms().getText());
		assertEquals(1, received.size());
		// A latitude of -1 is asserted against a default of 0, so the -1 must come from the
		// intent, together with an empty address.
		assertEquals(-1f, received.get(0).getFloatExtra("SOS_LOCATION_LATITUDE", 0), 0f);
		assertEquals("", received.get(0).getStringExtra("SOS_ADDRESS"));

		// The alarm screen names the sender (its name among the family).
		ActivityController<SOSActivity> alarm = Robolectric.buildActivity(SOSActivity.class, received.get(0)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SOS from Me", shadowOf(dialog).getTitle().toString());
		// No line1 number is set here, unlike the call test below, which sets one before using the
		// neutral button.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());

		// The sender's phone finds its place and sends a second SOS: a notification on top.
		locatedAt(35.1, 129.0);
		Robolectric.buildActivity(SOSActivity.class, new Intent(app, SOSActivity.class).putExtra("COMMAND", "SEND_SOS")).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// newIntent hands the second alarm to the alarm screen that is already open, and the test
		// expects a notification rather than a second dialog.
		alarm.newIntent(receivedSOS().get(0));
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by its tag, the app name, and by the id the activity posts
		// it under.
		Notification notice = shadowOf(notificationManager).getNotification(app.getString(R.string.app_name), 538116100);
		assertTrue(shadowOf(notice).getContentText().toString().startsWith("SOS from Me"));

		// Tracking the first SOS, which had no place, asks the sender (SOSLocationImpl).
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent tracking = null;
		// Services run up to 60 times until something is started, and that first start is expected
		// to be the zone screen.
		for (int i = 0; i < 60 && tracking == null; i++) {
			Phone.runStartedServices();
			tracking = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(RegistZoneActivity.class.getName(), tracking.getComponent().getClassName());
		MyChildren.Person person = tracking.getParcelableExtra("PERSON");
		assertEquals("SOSActivity.receiveSOS", person.flag);
		// The first location history entry is the 35.1 fix that the sender found after its first
		// SOS.
		assertEquals(35.1f, person.locationHistory.get(0).latitude, 0.0001f);
		assertTrue(alarm.get().isFinishing());
	}

	@Test
	public void aCallThatCannotStartStillGivesBackTheSoundAndEndsTheAlarm() throws Exception {
		family();
		// Gives the phone a line1 number for the alarm's call step to use.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01033334444");
		Robolectric.buildActivity(SOSActivity.class, new Intent(app, SOSActivity.class).putExtra("COMMAND", "SEND_SOS")).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent received = receivedSOS().get(0);

		// A silenced phone without a phone app (a tablet): the call can't start.
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Ring volume 2 and silent mode are the user's settings that the alarm overrides and must
		// restore.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		SOSActivity alarm = Robolectric.buildActivity(SOSActivity.class, received).setup().get();
		// Opening the alarm has already switched the ringer to normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
		// With checkActivities(true), starting an intent that no activity resolves throws, which
		// stands in for a device with no phone app.
		shadowOf(app).checkActivities(true);
		// The neutral button starts the call, which fails as set up above. The assertions below
		// expect the ringer, the volume and the vibration to be restored anyway and the screen to
		// finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void noFamilyGivesNoFamily() {
		// install() sets up the phone without the family, so there is no one to send to.
		Phone.install();
		SOSActivity sos = Robolectric.buildActivity(SOSActivity.class, new Intent(app, SOSActivity.class).putExtra("COMMAND", "SEND_SOS")).setup().get();
		// Runs the posted work so the toast is shown before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.sos_send_sos_no_family), ShadowToast.getTextOfLatestToast());
		assertTrue(sos.isFinishing());
		// No confirm dialog was ever created: the activity gives up before asking.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
