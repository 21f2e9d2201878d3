/*
 * Checks NotificationCenter's two settings kept in the "pref" preferences.
 * NOTIFICATION_CENTER_NOTIFY decides whether a notice reaches the status bar, and
 * NOTIFICATION_CENTER_NOTIFY_MODE decides how the phone alerts. Every notice is still recorded in
 * the daily history. Phone.install runs first so the app's databases exist for that history.
 */
package com.zallarix.mychildren;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void noticesGoToTheStatusBarOnlyWhenNotifyIsOnWithTheChosenMode() {
		Phone.install();
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With notify off and the mode set to VIBRATE, the first notice must post nothing, which
		// shows the notify switch wins over the mode.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("NOTIFICATION_CENTER_NOTIFY", false)
				.putString("NOTIFICATION_CENTER_NOTIFY_MODE", "VIBRATE").commit();
		NotificationCenter.notify(app, NotificationCenter.TYPE.ZONE_LEAVE, "Tom left School", "Tom left School", false);
		ShadowLooper.idleMainLooper();
		assertEquals(0, shadowOf(notificationManager).size());

		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("NOTIFICATION_CENTER_NOTIFY", true).commit();
		NotificationCenter.notify(app, NotificationCenter.TYPE.ZONE_ENTER, "Tom entered School", "Tom entered School", false);
		ShadowLooper.idleMainLooper();
		// Once notify is on, the second notice posts one notification whose ticker starts with the
		// notice text, and VIBRATE gives a 500 ms vibration.
		assertEquals(1, shadowOf(notificationManager).size());
		assertTrue(shadowOf(notificationManager).getAllNotifications().get(0).tickerText.toString().startsWith("Tom entered School"));
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The history keeps both.
		assertEquals(2, Helper.getNotificationDailyHistory(app, DateFormatUtil.format("yyyyMMdd", new Date())).size());
	}

	@Test
	public void notifyModeFollowsItsPref() {
		// The shadow vibrator reports the duration of the last vibrate call, or 0 if there was
		// none.
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// None chosen is SOUND: no vibration, nor with SILENT; VIBRATE vibrates half a second.
		NotificationCenter.NotifyMode.notify(app);
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("NOTIFICATION_CENTER_NOTIFY_MODE", "SILENT").commit();
		NotificationCenter.NotifyMode.notify(app);
		// Zero after both calls shows that neither the default mode nor SILENT vibrated.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("NOTIFICATION_CENTER_NOTIFY_MODE", "VIBRATE").commit();
		NotificationCenter.NotifyMode.notify(app);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}
}
