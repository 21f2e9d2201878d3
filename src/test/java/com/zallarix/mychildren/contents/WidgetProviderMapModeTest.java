/*
 * Renders the map-mode widget end to end, with two children and this phone's fix, and checks its
 * snapshot by pixel colour. Creating the widget and running started services first asks
 * WidgetActivity for a full-screen ad. Storing both children's locations then schedules one widget
 * update, which is fired and run. The resulting ImageView bitmap must hold each child's solid
 * photo colour and the colour expected for this phone's place, and the refresh button must start a
 * refresh request.
 */
package com.zallarix.mychildren.contents;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderMapModeTest {
	@Test
	public void aStoredLocationRedrawsTheSnapshotWithEveryPlace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.install();
		// Each child gets a solid one-colour photo, so its marker can be found by exact pixel
		// value.
		Helper.addChildren(app, "child-1", photo(Color.RED), "Tom", "", "push-1");
		Helper.addChildren(app, "child-2", photo(Color.BLUE), "Ann", "", "push-2");
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(37.55);
		me.setLongitude(127.20);
		me.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetID = widgets.createWidget(WidgetProviderMapMode.class, R.layout.widget_mapmode_layout);
		// Creating the widget starts services, and running them performs the first update.
		Phone.runStartedServices();

		// Each update first asks for the full-screen ad, which WidgetActivity requests and closes.
		Intent fullscreenAD = shadowOf(app).getNextStartedActivity();
		assertEquals("SHOW_FULLSCREEN_AD", fullscreenAD.getStringExtra("COMMAND"));
		// The ad command's activity finishes at once and records the exposure time in the pref
		// preferences.
		assertTrue(Robolectric.buildActivity(WidgetActivity.class, fullscreenAD).setup().get().isFinishing());
		assertTrue(app.getSharedPreferences("pref", Context.MODE_PRIVATE).getLong("FULLSCREEN_AD_EXPOSED_TIME", 0) > 0);

		// Storing the children's places schedules one widget update (WidgetActivity.updateWidget).
		Helper.addLocationHistory(app, "NONE", "child-1", "", System.currentTimeMillis(), 37.50f, 127.00f, 0f, 10f, "", "", true);
		Helper.addLocationHistory(app, "NONE", "child-2", "", System.currentTimeMillis(), 37.60f, 127.10f, 0f, 10f, "", "", true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Two stored locations leave exactly one alarm scheduled, not one per location.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Phone.runStartedServices();
		// Drains the ad request that this update starts again, so the last check reads the refresh
		// request.
		shadowOf(app).getNextStartedActivity();

		// The camera spans every marker: both children's photos and this phone's place are drawn.
		View view = widgets.getViewFor(widgetID);
		Bitmap map = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imgMap)).getDrawable()).getBitmap();
		assertTrue(count(map, Color.RED) > 0);
		assertTrue(count(map, Color.BLUE) > 0);
		// The third colour is the one the test expects for this phone's own place.
		assertTrue(count(map, 0xFF1565C0) > 0);
		assertTrue(((TextView) view.findViewById(R.id.txtLastUpdate)).getText().toString().startsWith("Last update: "));

		view.findViewById(R.id.imgRefresh).performClick();
		assertEquals("REFRESH_MYCHILDREN_LOCATION", shadowOf(app).getNextStartedActivity().getStringExtra("COMMAND"));
	}

	private static int count(Bitmap bitmap, int color) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Reads the whole bitmap row by row, using its width as the stride.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int count = 0;
		for (int pixel : pixels) {
			// Only exact ARGB matches count, so blended edge pixels are skipped and a marker is
			// found through its solid interior.
			if (pixel == color) {
				count++;
			}
		}
		return count;
	}

	private static String photo(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The photo is passed to addChildren as the Base64 text of a 40 by 30 PNG.
		return Base64.encodeBytes(out.toByteArray());
	}
}
