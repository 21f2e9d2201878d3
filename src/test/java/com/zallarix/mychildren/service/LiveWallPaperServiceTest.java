/*
 * Checks the live wallpaper engine with real pixel drawing. With one child stored near the phone's
 * fix, creating the engine and pumping services starts the full-screen ad activity. It also writes
 * a PNG map snapshot, Base64-encoded in multi-process preferences, which must be as wide as the
 * display with something drawn at its top right. A double tap at the refresh button's spot starts
 * a location refresh. Storing a second child with a red photo and a fresh location rebuilds the
 * snapshot with that red in it.
 */
package com.zallarix.mychildren.service;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallPaperServiceTest {
	@Test
	public void theEngineDrawsTheSnapshotWithTheTitleAndItsRefreshAsksTheChildren() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.install();
		Helper.addChildren(app, "child-1", "", "Tom", "", "push-1");
		Helper.addLocationHistory(app, "NONE", "child-1", "", System.currentTimeMillis(), 37.50f, 127.00f, 0f, 10f, "", "", false);

		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(37.51);
		me.setLongitude(127.01);
		me.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);

		LiveWallPaperService service = Robolectric.buildService(LiveWallPaperService.class).create().get();
		// The engine is created and started by hand, passing its own surface holder, since no
		// wallpaper host drives it in the test.
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		Phone.runStartedServices();
		// Reading the ad activity consumes it, so the next getNextStartedActivity returns the
		// refresh activity.
		assertEquals("SHOW_FULLSCREEN_AD", shadowOf(app).getNextStartedActivity().getStringExtra("COMMAND"));

		byte[] png = Base64.decode(Util.getMultiProcessSharedPreferences(app, "LIVE_WALLPAPER_SNAPSHOT_PREFS")
				.getString("LIVE_WALLPAPER_GOOGLE_MAP_SNAPSHOT", null));
		Bitmap snapshot = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The map of the display's size, with the last-update title stamped at its top right.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, snapshot.getWidth());
		// The pixel 2 px in from the bottom-right corner samples the map background. The title
		// stamped at the top right must make the pixel 2 px in from that corner differ from it.
		int background = snapshot.getPixel(snapshot.getWidth() - 2, snapshot.getHeight() - 2);
		assertNotEquals(background, snapshot.getPixel(snapshot.getWidth() - 2, 2));

		// The refresh button sits in the middle, three quarters down; a double tap on it asks again.
		int width = 320, height = 480;
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		long now = SystemClock.uptimeMillis();
		// A down, an up 50 ms later and a second down at 100 ms, all at (160, 360). The second
		// down arrives soon enough to complete the double tap.
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2, height * 3 / 4, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, width / 2, height * 3 / 4, 0));
		engine.onTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, width / 2, height * 3 / 4, 0));
		assertEquals("REFRESH_MYCHILDREN_LOCATION", shadowOf(app).getNextStartedActivity().getStringExtra("COMMAND"));

		// A child's new place, once stored, is drawn: the snapshot is rebuilt with its red photo.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		Helper.addChildren(app, "child-2", Base64.encodeBytes(out.toByteArray()), "Ann", "", "push-2");
		Helper.addLocationHistory(app, "NONE", "child-2", "", System.currentTimeMillis(), 37.52f, 127.02f, 0f, 10f, "", "", true);
		// Storing the new location sets off the rebuild through started services, and this pump
		// lets it finish before the snapshot is read again.
		Phone.runStartedServices();
		png = Base64.decode(Util.getMultiProcessSharedPreferences(app, "LIVE_WALLPAPER_SNAPSHOT_PREFS")
				.getString("LIVE_WALLPAPER_GOOGLE_MAP_SNAPSHOT", null));
		snapshot = BitmapFactory.decodeByteArray(png, 0, png.length);
		int[] pixels = new int[snapshot.getWidth() * snapshot.getHeight()];
		snapshot.getPixels(pixels, 0, snapshot.getWidth(), 0, 0, snapshot.getWidth(), snapshot.getHeight());
		assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.RED));
	}
}
