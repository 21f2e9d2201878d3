/*
 * Keeps the time lock running. The static methods set a shared started flag and except list, and
 * onStartCommand starts a one-second handler loop. On each tick, the time that has passed is
 * charged to the foreground app: it lowers the day's remaining time in the stored setting and adds
 * a history row. At zero the lock activity opens. Clearing the flag ends the loop at its next
 * tick, and onDestroy removes the pending tick at once.
 */
package com.zallarix.mychildren.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.zallarix.mychildren.activity.TimeLockActivity;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.ProcessUtil;

import java.util.Date;
import java.util.List;

/**
 * The child's time lock: while started, every second the app in the foreground, unless it is
 * this app or an excepted one, uses up the day's remaining time and is written to the history.
 * At zero the lock screen (TimeLockActivity TIME_LOCK_INIT_DAY_REMAIN) asks for the pattern.
 */
public class TimeLockService extends Service {
	private static final long CHECK_INTERVAL = 1000;

	public interface OnStartedTimeLockCheckListener {
		void onStartedTimeLockCheck(boolean startedTimeLock);
	}

	/**
	 * The flag is static so the static controls and the running service share it, and the loop
	 * keeps posting only while it is true.
	 */
	private static boolean startedTimeLock = false;
	/**
	 * The list is null until Start hands it over or onStartCommand loads it.
	 */
	private static List<TimeLock.AppInfo> exceptAppList;

	private Handler handler = new Handler();
	private long lastCheckTime;
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			if (startedTimeLock) {
				checkForegroundApplication();
				handler.postDelayed(this, CHECK_INTERVAL);
			}
		}
	};

	/**
	 * Hands over the except list; with startTimeLock the lock runs afterwards. restart is true
	 * where the app itself restarts the lock and false on the user's Start; both run alike.
	 */
	public static void Start(Context context, List<TimeLock.AppInfo> exceptAppList, boolean startTimeLock, boolean restart) {
		// The list is set even when startTimeLock is false, so it applies to the next start.
		TimeLockService.exceptAppList = exceptAppList;
		if (startTimeLock) {
			startedTimeLock = true;
			context.startService(new Intent(context, TimeLockService.class));
		}
	}

	/** restart is true where a Start follows at once; the lock stops alike. */
	public static void StopTimeLock(Context context, boolean restart) {
		startedTimeLock = false;
		context.stopService(new Intent(context, TimeLockService.class));
	}

	/** Answers at once, on the caller's thread. */
	public static void startedTimeLockCheck(Context context, OnStartedTimeLockCheckListener onStartedTimeLockCheckListener) {
		onStartedTimeLockCheckListener.onStartedTimeLockCheck(startedTimeLock);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Also reached by TimeLockActivity's start when autoStart is set, with no list handed over.
		startedTimeLock = true;
		if (exceptAppList == null)
			exceptAppList = TimeLock.Setting.getAppInfoList(this);
		TimeLock.DBHelper.delOldHistory(this);

		// Removing the pending tick first keeps repeated start commands from running two loops.
		handler.removeCallbacks(checkRunnable);
		// The baseline is reset, so the first tick charges about one second and not the time since
		// an earlier run.
		lastCheckTime = SystemClock.elapsedRealtime();
		handler.postDelayed(checkRunnable, CHECK_INTERVAL);
		// START_STICKY asks the system to recreate the service after it is killed. In a new
		// process the static list is null, so it is loaded from the settings again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkRunnable);
		super.onDestroy();
	}

	private void checkForegroundApplication() {
		long now = SystemClock.elapsedRealtime();
		// Differences of elapsed realtime are used, so changes to the wall clock neither add nor
		// remove time. A check 1020 ms after the last one charges 1020 ms.
		long useMillisSeconds = now - lastCheckTime;
		lastCheckTime = now;

		// This runs on every tick before the setting is read, so whatever it writes is in the
		// setting read next.
		TimeLock.Setting.initDayRemainPerDay(this);
		TimeLock.Setting setting = TimeLock.DBHelper.getSetting(this);
		List<String> runningTasks = ProcessUtil.getRunningTasks(this, 1);
		if (setting == null || runningTasks.size() == 0)
			return;

		// This app is left out: the lock screen itself must not use up time.
		String packageName = runningTasks.get(0);
		if (getPackageName().equals(packageName) || exceptAppList.contains(TimeLock.AppInfo.valueOf(packageName)))
			return;

		// The result is clamped at zero, so with 500 ms left and 1020 ms used, dayRemain becomes 0
		// and not -520.
		setting.dayRemain = Math.max(0, setting.dayRemain - useMillisSeconds);
		TimeLock.DBHelper.setSetting(this, setting);

		TimeLock.History history = new TimeLock.History(packageName, DateFormatUtil.format("yyyyMMddHH", new Date()));
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			history.label = applicationInfo.loadLabel(packageManager).toString();
			history.flags = applicationInfo.flags;
		} catch (Exception e) {
		}
		history.useMillisSeconds = (int) useMillisSeconds;
		TimeLock.DBHelper.addHistory(this, history);

		// While the remaining time stays at zero, every charged tick opens the lock activity
		// again.
		if (setting.dayRemain == 0) {
			Intent intent = new Intent(this, TimeLockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("COMMAND", "TIME_LOCK_INIT_DAY_REMAIN");
			startActivity(intent);
		}
	}
}
