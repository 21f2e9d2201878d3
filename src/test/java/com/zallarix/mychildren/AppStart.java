/*
 * Launches IntroActivity under Robolectric on a fixed-size xxhdpi screen and then follows the
 * chain of activities each screen starts, up to ten steps, saving a PNG of every screen. Each step
 * settles the main looper and draws the window's root view into a bitmap, which it writes to a
 * file. It then lets a second of looper time pass and builds whatever activity the current one
 * asked to start, from the recorded intent.
 */
package com.zallarix.mychildren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zallarix.mychildren.activity.IntroActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (mvn -q test -Dtest=AppStart): IntroActivity, then each screen
 * it opens, with a screenshot of each in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		File folder = new File("target/screens");
		folder.mkdirs();

		Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		for (int step = 0; activity != null && step < 10; step++) {
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView().getRootView();
			// Math.max(1, ...) keeps the bitmap at least 1×1, because createBitmap rejects a zero
			// width or height from a view that has not been laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// File names start with the step number so they sort in visit order, for example
			// "0-IntroActivity.png" for the first screen.
			File file = new File(folder, step + "-" + activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen " + file.getAbsolutePath());

			// Moves the looper clock on by one second so that delayed posts run before the next
			// started activity is read.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A null intent ends the loop when the screen started nothing; otherwise the intent is
			// passed to buildActivity so the next activity sees its extras.
			activity = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
