/*
 * Checks the update offer shown when MyChildrenActivity starts. A store entry with the same
 * versionCode as the app shows no dialog. A higher versionCode shows a dialog titled with its
 * versionName, and that dialog's positive button opens the store page. MarketSession sets the
 * store entry before each activity is built.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.gc.android.market.api.MarketSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckCallbackTest {
	@Test
	public void aNewerVersionInTheStoreOffersTheUpdateWhoseButtonOpensTheStorePage() {
		Application app = RuntimeEnvironment.getApplication();
		// The same version as this one (versionCode 1) offers nothing.
		MarketSession.publish(app.getPackageName(), 1, "1.0");
		try {
			Robolectric.buildActivity(MyChildrenActivity.class).setup();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			MarketSession.publish(app.getPackageName(), 2, "2.0");
			Robolectric.buildActivity(MyChildrenActivity.class).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("2.0", shadowOf(dialog).getTitle().toString());
			// The click posts to the main looper, so idling it lets the store activity start
			// before getNextStartedActivity is read.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=com.altato.mychildren", store.getDataString());
		} finally {
			// Runs even when an assertion fails, so the published entry does not carry into other
			// tests.
			MarketSession.unpublish(app.getPackageName());
		}
	}
}
