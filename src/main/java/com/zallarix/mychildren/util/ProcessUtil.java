package com.zallarix.mychildren.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessUtil {
	
	/**
	 * True only when the package is among the first maxTasks task names and a process with the
	 * same name reports foreground importance. Both checks ignore case.
	 */
	public static boolean isForegroundProcess(Context context, String packageName, final int maxTasks) {
		boolean isRunningForegroundProcess = false;
		final ActivityManager actvityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Phase 1, check the running tasks.
		List<String> taskList = getRunningTasks(context, maxTasks);
		boolean isRunningTask = false;
		for (String taskPackageName : taskList) {
			if (taskPackageName.equalsIgnoreCase(packageName) == true) {
				isRunningTask = true;
				break;
			}
		}
		// The process list is queried only after the task check has matched.
		if (isRunningTask == true) {
			// Phase 2
			final List<RunningAppProcessInfo> processList = actvityManager.getRunningAppProcesses();
			for (RunningAppProcessInfo processInfo : processList) {
				if ((processInfo.processName.equalsIgnoreCase(packageName) == true)
						&& (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
					isRunningForegroundProcess = true;
				}
			}
		}
		return isRunningForegroundProcess;
	}

	public interface OnKillProcessListener {
		void onKillProcess(List<RunningAppProcessInfo> killProcessList);
	}

	/**
	 * Optionally sends the user home first. The kill runs on a new thread after killInterval
	 * milliseconds, so this call returns before anything is killed.
	 */
	public static void killProcess(final Context context, final String packageName, final boolean checkAndEnterBackground, final int killInterval, final OnKillProcessListener onKillProcessListener) {
		try {
			// Phase 1, go to background.
			if (checkAndEnterBackground == true) {
				// Only the top task is checked, so the home screen is launched only when the
				// package is frontmost.
				boolean isForegroundProcess = isForegroundProcess(context, packageName, 1);
				if (isForegroundProcess == true) {
					Intent intentKill = new Intent(Intent.ACTION_MAIN);
					intentKill.addCategory(Intent.CATEGORY_HOME);
					// NEW_TASK is required when starting an activity from a context that is not an
					// activity.
					intentKill.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentKill);
				}
			}
			
			// Phase 2, kill a while later.
			final Thread threadKill = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(killInterval);
					} catch (Exception e) {
					}
					// When a listener is given, it is always called on the kill thread. The list
					// is empty if nothing matched or the lookup threw.
					List<RunningAppProcessInfo> killProcessList = new ArrayList<>();
					try {
						final ActivityManager actvityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
						// Kill application process if any.
						final List<RunningAppProcessInfo> processList = actvityManager.getRunningAppProcesses();
						for (RunningAppProcessInfo processInfo : processList) {
							if (processInfo.processName.equalsIgnoreCase(packageName) == true) {
								try {
									android.os.Process.killProcess(processInfo.pid);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									actvityManager.killBackgroundProcesses(packageName);
								} catch (Exception e) {
									e.printStackTrace();
								}
								killProcessList.add(processInfo);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (onKillProcessListener != null) {
						onKillProcessListener.onKillProcess(killProcessList);
					}
				}
			});
			threadKill.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result depends on the API level. Level 23 and up gives at most one package, from usage
	 * stats. Levels 21 and 22 merge process names and recent-task packages without duplicates.
	 * Older levels list the top activity of each running task.
	 */
	public static List<String> getRunningTasks(final Context context, final int maxTasks) {
		List<String> taskPackageNameList = new ArrayList<>();
		final ActivityManager actvityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		/* Special implementation of M */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return getRunningTasksM(context, maxTasks);
		}
		
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				// Phase 1, get running app.
				final List<RunningAppProcessInfo> processList = actvityManager.getRunningAppProcesses();
				if (processList != null) {
					for (RunningAppProcessInfo processInfo : processList) {
						try {
							Field field = processInfo.getClass().getDeclaredField("flags");
							// The process name is taken as the package name.
							if (field.getInt(processInfo) == 4) {
								if (taskPackageNameList.contains(processInfo.processName) == false) {
									taskPackageNameList.add(processInfo.processName);
									// The limit is checked after each name is added.
									if (taskPackageNameList.size() >= maxTasks) {
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}
	
				// Phase 2, add the recent tasks.
				final List<RecentTaskInfo> tasks = actvityManager.getRecentTasks(maxTasks, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				// Phase 1 may have filled the list already.
				if (tasks != null && taskPackageNameList.size() < maxTasks) {
					for (RecentTaskInfo task : tasks) {
						ComponentName cn = task.origActivity;
						if (cn != null) {
							if (taskPackageNameList.contains(cn.getPackageName()) == false) {
								taskPackageNameList.add(cn.getPackageName());
								if (taskPackageNameList.size() >= maxTasks) {
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		/* Last try */
		else {
			final List<RunningTaskInfo> taskList = actvityManager.getRunningTasks(maxTasks);
			for (RunningTaskInfo task : taskList) {
				taskPackageNameList.add(task.topActivity.getPackageName());
			}
		}

		return taskPackageNameList;
	}
	
	@SuppressLint("NewApi")
	public static List<String> getRunningTasksM(final Context context, final int maxTasks) {
		List<String> taskPackageNameList = new ArrayList<>();
		// We get usage stats for the last 60 seconds.
		long endTime = System.currentTimeMillis();
		long beginTime = endTime - 60000;
		final UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
		List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
        // Sort the stats by the last time used, most recent first
		if ((stats != null) && (stats.size() > 0)) {
			Collections.sort(stats, new Comparator<UsageStats>() {
	            @Override
	            public int compare(UsageStats left, UsageStats right) {
	                // Sorts by last use time, latest first, so index 0 is the most recently used
	                // package.
	                return (left.getLastTimeUsed() > right.getLastTimeUsed()) ? -1 : (left.getLastTimeUsed() == right.getLastTimeUsed()) ? 0 : 1;
	            }
	        });
			// Only one package is ever returned, whatever maxTasks is.
			taskPackageNameList.add(stats.get(0).getPackageName());
		}
		return taskPackageNameList;
	}

};
