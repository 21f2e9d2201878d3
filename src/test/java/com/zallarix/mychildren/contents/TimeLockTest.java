/*
 * Exercises TimeLock's database through DBHelper: the daily reset of dayRemain, summing use per
 * app, and deleting old history. Each test first rebuilds the database from its asset with
 * createFromAsset. History rows are keyed by a yyyyMMdd date followed by a two-digit hour.
 */
package com.zallarix.mychildren.contents;

import android.app.Application;

import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeLockTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aNewDayGivesTheDayTimeBackOnceADay() {
		TimeLock.DBHelper.createFromAsset(app, false);
		TimeLock.DBHelper.initDefaultSetting(app);
		TimeLock.Setting setting = TimeLock.DBHelper.getSetting(app);
		setting.dayRemain = 0;
		// A stamp from a past day makes the next initDayRemainPerDay treat today as a new day.
		setting.initDayRemain = "20000101";
		TimeLock.DBHelper.setSetting(app, setting);

		TimeLock.Setting.initDayRemainPerDay(app);
		setting = TimeLock.DBHelper.getSetting(app);
		// The reset sets dayRemain to 600000 and stamps today's date, so a second call on the same
		// day must leave the value alone.
		assertEquals(600000, setting.dayRemain);
		assertEquals(DateFormatUtil.format("yyyyMMdd", new Date()), setting.initDayRemain);

		setting.dayRemain = 1000;
		TimeLock.DBHelper.setSetting(app, setting);
		// Today's stamp is already stored, so this call keeps the 1000 that is left.
		TimeLock.Setting.initDayRemainPerDay(app);
		assertEquals(1000, TimeLock.DBHelper.getSetting(app).dayRemain);
	}

	@Test
	public void theUseIsSummedPerApp() {
		TimeLock.DBHelper.createFromAsset(app, false);
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// Each row gives the app, the hour and the milliseconds used; the two game rows for hour
		// 08 share a key.
		String[][] uses = { { "game", "08", "1000" }, { "game", "08", "2000" }, { "game", "09", "4000" }, { "chat", "09", "500" } };
		for (String[] use : uses) {
			TimeLock.History history = new TimeLock.History(use[0], today + use[1]);
			history.useMillisSeconds = Integer.parseInt(use[2]);
			TimeLock.DBHelper.addHistory(app, history);
		}

		List<TimeLock.History> historyList = TimeLock.DBHelper.getHistory(app, today);
		// Four adds give three rows, because the two game uses at hour 08 end up in one row.
		assertEquals(3, historyList.size());
		List<TimeLock.History.Stats.Application> stats = TimeLock.History.Stats.Application.getStats(historyList);
		assertEquals(2, stats.size());
		// game sums 1000 + 2000 + 4000 = 7000 over both hours; chat has only its 500.
		assertEquals(7000, stats.get(stats.indexOf(TimeLock.History.Stats.Application.valueOf("game"))).useMillisSeconds);
		assertEquals(500, stats.get(stats.indexOf(TimeLock.History.Stats.Application.valueOf("chat"))).useMillisSeconds);
	}

	@Test
	public void theCleanupKeepsTheUseOfThreeDaysEitherSideOfToday() {
		TimeLock.DBHelper.createFromAsset(app, false);
		// Adds one row at noon for each of nine days, from four days back to four days ahead.
		for (int day = -4; day <= 4; day++) {
			TimeLock.DBHelper.addHistory(app, new TimeLock.History("game", day(day) + "12"));
		}
		TimeLock.DBHelper.delOldHistory(app);
		// Across the start of a month the days are counted by the calendar, not by the yyyyMMdd numbers.
		for (int day = -4; day <= 4; day++) {
			// The day string is the assertion message, so a failure names the date. Days -3 to 3
			// keep their row, while -4 and 4 lose it.
			assertEquals(day(day), Math.abs(day) <= 3 ? 1 : 0, TimeLock.DBHelper.getHistory(app, day(day)).size());
		}
	}

	private static String day(int fromToday) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add moves across month and year ends, so the keys are real calendar days.
		calendar.add(Calendar.DATE, fromToday);
		return DateFormatUtil.format("yyyyMMdd", calendar.getTime());
	}
}
