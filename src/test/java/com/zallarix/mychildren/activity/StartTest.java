/*
 * Covers start-up and leaving. The intro screen shows the version and then opens the main screen,
 * which lists children from the database. Back during the splash cancels the pending start. The
 * main screen closes only on a second back press, and it also closes when the user leaves while
 * the process is reported as cached. Each test builds activities with Robolectric and drives the
 * main looper, or real time, to let posted work run.
 */
package com.zallarix.mychildren.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.database.Helper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void introOpensTheMainScreenWithTheChildren() {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the database from the bundled asset, then adds one child whose other fields are
		// empty. The row's address then reads "no latest location".
		Helper.createFromAsset(app, false);
		Helper.addChildren(app, "child-1", "", "Tom", "", "push-1");

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) intro.findViewById(R.id.txtVersion)).getText().toString());

		// 500 ms of looper time is enough for the splash delay to fire its start of the main
		// screen.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(MyChildrenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class, next).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		assertEquals(1, lstChildren.getAdapter().getCount());
		// A null convertView makes the adapter inflate a new row, which the test reads directly
		// without laying out the list.
		View row = lstChildren.getAdapter().getView(0, null, lstChildren);
		assertEquals("Tom", ((TextView) row.findViewById(R.id.txtProfile)).getText().toString());
		assertEquals("no latest location", ((TextView) row.findViewById(R.id.txtAddress)).getText().toString());
	}

	@Test
	public void backDuringTheSplashDoesNotOpenTheMainScreen() {
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
		controller.get().onBackPressed();
		// Pause, stop and destroy follow the back press, and one second of looper time then shows
		// that no delayed start survived.
		controller.pause().stop().destroy();

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void backTwiceClosesTheScreens() {
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();

		main.onBackPressed();
		// idleMainLooper() runs pending work without moving the clock, so the second press falls
		// right after the first.
		ShadowLooper.idleMainLooper();
		assertEquals("Press back again to close MyChildren.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void goingHomeClosesTheScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The process list is faked as this package's own process at cached importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				android.os.Process.myPid(), new String[] { app.getPackageName() });
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

		ActivityController<MyChildrenActivity> controller = Robolectric.buildActivity(MyChildrenActivity.class).setup();
		// userLeaving() delivers the user-leave-hint callback that a home press gives.
		controller.userLeaving();

		// Waits in real time with Thread.sleep, up to 20 × 100 ms = 2 s, idling the looper each
		// time, because the close is not driven by looper time alone.
		for (int i = 0; i < 20 && !controller.get().isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(controller.get().isFinishing());
	}
}
