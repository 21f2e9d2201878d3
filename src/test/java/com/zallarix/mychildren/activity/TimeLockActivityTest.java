/*
 * Tests TimeLockActivity, which guards the time lock menu with a drawn pattern and then offers
 * dialogs for the daily time, except apps, start and stop, today's use and changing the pattern.
 * It also tests the lock screen that TimeLockService opens once the day's remaining time is used
 * up. The static helpers draw, runUntil, latest, menuView, click and row are shared with
 * TimeLockControlActivityTest. Legacy graphics mode lets ShadowLegacyCanvas record the circles the
 * pattern view draws.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.contents.WidgetProviderTimeLock;
import com.zallarix.mychildren.service.TimeLockService;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TimeLockActivityTest {
	/**
	 * The shared application whose package manager, usage stats and database the tests fill.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Draws one stroke through the cells (row, column pairs) on the pattern view of the dialog. */
	static void draw(AlertDialog dialog, int... cells) {
		View view = shadowOf(dialog).getView();
		float size = view.getWidth() / 3f;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (cells[i + 1] + 0.5f) * size, (cells[i] + 0.5f) * size, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// Idling lets the dialog act on the finished pattern before the caller reads the next
		// dialog.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the started services (push round trips) and other threads' work until done holds. */
	static void runUntil(BooleanSupplier done) {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Phone.runStartedServices();
		}
	}

	static AlertDialog latest() {
		// Idles first so that a dialog posted by earlier clicks is shown before the latest one is
		// read.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static View menuView(AlertDialog dialog, int id) {
		return shadowOf(dialog).getView().findViewById(id);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The row the dialog's application list shows at the position. */
	static View row(AlertDialog dialog, int position) {
		ListView list = (ListView) menuView(dialog, R.id.lstApplication);
		// A null convertView makes the adapter build a new row, so its views are read without
		// laying out the list.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Registers an installed package with a label and a MAIN/LAUNCHER resolve entry, so queries
	 * for launcher apps return it under that label.
	 */
	private static void installLauncherApp(String packageName, String label) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(packageInfo);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		resolveInfo.activityInfo.name = packageName + ".Main";
		resolveInfo.activityInfo.applicationInfo = packageInfo.applicationInfo;
		resolveInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
	}

	@Test
	public void theMenuAsksThePatternAndSetsTheTimeLock() {
		TimeLockService.StopTimeLock(app, false); // the lock's state is static: none left from another test
		installLauncherApp("com.example.game", "Game");
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widgetID = shadowOf(widgets).createWidget(WidgetProviderTimeLock.class, R.layout.widget_time_lock_layout);
		shadowOf(widgets).getViewFor(widgetID).findViewById(R.id.imgTimeLock).performClick();
		// The widget's start is only checked here. The screen itself is opened from the main menu
		// below.
		assertEquals("TIME_LOCK", shadowOf(app).getNextStartedActivity().getStringExtra("COMMAND"));
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(main).clickMenuItem(Constants.MENU_TIME_LOCK);
		TimeLockActivity activity = Robolectric.buildActivity(TimeLockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The history is keyed by the current hour. 90000 ms is 1 min 30 s and shows later as
		// "00:01:30".
		TimeLock.History history = new TimeLock.History("com.example.game", DateFormatUtil.format("yyyyMMddHH", new Date()));
		history.label = "Game";
		history.useMillisSeconds = 90000;
		TimeLock.DBHelper.addHistory(app, history);

		// The first time the default L is the pattern; a wrong one is drawn in red and asked again.
		AlertDialog auth = latest();
		assertEquals(app.getString(R.string.time_lock_pattern_init_message), shadowOf(auth).getMessage().toString());
		// A diagonal is not the default pattern. The canvas check reads the paint colour of the
		// first circle drawn, and the same dialog is expected to stay.
		draw(auth, 0, 0, 1, 1, 2, 2);
		Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
		shadowOf(auth).getView().draw(canvas);
		assertEquals(0xFFE53935, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnCircle(0).paint.getColor());
		assertEquals(auth, latest());
		// The default L runs down the left column and then along the bottom row.
		draw(auth, 0, 0, 1, 0, 2, 0, 2, 1, 2, 2);

		// Day time +10 minutes and apply (24 h at most, unsaved here); today's remaining time back to the day time.
		AlertDialog menu = latest();
		assertEquals("00:10", ((TextView) menuView(menu, R.id.txtDayTime)).getText().toString());
		menuView(menu, R.id.btnIncreaseDayTime).performClick();
		// The default 10 minutes plus one 10-minute step makes 20 min = 1200000 ms, and that value
		// is saved.
		menuView(menu, R.id.btnApplyDayTime).performClick();
		assertEquals(1200000, TimeLock.DBHelper.getSetting(app).dayTime);
		menu = latest();
		assertEquals("00:20", ((TextView) menuView(menu, R.id.txtDayTime)).getText().toString());
		assertEquals("00:10", ((TextView) menuView(menu, R.id.txtDayRemain)).getText().toString());
		// 150 more steps would reach 1520 minutes, but the shown time stops at 24:00. These steps
		// are not applied, so the reset below uses the saved 20 minutes.
		for (int i = 0; i < 150; i++) {
			menuView(menu, R.id.btnIncreaseDayTime).performClick();
		}
		assertEquals("24:00", ((TextView) menuView(menu, R.id.txtDayTime)).getText().toString());
		menuView(menu, R.id.btnInitDayRemain).performClick();
		menu = latest();
		assertEquals("00:20", ((TextView) menuView(menu, R.id.txtDayRemain)).getText().toString());

		// Except apps: pick the game, apply; remove it, apply.
		menuView(menu, R.id.btnAddExceptApp).performClick();
		// The lambda needs an effectively final copy of `menu`.
		final AlertDialog shown = menu;
		// The app picker arrives later than the menu, so services run until a new dialog replaces
		// the menu.
		runUntil(() -> latest() != shown);
		AlertDialog picker = latest();
		row(picker, 0).findViewById(R.id.chkChoice).performClick();
		click(picker, DialogInterface.BUTTON_POSITIVE);
		menuView(menu, R.id.btnApplyExceptApp).performClick();
		// The saved list holds exactly the checked package, compared as AppInfo.valueOf of its
		// name.
		assertEquals(Arrays.asList(TimeLock.AppInfo.valueOf("com.example.game")), TimeLock.Setting.getAppInfoList(app));
		menu = latest();
		assertEquals("Game", ((TextView) row(menu, 0).findViewById(R.id.txtAppLabel)).getText().toString());
		row(menu, 0).findViewById(R.id.btnRemoveExceptApp).performClick();
		menuView(menu, R.id.btnApplyExceptApp).performClick();
		assertEquals(0, TimeLock.Setting.getAppInfoList(app).size());

		// Start, then Stop.
		menu = latest();
		assertEquals("Start", menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(menu, DialogInterface.BUTTON_POSITIVE);
		// Start launches TimeLockService and saves autoStart, which Stop clears again below.
		assertEquals(TimeLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(TimeLock.DBHelper.getSetting(app).autoStart);
		menu = latest();
		assertEquals("Stop", menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(menu, DialogInterface.BUTTON_POSITIVE);
		assertFalse(TimeLock.DBHelper.getSetting(app).autoStart);
		menu = latest();
		assertEquals("Start", menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Today's use per app.
		click(menu, DialogInterface.BUTTON_NEUTRAL);
		final AlertDialog last = menu;
		runUntil(() -> latest() != last);
		View stats = row(latest(), 0);
		assertEquals("Game", ((TextView) stats.findViewById(R.id.txtAppLabel)).getText().toString());
		assertEquals("00:01:30", ((TextView) stats.findViewById(R.id.txtHistory)).getText().toString());
		click(latest(), DialogInterface.BUTTON_NEGATIVE);

		// Change the pattern: the current one, then a new one twice (a mismatch is asked again).
		activity.onChangePasswordPattern(null);
		draw(latest(), 0, 0, 1, 0, 2, 0, 2, 1, 2, 2);
		draw(latest(), 0, 0, 0, 1, 0, 2);
		AlertDialog confirm = latest();
		// A two-cell repeat does not match the new three-cell pattern, so the same confirm dialog
		// stays open.
		draw(confirm, 0, 0, 0, 1);
		assertEquals(confirm, latest());
		draw(confirm, 0, 0, 0, 1, 0, 2);
		List<Cell> pattern = new ArrayList<Cell>();
		// Once the new pattern is saved the call is expected to return false and to fill `pattern`
		// with it.
		assertFalse(TimeLockActivity.getTimeLockPasswordPattern(app, pattern));
		assertTrue(TimeLockActivity.patternMatch(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2)), pattern));
		assertEquals("Start", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void patternsMatchOnlyWithTheSameCellsInTheSameOrder() {
		List<Cell> pattern = Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0));
		assertTrue(TimeLockActivity.patternMatch(pattern, Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0))));
		assertFalse(TimeLockActivity.patternMatch(pattern, Arrays.asList(Cell.of(2, 0), Cell.of(1, 0), Cell.of(0, 0))));
		assertFalse(TimeLockActivity.patternMatch(pattern, Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 0))));
		// A pattern that is a prefix of another does not match it either: length counts, as do
		// cells and order.
		assertFalse(TimeLockActivity.patternMatch(pattern, Arrays.asList(Cell.of(0, 0), Cell.of(1, 0))));
	}

	/**
	 * Adds one daily usage entry spanning all time. The calls below pass 1 and then 2, so the
	 * game's entry is the later used one.
	 */
	private void useInForeground(String packageName, long lastTimeUsed) {
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
						.setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastTimeUsed).build());
	}

	@Test
	public void anAppOutsideTheExceptListUsesUpTheTimeUntilTheLockScreenResetsTheDay() {
		// The activity is built only so the time lock data is set up. Then 3000 ms is left for
		// today.
		Robolectric.buildActivity(TimeLockActivity.class).setup();
		TimeLock.Setting setting = TimeLock.DBHelper.getSetting(app);
		setting.dayRemain = 3000;
		TimeLock.DBHelper.setSetting(app, setting);
		// The dialer is the one excepted app, and the service is started through started services.
		TimeLockService.Start(app, Arrays.asList(TimeLock.AppInfo.valueOf("com.example.dialer")), true, false);
		Phone.runStartedServices();

		useInForeground("com.example.dialer", 1);
		// Five seconds on the excepted app use nothing and open no lock screen.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(3000, TimeLock.DBHelper.getSetting(app).dayRemain);
		assertNull(shadowOf(app).getNextStartedActivity());

		useInForeground("com.example.game", 2);
		// Three seconds on the game use the whole 3000 ms. The remaining time becomes 0, the
		// game's history for today records 3000 ms, and the lock screen is started.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, TimeLock.DBHelper.getSetting(app).dayRemain);
		assertEquals(3000, TimeLock.DBHelper.getHistory(app, DateFormatUtil.format("yyyyMMdd", new Date())).get(0).useMillisSeconds);
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals("TIME_LOCK_INIT_DAY_REMAIN", lock.getStringExtra("COMMAND"));

		// The lock screen: the pattern gives the day time back and the lock runs on.
		TimeLockActivity activity = Robolectric.buildActivity(TimeLockActivity.class, lock).setup().get();
		draw(latest(), 0, 0, 1, 0, 2, 0, 2, 1, 2, 2);
		// 600000 ms is 10 minutes, the default day time shown as 00:10, so the pattern refills the
		// remaining time.
		assertEquals(600000, TimeLock.DBHelper.getSetting(app).dayRemain);
		assertTrue(activity.isFinishing());
		final List<Boolean> started = new ArrayList<Boolean>();
		TimeLockService.startedTimeLockCheck(app, new TimeLockService.OnStartedTimeLockCheckListener() {
			@Override
			public void onStartedTimeLockCheck(boolean startedTimeLock) {
				started.add(startedTimeLock);
			}
		});
		// The listener reports true once, meaning the lock is still running after the reset.
		assertEquals(Arrays.asList(true), started);
		// The lock state is static, so it is stopped for the tests that follow.
		TimeLockService.StopTimeLock(app, false);
	}
}
