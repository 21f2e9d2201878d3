/*
 * Tests the parent's control of a child's time lock through TimeLockControlActivity, opened from
 * the time lock button on a child's row in the main list. Each change is sent to the child, and
 * the next dialog shows the child's answer. The phone is installed as its own child, so those
 * round trips run locally through started services, and the results are read back from the same
 * database and package manager. The dialog helpers come from TimeLockActivityTest, and answer()
 * waits for the reply.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.service.TimeLockService;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.zallarix.mychildren.activity.TimeLockActivityTest.click;
import static com.zallarix.mychildren.activity.TimeLockActivityTest.draw;
import static com.zallarix.mychildren.activity.TimeLockActivityTest.latest;
import static com.zallarix.mychildren.activity.TimeLockActivityTest.menuView;
import static com.zallarix.mychildren.activity.TimeLockActivityTest.row;
import static com.zallarix.mychildren.activity.TimeLockActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeLockControlActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The dialog shown when the child's answer has come to the one before. */
	private static AlertDialog answer(AlertDialog before) {
		// Each round advances the looper 100 ms and then runs services, for up to 50 rounds, which
		// is 5 s of looper time.
		runUntil(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the next page asked 100 ms later
			return latest() != before;
		});
		return latest();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) menuView(dialog, id)).getText().toString();
	}

	@Test
	public void theParentSetsTheChildsTimeLockFromTheMainList() {
		TimeLockService.StopTimeLock(app, false); // the lock's state is static: none left from another test
		Phone.installAsOwnChild();
		// 101 apps on the child, none installed on the parent's side; one icon the child can give.
		for (int i = 0; i < 101; i++) {
			ResolveInfo resolveInfo = new ResolveInfo();
			resolveInfo.activityInfo = new ActivityInfo();
			resolveInfo.activityInfo.packageName = String.format("com.example.app%03d", i);
			resolveInfo.activityInfo.name = "Main";
			resolveInfo.nonLocalizedLabel = String.format("App %03d", i);
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
		}
		// Only app000 gets an icon, so it is the one the child can send back.
		shadowOf(app.getPackageManager()).setApplicationIcon("com.example.app000", new ColorDrawable(0xFF43A047));

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnTimeLock).performClick();
		TimeLockControlActivity activity = Robolectric.buildActivity(TimeLockControlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// The pattern is checked against the child's (the default L), then its settings show.
		AlertDialog auth = latest();
		// The default L is drawn, and the menu appears only after the child has checked it.
		draw(auth, 0, 0, 1, 0, 2, 0, 2, 1, 2, 2);
		runUntil(() -> latest() != auth);
		AlertDialog menu = latest();
		assertEquals("00:10", text(menu, R.id.txtDayTime));

		// Day time +10 minutes, then today's remaining time, made on the child and shown back.
		menuView(menu, R.id.btnIncreaseDayTime).performClick();
		menuView(menu, R.id.btnApplyDayTime).performClick();
		menu = answer(menu);
		assertEquals(1200000, TimeLock.DBHelper.getSetting(app).dayTime);
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// The change is also logged as today's first notification, with the TIMELOCK_SET_DAY_TIME
		// type.
		assertEquals(NotificationCenter.TYPE.TIMELOCK_SET_DAY_TIME.name(), Helper.getNotificationDailyHistory(app, today).get(0).type);
		assertEquals("00:20", text(menu, R.id.txtDayTime));
		menuView(menu, R.id.btnInitDayRemain).performClick();
		menu = answer(menu);
		assertEquals("00:20", text(menu, R.id.txtDayRemain));

		// Except apps: the list comes in pages of 100; an icon missing here is fetched from the child.
		menuView(menu, R.id.btnAddExceptApp).performClick();
		AlertDialog picker = answer(menu);
		// All 101 rows are present, so both pages have arrived.
		assertEquals(101, ((ListView) menuView(picker, R.id.lstApplication)).getAdapter().getCount());
		View first = row(picker, 0);
		// The icon view's tag is the row's AppInfo. Its icon stays null until the click asks the
		// child for it.
		final TimeLock.AppInfo appInfo = (TimeLock.AppInfo) first.findViewById(R.id.imgAppIcon).getTag();
		assertNull(appInfo.icon);
		first.findViewById(R.id.imgAppIcon).performClick();
		runUntil(() -> appInfo.icon != null);
		assertNotNull(appInfo.icon);
		first.findViewById(R.id.chkChoice).performClick();
		click(picker, DialogInterface.BUTTON_POSITIVE);
		menuView(menu, R.id.btnApplyExceptApp).performClick();
		// The picker is still the latest dialog here, so the wait is for the dialog after it.
		menu = answer(picker);
		assertEquals(Arrays.asList(TimeLock.AppInfo.valueOf("com.example.app000")), TimeLock.Setting.getAppInfoList(app));

		// Start on the child.
		click(menu, DialogInterface.BUTTON_POSITIVE);
		menu = answer(menu);
		assertTrue(TimeLock.DBHelper.getSetting(app).autoStart);
		assertEquals("Stop", menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Today's use per app on the child.
		TimeLock.History history = new TimeLock.History("com.example.app001", today + "10");
		history.label = "App 001";
		history.useMillisSeconds = 61000;
		TimeLock.DBHelper.addHistory(app, history);
		click(menu, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("00:01:01", ((TextView) row(answer(menu), 0).findViewById(R.id.txtHistory)).getText().toString());
		click(latest(), DialogInterface.BUTTON_NEGATIVE);

		// A new pattern, drawn twice, becomes the child's.
		activity.onChangePasswordPattern(null);
		// Unlike the child's own screen, no current pattern is asked here. The new pattern is
		// drawn and then confirmed.
		draw(latest(), 0, 0, 0, 1, 0, 2);
		draw(latest(), 0, 0, 0, 1, 0, 2);
		final List<Cell> pattern = new ArrayList<Cell>();
		// Waits until the child has stored the new pattern, which the call reports by returning
		// false.
		runUntil(() -> !TimeLockActivity.getTimeLockPasswordPattern(app, pattern));
		assertTrue(TimeLockActivity.patternMatch(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2)), pattern));
		// The lock state is static, so it is stopped for the tests that follow.
		TimeLockService.StopTimeLock(app, false);
	}
}
