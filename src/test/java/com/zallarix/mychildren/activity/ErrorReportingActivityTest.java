/*
 * Follows a crash from the uncaught-exception handler to the report that is sent by mail. The
 * first test opens the main screen so its handler is installed, then calls that handler. It checks
 * that the handler schedules an alarm for ErrorReportingActivity carrying the stack trace, and
 * that the activity's dialog shows the trace and mails it through a chooser. The second test shows
 * that the report screen still finishes when the phone has the chooser but no app that can send
 * mail.
 */
package com.zallarix.mychildren.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportingActivityTest {
	@Test
	public void anUncaughtExceptionSchedulesTheReportThatIsMailed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MyChildrenActivity.class).setup();
		// This is the default handler the main screen installed during setup.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

		// The handler ends the process after scheduling the report; here the exit is refused.
		System.setSecurityManager(new SecurityManager() {
			// Every permission is allowed so the test JVM keeps working; only the exit check is
			// refused.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here turns the handler's exit call into an exception the test can
				// inspect; status 2 is checked below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken", new RuntimeException("cause")));
		} catch (SecurityException e) {
			assertEquals("exit 2", e.getMessage());
		} finally {
			// Both are reset in finally, so a refused exit or a failed assertion does not leave
			// this security manager or handler in place for later tests.
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(null);
		}

		// The alarm's PendingIntent keeps the intent it was made from, and the shadow reads that
		// intent back.
		Intent report = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ErrorReportingActivity.class.getName(), report.getComponent().getClassName());
		String stackTrace = report.getStringExtra("STACK_TRACE");
		// The trace starts with the thrown exception and also contains its cause.
		assertTrue(stackTrace.startsWith("java.lang.IllegalStateException: broken"));
		assertTrue(stackTrace.contains("java.lang.RuntimeException: cause"));

		ErrorReportingActivity activity = Robolectric.buildActivity(ErrorReportingActivity.class, report).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stackTrace, shadowOf(dialog).getMessage().toString());
		// The positive button starts a chooser that wraps an ACTION_SEND; the chooser's
		// EXTRA_INTENT holds the mail.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("developer@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(stackTrace, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The report screen finishes once it has handed off the mail.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAMailAppTheReportScreenStillCloses() {
		Application app = RuntimeEnvironment.getApplication();
		// The phone has Android's chooser and no app that sends mail.
		ResolveInfo chooser = new ResolveInfo();
		// Only the system chooser is registered, so the chooser resolves but nothing can handle
		// ACTION_SEND.
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
		// checkActivities(true) makes startActivity throw for intents that no activity resolves,
		// as on a real phone; the test shows the screen still closes.
		shadowOf(app).checkActivities(true);
		ErrorReportingActivity activity = Robolectric.buildActivity(ErrorReportingActivity.class,
				new Intent(app, ErrorReportingActivity.class).putExtra("STACK_TRACE", "java.lang.IllegalStateException: broken")).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
