/*
 * Tests the mock-location feature end to end under Robolectric. The user enters points in
 * WidgetActivity's dialogs, a neutral click starts SendMockLocationService, and a listener on a
 * LocationClient collects the locations the feed gives. Each test maps the
 * ISendMockLocationService action to the binder of the service built by its ServiceController, so
 * a bind for that action reaches that object. Location deliveries are posted to the main looper,
 * so each wait loop sleeps and then idles that looper until the expected fixes arrive or the
 * rounds run out. Both tests end by destroying the service and waiting for getLastLocation to
 * return null.
 */
package com.zallarix.mychildren.service;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;

import com.altato.mychildren.R;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.contents.WidgetProviderMockLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendMockLocationServiceTest {
	@Test
	public void theListIsFedOneAfterAnotherWhileStartedAndStopEndsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.install();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		// Opening the mock-location menu item only records a started WidgetActivity intent in
		// Robolectric, so the test captures that intent and builds the activity from it by hand.
		shadowOf(main).clickMenuItem(Constants.MENU_MOCK_LOCATION);
		Intent mockLocation = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(WidgetActivity.class, mockLocation).setup();

		add("37.5, 127.0");
		// Text that is not a comma-separated pair is rejected with a toast and is not added, so
		// the list still holds only the three points.
		add("north");
		assertEquals("Input a latitude and a longitude, like 37.5665, 126.9780.", ShadowToast.getTextOfLatestToast());
		add("37.6, 127.1");
		add("37.7, 127.2");
		// Item 2 is the third point, 37.7. After the click the newest dialog must list two items,
		// so the fixes below expect only 37.5 and 37.6.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// The app reads its place through the fused client.
		final List<Location> fixes = new ArrayList<Location>();
		// The client gets no callbacks and connect() is never called. The listener is registered
		// on the test thread's looper, which is the main looper here, so deliveries run only when
		// that looper is idled.
		LocationClient locationClient = new LocationClient(app, null, null);
		locationClient.requestLocationUpdates(LocationRequest.create(), new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}
		});

		// Android binds the service's own binder for the action the feed is started with.
		ServiceController<SendMockLocationService> service = Robolectric.buildService(SendMockLocationService.class).create();
		// Without this mapping Robolectric would not hand the service's own binder to a
		// bindService call made for this action.
		Intent bind = new Intent(ISendMockLocationService.class.getName()).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SendMockLocationService.class), service.get().onBind(bind));
		click(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button starts the service by an action equal to its class name. Robolectric
		// only records that start, so the test must deliver it itself with startCommand.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SendMockLocationService.class.getName(), start.getAction());
		service.withIntent(start).startCommand(0, 1);
		assertEquals("Feeding mock locations", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());

		for (int i = 0; i < 50 && fixes.size() < 3; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(37.5, fixes.get(0).getLatitude(), 0.0001);
		assertEquals(37.6, fixes.get(1).getLatitude(), 0.0001);
		// The third fix repeats 37.6: after the two-point list ends, the feed keeps giving its
		// last point rather than starting over at 37.5.
		assertEquals(37.6, fixes.get(2).getLatitude(), 0.0001);

		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An unrelated notification with id 1 is posted so that the last assertion can show the
		// stop removes only the feed's own notice.
		notificationManager.notify(1, new Notification());
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The stop comes through the home-screen widget: its image opens WidgetActivity, and that
		// dialog's negative button stops the service.
		int widgetID = widgets.createWidget(WidgetProviderMockLocation.class, R.layout.widget_mock_location_layout);
		widgets.getViewFor(widgetID).findViewById(R.id.imgMockLocation).performClick();
		Robolectric.buildActivity(WidgetActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(SendMockLocationService.class.getName(), shadowOf(app).getNextStoppedService().getAction());
		service.destroy();
		// A null answer needs the mock location forgotten and no provider holding a last known
		// location. The check is polled for up to 30 rounds of 100 ms without idling the looper.
		for (int i = 0; i < 30 && locationClient.getLastLocation() != null; i++) {
			Thread.sleep(100);
		}
		assertNull(locationClient.getLastLocation());
		// Only the feed's own notice goes; another job's stays.
		assertEquals(1, shadowOf(notificationManager).size());
	}

	@Test
	public void startingAgainWhileFeedingFeedsTheNewList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.install();
		// Starting WidgetActivity with COMMAND set to MOCK_LOCATION opens the point dialog
		// directly, without going through the main activity.
		Intent mockLocation = new Intent(app, WidgetActivity.class).putExtra("COMMAND", "MOCK_LOCATION");
		Robolectric.buildActivity(WidgetActivity.class, mockLocation).setup();
		add("37.5, 127.0");

		final List<Location> fixes = new ArrayList<Location>();
		LocationClient locationClient = new LocationClient(app, null, null);
		locationClient.requestLocationUpdates(LocationRequest.create(), new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}
		});
		ServiceController<SendMockLocationService> service = Robolectric.buildService(SendMockLocationService.class).create();
		Intent bind = new Intent(ISendMockLocationService.class.getName()).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SendMockLocationService.class), service.get().onBind(bind));
		// With this on, onServiceConnected runs inside bindService instead of being posted, so the
		// binding is ready before the step-by-step looper run below.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		click(DialogInterface.BUTTON_NEUTRAL);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		for (int i = 0; i < 50 && fixes.isEmpty(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(37.5, fixes.get(fixes.size() - 1).getLatitude(), 0.0001);

		// The point is replaced and the feed started again while it runs; the old feed ends before
		// the new client has connected.
		Robolectric.buildActivity(WidgetActivity.class, mockLocation).setup();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		add("37.6, 127.1");
		// The neutral click is made without idling, so the work it queues can be stepped through
		// one task at a time below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Tasks run one at a time only until the new start is recorded; anything posted after that
		// stays queued. The start is only peeked and never delivered with startCommand.
		while (shadowOf(app).peekNextStartedService() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The pause followed by the clear drops fixes from before the restart, so the count below
		// holds only the later ones.
		Thread.sleep(500);
		fixes.clear();
		for (int i = 0; i < 50 && fixes.size() < 2; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// Exactly two fixes must arrive, and the second must be 37.6, which shows the restarted
		// feed carries the new point.
		assertEquals(2, fixes.size());
		assertEquals(37.6, fixes.get(1).getLatitude(), 0.0001);

		service.destroy();
		for (int i = 0; i < 30 && locationClient.getLastLocation() != null; i++) {
			Thread.sleep(100);
		}
		assertNull(locationClient.getLastLocation());
	}

	/**
	 * Assumes the newest dialog's custom view is an EditText. Its positive button adds the typed
	 * point, and click() idles the looper so any toast or dialog rebuild happens before the
	 * caller's assertions.
	 */
	private static void add(String latLng) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(latLng);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Idling after the click runs the handlers it posted, such as starting a service or reopening
	 * a dialog, before the test reads their results.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
