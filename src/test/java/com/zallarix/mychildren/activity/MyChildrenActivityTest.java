/*
 * Checks that main-menu settings on MyChildrenActivity land in the "pref" preferences and change
 * behaviour elsewhere. The notification switches silence NotificationCenter and battery alerts,
 * the language choice is stored and applied by restarting the screen, and the detector and zone
 * check menus flip their flags. Each test clicks menu items through the activity's shadow, then
 * reads the dialogs, preferences, notifications and started or stopped services that follow.
 */
package com.zallarix.mychildren.activity;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.service.GeofenceLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyChildrenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the activity writes; reads use defaults opposite to the expected value,
	 * so a missing key fails the check.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

	@Test
	public void notificationSettingsAreStoredAndReadByTheirUsers() throws Exception {
		// The returned push id addresses the incoming battery message below.
		String pushID = Phone.installAsOwnChild();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(main).clickMenuItem(Constants.MENU_NOTIFICATION_SETTING);
		ListView settings = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Items 0 and 1 turn notify and battery status off, item 2 opens the mode choice, and its
		// item 2 is Silent.
		shadowOf(settings).performItemClick(0);
		shadowOf(settings).performItemClick(1);
		shadowOf(settings).performItemClick(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("[Silent]", ((TextView) settings.getAdapter().getView(2, null, settings).findViewById(com.altato.mychildren.R.id.txtSetting)).getText().toString());

		assertFalse(pref.getBoolean("NOTIFICATION_CENTER_NOTIFY", true));
		assertFalse(pref.getBoolean("NOTIFICATION_CENTER_NOTIFY_BATTERY_STATUS", true));
		assertEquals("SILENT", pref.getString("NOTIFICATION_CENTER_NOTIFY_MODE", null));
		// Notify off: a notice stays out of the status bar. Battery status off: no battery alert.
		NotificationCenter.notify(app, NotificationCenter.TYPE.ZONE_ENTER, "Tom entered School", "Tom entered School", false);
		// A BatteryLowImpl message at level 15 and not charging; with battery status off, running
		// the services must start no alert screen.
		GCMIntentService.deliveryMessage(app, "1", "REQUEST_MESSAGE", new JSONObject().put("PROCESSOR", "BatteryLowImpl")
				.put("CHILDREN_ID", Phone.DEVICE_ID).put("BATTERY_LEVEL", 15).put("BATTERY_CHARGING", false).toString(), pushID);
		Phone.runStartedServices();
		// Neither the zone notice nor the battery message may post a notification.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ko")
	public void theChosenLanguageIsStoredAndApplied() {
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(main).clickMenuItem(Constants.MENU_USER_LANGUAGE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("en", pref.getString("USER_LANGUAGE", null));
		assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
		// Applying a language finishes the main screen and starts it again.
		assertTrue(main.isFinishing());
		assertEquals(MyChildrenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(Constants.MENU_USER_LANGUAGE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 stores an empty string, which falls back to the device language, ko here.
		assertEquals("", pref.getString("USER_LANGUAGE", null));
		assertEquals("ko", main.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void detectorAndZoneCheckMenusTurnTheirSettingOver() {
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		while (shadowOf(app).getNextStartedService() != null);
		// Both flags default to on and each click turns its flag off.
		shadowOf(main).clickMenuItem(Constants.MENU_WIFI_INTERNET_CHECK);
		shadowOf(main).clickMenuItem(Constants.MENU_SMISHING_DETECT);
		assertFalse(pref.getBoolean("WIFI_INTERNET_CHECK", true));
		assertFalse(pref.getBoolean("SMISHING_DETECT", true));

		// The location service starts again to read the zone check.
		shadowOf(main).clickMenuItem(Constants.MENU_ZONE_CHECK);
		// The zone check flag turns true with a toast saying checking is off; the location service
		// is then stopped and started, in that order.
		ShadowLooper.idleMainLooper();
		assertTrue(pref.getBoolean("INACTIVE_ZONE_CHECK", false));
		assertEquals("Zone check: off", ShadowToast.getTextOfLatestToast());
		assertEquals(GeofenceLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceLocationService.class.getName(), started.getComponent().getClassName());
	}
}
