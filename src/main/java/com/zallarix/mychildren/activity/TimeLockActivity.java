/*
 * An Android activity that shows no layout of its own and drives a screen-time lock entirely
 * through stacked AlertDialogs. onCreate prepares the lock database and defaults, may start
 * TimeLockService, and reads a COMMAND extra to open either pattern authentication or a
 * pattern-guarded reset of today's remaining time. After a correct pattern, a settings menu lets
 * the user change the pattern (old, new, confirm), adjust the daily allowance, reset remaining
 * time, edit an exception app list, start or stop the service and view today's usage. Most menu
 * actions save to the database, ask TimeLockService whether the lock is running, and rebuild the
 * menu from stored settings. topMostDialog holds the main dialog and subDialog the add-app or
 * history dialog, and the View handlers here look up list views through them.
 */
package com.zallarix.mychildren.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.contents.TimeLockAppAdapter;
import com.zallarix.mychildren.contents.TimeLockStatsAdapter;
import com.zallarix.mychildren.service.TimeLockService;
import com.zallarix.mychildren.util.AdmobUtil;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.widget.LockPatternView;
import com.zallarix.mychildren.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint new-API warnings are suppressed for the whole class; the API 23 usage-access code is
 * reached only through the SDK check in onCreate.
 */
@SuppressLint("NewApi")
public class TimeLockActivity extends CommonActivity implements Constants {
    /**
     * The main dialog most recently built by an auth, pattern or menu method; each of these
     * reassigns it. Handlers dismiss it or find lstApplication and txtExceptNone through it, so
     * the settings menu must be the current value when those handlers run.
     */
    private AlertDialog topMostDialog;
    /**
     * The add-exception or history dialog. onChoiceApp reads the candidate list from this dialog's
     * positive-button tag, so it only works while the add dialog is the last value assigned.
     */
    private AlertDialog subDialog;

    /**
     * The steps run in a fixed order: the database is created and given defaults before getSetting
     * reads autoStart, and before any dialog reads the stored pattern. With no COMMAND extra, or
     * an unknown one, no dialog opens and only the empty layout shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything visible comes from dialogs layered over this empty content view.
        setContentView(R.layout.empty_activity);

        // PatternLock DB Init
        TimeLock.DBHelper.createFromAsset(this, false);
        // Defaults are written before the default exception apps and the per-day remaining time
        // are initialised, because those later calls work on the setting rows.
        TimeLock.DBHelper.initDefaultSetting(this);

        // App setting task
        TimeLock.AppInfo.setTimeLockDefaultExceptApp(this);
        TimeLock.Setting.initDayRemainPerDay(this);

        // Auto Start service
        TimeLock.Setting setting =
                TimeLock.DBHelper.getSetting(this);
        // The service starts here only when a setting row exists and its autoStart flag was set by
        // the menu's start button.
        if (setting != null && setting.autoStart) {
            // The action is the service class name, and setPackage limits the match to a component
            // in this app's own package.
            Intent serviceIntent = new Intent(
                    TimeLockService.class.getName()).setPackage(getPackageName());
            startService(serviceIntent);
        }

        // Check for command
        String command = getIntent().getStringExtra("COMMAND");
        // Calling equalsIgnoreCase on the literal means a missing extra (null) simply matches
        // neither branch.
        if ("TIME_LOCK".equalsIgnoreCase(command)) {
            // false selects the plain unlock flow: after a correct pattern the menu opens, and
            // Close finishes the activity.
            timeLockAuth(false);

            // FullScreen AD
            AdmobUtil.ShowFullscreenAD(this, false, null);
        } else if ("TIME_LOCK_INIT_DAY_REMAIN".equalsIgnoreCase(command)) {
            // This flow skips the menu: a correct pattern refills today's remaining time and then
            // finishes the activity.
            timeLockAuthForInitDayRemain();
        }

        // Permission Request For Usage Access (Marshmallow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While the permission is missing, every creation of the activity opens the system
            // usage-access screen and shows a long toast explaining it.
            if (!hasPermissionUsageStats(this)) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivity(intent);
                toasting(R.string.time_lock_marshmallow_setting, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Returns true only when the usage-stats app op for this app's uid is MODE_ALLOWED. Any other
     * mode returns false, and so does a failed lookup of the app's own package.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissionUsageStats(Context context) {
        boolean granted = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow reports a denied op as a mode value instead of throwing.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return granted;
    }

    /**
     * Shows the pattern-check dialog. With afterChangePasswordPattern true it is the first step of
     * a pattern change: success leads to timeLockNewPasswordPattern, and Close returns to the
     * menu. With false, success opens the menu and Close finishes the activity.
     */
    public void timeLockAuth(final boolean afterChangePasswordPattern) {
        // The listener below captures this list and refills it on each attempt, so it must stay
        // the same object.
        final ArrayList<Cell> passwordPattern = new ArrayList<>();
        // A true result means no readable pattern is stored and the default pattern was loaded;
        // the dialog then shows an extra message and animates that default as a hint.
        boolean showPasswordHint =
                getTimeLockPasswordPattern(this, passwordPattern);

        final LockPatternView lockPatternView = new LockPatternView(this);
        // The title is a bold main title followed by a small colored subtitle, made by passing
        // HTML through Html.fromHtml. A null Locale tells String.format to apply no localization.
        topMostDialog = new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(
                        String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(afterChangePasswordPattern ? R.string.time_lock_pattern_change_confirm : R.string.time_lock_pattern_message))))
                .setMessage(showPasswordHint ?
                        getString(R.string.time_lock_pattern_init_message) :
                        null)
                .setView(lockPatternView)
                .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close in the change flow does not finish: it asks the service for its
                        // state and reopens the menu with the matching start or stop button.
                        if (afterChangePasswordPattern) {
                            TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                                @Override
                                public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                    timeLockMenu(startedTimeLock);
                                }
                            });
                        } else {
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
        // The listener is attached after show(); of its callbacks, only onPatternDetected does
        // anything.
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                // The stored pattern is read again for each attempt. If it is still unreadable,
                // the default pattern is compared.
                passwordPattern.clear();
                getTimeLockPasswordPattern(TimeLockActivity.this, passwordPattern);

                // Order matters: the same cells drawn in a different order fail.
                final boolean correctPattern = patternMatch(pattern, passwordPattern);
                if (correctPattern) {
                    // The old-pattern dialog is dismissed before the new-pattern dialog replaces
                    // topMostDialog.
                    if (afterChangePasswordPattern) {
                        topMostDialog.dismiss();
                        timeLockNewPasswordPattern();
                    } else {
                        // The dismissal happens inside the callback, so the auth dialog stays up
                        // until the service state is known and the menu is built right after.
                        TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                            @Override
                            public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                topMostDialog.dismiss();
                                timeLockMenu(startedTimeLock);
                            }
                        });
                    }
                } else {
                    // A wrong pattern is shown in the Wrong display mode and the dialog stays
                    // open. Nothing limits the number of attempts.
                    lockPatternView.setPattern(LockPatternView.DisplayMode.Wrong, pattern);
                }
            }
        });

        // The hint uses the same list that was just filled with the default pattern.
        if (showPasswordHint) {
            // show the default password as a hint
            lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, passwordPattern);
        }
    }

    /**
     * Pattern-guarded refill of today's remaining time, opened by the TIME_LOCK_INIT_DAY_REMAIN
     * command. Success stops the lock service, sets dayRemain to dayTime, restarts the service,
     * and finishes the activity. Close finishes without changes.
     */
    public void timeLockAuthForInitDayRemain() {
        final LockPatternView lockPatternView = new LockPatternView(this);
        topMostDialog = new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(
                        String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_day_remain_init_message))))
                .setView(lockPatternView)
                .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                // A fresh list is built for each attempt, so nothing from a previous attempt is
                // carried over.
                final ArrayList<Cell> passwordPattern = new ArrayList<>();
                getTimeLockPasswordPattern(TimeLockActivity.this, passwordPattern);

                final boolean correctPattern = patternMatch(pattern, passwordPattern);
                if (correctPattern) {
                    // The service is stopped before the setting is rewritten.
                    TimeLockService.StopTimeLock(getApplicationContext(), true);

                    // Each later step is posted from inside the step before it, so the write, the
                    // restart and the final dismiss run one after another on commonHandler, each
                    // queued behind messages already pending.
                    commonHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TimeLock.Setting setting = TimeLock.DBHelper.getSetting(getApplicationContext());
                            if (setting != null) {
                                // Example: dayTime 7200000 (2 h) and dayRemain 0 leave dayRemain
                                // at 7200000 after this line.
                                setting.dayRemain = setting.dayTime;
                                TimeLock.DBHelper.setSetting(getApplicationContext(), setting);
                            }

                            commonHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The service restarts with the exception list as it is read
                                    // now, after the write.
                                    TimeLockService.Start(
                                            getApplicationContext(),
                                            TimeLock.Setting.getAppInfoList(getApplicationContext()),
                                            true,
                                            true);
                                    commonHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity finishes here instead of opening the
                                            // menu, because this flow only resets the remaining
                                            // time.
                                            topMostDialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    lockPatternView.setPattern(LockPatternView.DisplayMode.Wrong, pattern);
                }
            }
        });
    }

    /**
     * Builds the settings menu from the stored setting. startedTimeLock chooses the label and
     * action of the positive button. If no setting row exists the activity just finishes and no
     * menu is shown. Every call inflates a new view, and actions that change state call this again
     * to rebuild it.
     */
    public void timeLockMenu(final boolean startedTimeLock) {
        final LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because the dialog's setView attaches it.
        final View menuView = inflater.inflate(R.layout.timelock_menu, null);

        TextView txtPasswordTitle = (TextView) menuView.findViewById(R.id.txtPasswordTitle);
        TextView txtDayTimeTitle = (TextView) menuView.findViewById(R.id.txtDayTimeTitle);
        TextView txtExceptTitle = (TextView) menuView.findViewById(R.id.txtExceptTitle);
        // These two section titles get an empty subtitle; only the exception section below has a
        // message.
        txtPasswordTitle.setText(Html.fromHtml(
                String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_environment_pattern), "")));
        txtDayTimeTitle.setText(Html.fromHtml(
                String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_environment_day_usage), "")));
        txtExceptTitle.setText(Html.fromHtml(
                String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_environment_except), getString(R.string.time_lock_environment_except_message))));

        TimeLock.Setting setting = TimeLock.DBHelper.getSetting(this);
        if (setting == null) {
            finish();
        } else {
            // Both values are milliseconds and are shown as hours:minutes. For example, 5400000
            // shows as "01:30" and the 24 h maximum as "24:00".
            long dayTime = setting.dayTime;
            long dayRemain = setting.dayRemain;

            final TextView txtDayTime = (TextView) menuView.findViewById(R.id.txtDayTime);
            TextView txtDayRemain = (TextView) menuView.findViewById(R.id.txtDayRemain);
            // The text is only for display. The tag holds the raw milliseconds, and the buttons
            // read that value back instead of parsing the text.
            txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
            txtDayTime.setTag(
                    dayTime);
            txtDayRemain.setText(String.format((java.util.Locale) null, "%02d:%02d", dayRemain / 3600000, dayRemain / 60000 % 60));
            txtDayRemain.setTag(
                    dayRemain);

            // Raises the shown allowance by 10 minutes, up to 24 h. Example: a tag of 85800000
            // (23:50) becomes 86400000 (24:00), and one more press gives 87000000, which is
            // clamped back to 86400000.
            menuView.findViewById(R.id.btnIncreaseDayTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast unboxes the Long that setTag stored. The edit lives only in the tag
                    // until Apply saves it.
                    long dayTime = (long) menuView.findViewById(R.id.txtDayTime).getTag();
                    dayTime += 600000;              // dayTime increase 10min (10*60*1000)
                    long maximumDayTime = 86400000; // maximum dayTime 24hour (24*60*60*1000)
                    dayTime = (dayTime > maximumDayTime) ? maximumDayTime : dayTime;
                    txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
                    txtDayTime.setTag(dayTime);
                }
            });
            // Lowers the shown allowance by 10 minutes, down to 10 minutes. Example: a tag of
            // 600000 (00:10) would go to 0 and is clamped back to 600000.
            menuView.findViewById(R.id.btnDecreaseDayTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long dayTime = (long) menuView.findViewById(R.id.txtDayTime).getTag();
                    dayTime -= 600000;              // dayTime decrease 10min (10*60*1000)
                    long minimumDayTime = 600000;   // minimum dayTime 10min (10*60*1000)
                    dayTime = (dayTime < minimumDayTime) ? minimumDayTime : dayTime;
                    txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
                    txtDayTime.setTag(dayTime);
                }
            });
            // Apply saves only dayTime; dayRemain is left as it is. Unsaved +/- changes are lost
            // whenever the menu is rebuilt, because the rebuild reads from the database.
            menuView.findViewById(R.id.btnApplyDayTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long dayTime = (long) menuView.findViewById(R.id.txtDayTime).getTag();

                    TimeLock.Setting setting =
                            TimeLock.DBHelper.getSetting(getApplicationContext());
                    // Without a setting row nothing is saved, but the menu is still rebuilt.
                    if (setting != null) {
                        setting.dayTime = dayTime;
                        TimeLock.DBHelper.setSetting(getApplicationContext(), setting);
                    }

                    // The rebuild needs an explicit dismiss because this button sits inside the
                    // custom view, and such buttons do not close the AlertDialog.
                    TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                        @Override
                        public void onStartedTimeLockCheck(boolean startedTimeLock) {
                            topMostDialog.dismiss();
                            timeLockMenu(startedTimeLock);
                        }
                    });
                }
            });
            // Refills today's remaining time to the daily allowance. The user is already past the
            // pattern check, and unlike the command flow this handler does not stop or restart the
            // service.
            menuView.findViewById(R.id.btnInitDayRemain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimeLock.Setting setting =
                            TimeLock.DBHelper.getSetting(getApplicationContext());
                    if (setting != null) {
                        setting.dayRemain = setting.dayTime;
                        TimeLock.DBHelper.setSetting(getApplicationContext(), setting);
                    }

                    TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                        @Override
                        public void onStartedTimeLockCheck(boolean startedTimeLock) {
                            topMostDialog.dismiss();
                            timeLockMenu(startedTimeLock);
                        }
                    });
                }
            });
            // Saves the adapter's current items, including removals and additions made in this
            // menu, as the exception list. It then restarts the service with the list read back
            // from storage and rebuilds the menu.
            menuView.findViewById(R.id.btnApplyExceptApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is found through topMostDialog, so this must run while the menu is
                    // the current main dialog.
                    ListView lstApplication = (ListView) topMostDialog.findViewById(R.id.lstApplication);
                    TimeLockAppAdapter timeLockExceptAppAdapter = (TimeLockAppAdapter) lstApplication.getAdapter();
                    List<TimeLock.AppInfo> exceptList = timeLockExceptAppAdapter.getItems();
                    TimeLock.Setting.setAppInfoList(getApplicationContext(), exceptList);

                    TimeLockService.Start(getApplicationContext(),
                            TimeLock.Setting.getAppInfoList(getApplicationContext()),
                            false, true);

                    TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                        @Override
                        public void onStartedTimeLockCheck(boolean startedTimeLock) {
                            topMostDialog.dismiss();
                            timeLockMenu(startedTimeLock);
                        }
                    });
                }
            });
            // Opens the candidate picker. Picks only change the in-memory list until Apply is
            // pressed.
            menuView.findViewById(R.id.btnAddExceptApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeLockAddExceptApplication();
                }
            });

            TextView txtExceptNone = (TextView) menuView.findViewById(R.id.txtExceptNone);
            ListView lstApplication = (ListView) menuView.findViewById(R.id.lstApplication);
            List<TimeLock.AppInfo> exceptList =
                    TimeLock.Setting.getAppInfoList(this);
            // The raw cast requires getAppInfoList to return an ArrayList; any other List type
            // throws ClassCastException.
            TimeLockAppAdapter timeLockExceptAppAdapter = new TimeLockAppAdapter(this, (ArrayList) exceptList, false);
            lstApplication.setAdapter(timeLockExceptAppAdapter);
            // Each entry gets a 120x120 icon. An entry whose package cannot be found throws
            // here, keeps a null icon and is dropped below.
            // It therefore also drops out of the stored list if Apply is pressed.
            if (exceptList.size() != 0) {
                // Icons are loaded on the UI thread while the menu is built, one package lookup
                // per entry.
                PackageManager packageManager = getPackageManager();
                for (TimeLock.AppInfo appInfo : exceptList) {
                    try {
                        ApplicationInfo applicationInfo =
                                packageManager.getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA);
                        Bitmap appIcon = TimeLock.getBitmap(applicationInfo.loadIcon(packageManager));
                        appInfo.icon = Bitmap.createScaledBitmap(appIcon, 120, 120, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Iterating from the end lets remove(i) run without skipping the element that
                // slides into index i.
                for (int i = exceptList.size() - 1; i >= 0; i--) {
                    if (exceptList.get(i).icon == null) {
                        exceptList.remove(i);
                    }
                }
                txtExceptNone.setVisibility(View.GONE);
                lstApplication.setVisibility(View.VISIBLE);
            } else {
                txtExceptNone.setVisibility(View.VISIBLE);
                lstApplication.setVisibility(View.GONE);
            }

            // The positive button starts or stops the lock, the neutral button opens today's
            // history and the negative button finishes the activity. All three are standard
            // AlertDialog buttons, so the dialog closes itself before each handler runs.
            topMostDialog = new AlertDialog.Builder(this)
                    .setTitle(Html.fromHtml(
                            String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_environment))))
                    .setView(menuView)
                    .setPositiveButton(startedTimeLock ? R.string.time_lock_environment_service_stop : R.string.time_lock_environment_service_start, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starting also sets autoStart, so onCreate starts the service again
                            // later. Stopping clears it. Neither happens when the setting row is
                            // missing, but the menu is still rebuilt.
                            if (!startedTimeLock) {
                                TimeLock.Setting setting =
                                        TimeLock.DBHelper.getSetting(getApplicationContext());
                                if (setting != null) {
                                    setting.autoStart = true;
                                    TimeLock.DBHelper.setSetting(getApplicationContext(), setting);

                                    TimeLockService.Start(getApplicationContext(),
                                            TimeLock.Setting.getAppInfoList(getApplicationContext()),
                                            true, false);
                                }
                            } else {
                                TimeLock.Setting setting =
                                        TimeLock.DBHelper.getSetting(getApplicationContext());
                                if (setting != null) {
                                    setting.autoStart = false;
                                    TimeLock.DBHelper.setSetting(getApplicationContext(), setting);

                                    TimeLockService.StopTimeLock(getApplicationContext(), false);
                                }
                            }

                            // The service is queried again rather than trusting the toggle, so the
                            // rebuilt button label follows the state the service reports.
                            TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                                @Override
                                public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                    timeLockMenu(startedTimeLock);
                                }
                            });
                        }
                    })
                    .setNeutralButton(R.string.time_lock_history, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The history dialog's Close rebuilds this menu, since pressing this
                            // button has already closed it.
                            timeLockHistory();
                        }
                    })
                    .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the menu ends the activity in both the plain and the change
                            // flows.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * A View click handler that is not called from this class. It swaps the menu for the pattern
     * check in change mode, so the current pattern is needed before a new one is taken.
     */
    public void onChangePasswordPattern(View v) {
        topMostDialog.dismiss();
        timeLockAuth(true);
    }

    /**
     * A View click handler whose view is tagged with the AppInfo to drop. It edits only the
     * adapter's list; storage changes only when Apply is pressed.
     */
    public void onRemoveExceptApp(View v) {
        TimeLock.AppInfo appInfo = (TimeLock.AppInfo) v.getTag();

        ListView lstApplication = (ListView) topMostDialog.findViewById(R.id.lstApplication);
        TimeLockAppAdapter timeLockExceptAppAdapter = (TimeLockAppAdapter) lstApplication.getAdapter();
        List<TimeLock.AppInfo> exceptList = timeLockExceptAppAdapter.getItems();
        // remove uses equals, so it removes the first entry equal to the tagged AppInfo.
        if (exceptList.contains(appInfo)) {
            exceptList.remove(appInfo);
        }
        timeLockExceptAppAdapter.notifyDataSetChanged();

        // The empty-list text and the list swap visibility as soon as the last entry is removed.
        topMostDialog.findViewById(R.id.txtExceptNone).setVisibility(exceptList.size() == 0 ? View.VISIBLE : View.GONE);
        topMostDialog.findViewById(R.id.lstApplication).setVisibility(exceptList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Second step of a pattern change: takes the new pattern and passes it on for confirmation. No
     * length check is made here, so any detected pattern moves on. Close returns to the menu
     * without saving.
     */
    public void timeLockNewPasswordPattern() {
        final LockPatternView lockPatternView = new LockPatternView(this);
        topMostDialog = new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(
                        String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_pattern_change_new))))
                .setView(lockPatternView)
                .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                            @Override
                            public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                timeLockMenu(startedTimeLock);
                            }
                        });
                    }
                })
                .setCancelable(false)
                .show();
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                // The cells are copied so the confirm step compares against a list of its own, not
                // the object handed to this callback.
                final List<Cell> newPattern = new ArrayList<>(pattern);
                topMostDialog.dismiss();
                timeLockConfirmPasswordPattern(newPattern);
            }
        });
    }

    /**
     * Third step of a pattern change: the pattern drawn here must equal newPattern cell for cell
     * before anything is saved. A mismatch keeps the dialog open, and Close returns to the menu
     * with the old pattern still stored.
     */
    public void timeLockConfirmPasswordPattern(final List<Cell> newPattern) {
        final LockPatternView lockPatternView = new LockPatternView(this);
        topMostDialog = new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(
                        String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_pattern_change_new_confirm))))
                .setView(lockPatternView)
                .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                            @Override
                            public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                timeLockMenu(startedTimeLock);
                            }
                        });
                    }
                })
                .setCancelable(false)
                .show();
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                final boolean correctPattern = patternMatch(pattern, newPattern);
                if (correctPattern) {
                    TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                        @Override
                        public void onStartedTimeLockCheck(boolean startedTimeLock) {
                            // The save happens before the menu is rebuilt, and only after the
                            // service state comes back.
                            setTimeLockPasswordPattern(getApplicationContext(), newPattern);
                            topMostDialog.dismiss();
                            timeLockMenu(startedTimeLock);
                        }
                    });
                } else {
                    lockPatternView.setPattern(LockPatternView.DisplayMode.Wrong, pattern);
                }
            }
        });
    }

    /**
     * Lists installed apps in a picker. Loading runs on a worker thread while a progress dialog
     * shows, and the picker is built on commonHandler afterwards. Apps already excepted are left
     * out, and Add merges the checked ones into the menu's in-memory exception list.
     */
    public void timeLockAddExceptApplication() {
        final SimpleProgress simpleProgress =
                new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, false, null);
        simpleProgress.show(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface progressDialog) {
                // The thread starts only once the progress dialog is shown, so the dialog is
                // visible during the package scan.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ListView lstApplication = (ListView) topMostDialog.findViewById(R.id.lstApplication);
                        final TimeLockAppAdapter finalTimeLockExceptAppAdapter = (TimeLockAppAdapter) lstApplication.getAdapter();
                        // This is the menu adapter's own item list, so the Add handler below
                        // changes what the menu shows.
                        final List<TimeLock.AppInfo> finalExceptList = finalTimeLockExceptAppAdapter.getItems();
                        final List<TimeLock.AppInfo> allApplication =
                                TimeLock.AppInfo.getAllApplication(TimeLockActivity.this, true);

                        // A null icon marks an app already in the exception list (matched by
                        // equals) for removal in the next loop.
                        for (TimeLock.AppInfo appInfo : allApplication) {
                            if (finalExceptList.contains(appInfo)) {
                                appInfo.icon = null;
                            }
                        }
                        // The backward pass drops the marked apps together with any that
                        // getAllApplication returned without an icon.
                        for (int i = allApplication.size() - 1; i >= 0; i--) {
                            if (allApplication.get(i).icon == null) {
                                allApplication.remove(i);
                            }
                        }

                        commonHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LayoutInflater inflater =
                                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // The menu layout is reused with every section hidden except the
                                // application list.
                                View menuView = inflater.inflate(R.layout.timelock_menu, null);
                                menuView.findViewById(R.id.layoutPasswordPattern).setVisibility(View.GONE);
                                menuView.findViewById(R.id.layoutDayTime).setVisibility(View.GONE);
                                menuView.findViewById(R.id.txtExceptTitle).setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnApplyExceptApp).setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnAddExceptApp).setVisibility(View.GONE);
                                menuView.findViewById(R.id.txtExceptNone).setVisibility(View.GONE);
                                menuView.findViewById(R.id.lstApplication).setVisibility(View.VISIBLE);

                                subDialog = new AlertDialog.Builder(TimeLockActivity.this)
                                        .setTitle(Html.fromHtml(
                                                String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_environment_except_add))))
                                        .setView(menuView)
                                        .setPositiveButton(R.string.time_lock_add, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only checked apps that are not already in the
                                                // exception list are added, so choosing an excepted
                                                // app twice adds no duplicate.
                                                for (TimeLock.AppInfo appInfo : allApplication) {
                                                    if (appInfo.choice) {
                                                        if (!finalExceptList.contains(appInfo)) {
                                                            finalExceptList.add(appInfo);
                                                        }
                                                    }
                                                }
                                                // The Add button closes the picker by itself, and
                                                // the menu's list is refreshed in place without a
                                                // rebuild.
                                                finalTimeLockExceptAppAdapter.notifyDataSetChanged();

                                                topMostDialog.findViewById(R.id.txtExceptNone).setVisibility(finalExceptList.size() == 0 ? View.VISIBLE : View.GONE);
                                                topMostDialog.findViewById(R.id.lstApplication).setVisibility(finalExceptList.size() == 0 ? View.GONE : View.VISIBLE);
                                            }
                                        })
                                        .setNegativeButton(R.string.time_lock_close, null)
                                        .setCancelable(false)
                                        .show();
                                // Add stays disabled until onChoiceApp sees a checked candidate.
                                // The candidate list rides on the button's tag so that handler can
                                // reach it.
                                subDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                subDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTag(allApplication);

                                ListView lstApplication = (ListView) menuView.findViewById(R.id.lstApplication);
                                // The raw cast requires the filtered list to be an ArrayList.
                                TimeLockAppAdapter timeLockExceptAppAdapter = new TimeLockAppAdapter(TimeLockActivity.this, (ArrayList) allApplication, true);
                                lstApplication.setAdapter(timeLockExceptAppAdapter);

                                // The progress dialog is hidden only after the picker is on
                                // screen.
                                simpleProgress.hide();
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * A View click handler for a candidate checkbox tagged with its AppInfo. It stores the checked
     * state on that AppInfo, then enables Add if any candidate is checked. Example: checking one
     * app enables Add, and unchecking that same app disables it again.
     */
    public void onChoiceApp(View v) {
        TimeLock.AppInfo appInfo = (TimeLock.AppInfo) v.getTag();
        appInfo.choice = ((CheckBox) v).isChecked();

        List<TimeLock.AppInfo> allApplication = (List<TimeLock.AppInfo>) subDialog.getButton(DialogInterface.BUTTON_POSITIVE).getTag();

        boolean atLeastOne = false;
        for (TimeLock.AppInfo candidate : allApplication) {
            if (candidate.choice) {
                atLeastOne = true;
                break;
            }
        }
        subDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(atLeastOne);
    }

    /**
     * Shows today's per-app usage. A worker thread loads the history rows for today's date key,
     * totals them per package, orders them by use time and loads icons. The list then appears in a
     * subDialog, and its Close reopens the menu.
     */
    public void timeLockHistory() {
        final SimpleProgress simpleProgress =
                new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, false, null);
        simpleProgress.show(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface progressDialog) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The date key is the current local date as yyyyMMdd, matching the key
                        // used by getHistory.
                        String yyyymmdd = DateFormatUtil.format("yyyyMMdd", new Date());
                        List<TimeLock.History> logHistoryList =
                                TimeLock.DBHelper.getHistory(getApplicationContext(), yyyymmdd);
                        final List<TimeLock.History.Stats.Application> appStats =
                                TimeLock.History.Stats.Application.getStats(logHistoryList);

                        // Sorting ascending and then reversing puts the most used app first.
                        // Example: totals of 30 min, 5 min and 2 h end up as 2 h, 30 min, 5 min.
                        Collections.sort(appStats, new Comparator<TimeLock.History.Stats.Application>() {
                            @Override
                            public int compare(TimeLock.History.Stats.Application first, TimeLock.History.Stats.Application second) {
                                return (int) (first.useMillisSeconds - second.useMillisSeconds);
                            }
                        });
                        Collections.reverse(appStats);

                        PackageManager packageManager = getPackageManager();
                        // A package that can't be resolved throws, its icon stays null, and it is
                        // dropped by the next loop.
                        for (TimeLock.History.Stats.Application appInfo : appStats) {
                            try {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                                        appInfo.packageName, PackageManager.GET_META_DATA);
                                Bitmap appIcon = TimeLock.getBitmap(applicationInfo.loadIcon(packageManager));
                                appInfo.icon = Bitmap.createScaledBitmap(appIcon, 120, 120, true);
                            } catch (Exception e) {
                            }
                        }
                        // Backward removal so indexes stay valid while entries are deleted.
                        for (int i = appStats.size() - 1; i >= 0; i--) {
                            if (appStats.get(i).icon == null) {
                                appStats.remove(i);
                            }
                        }

                        commonHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LayoutInflater inflater =
                                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View menuView = inflater.inflate(R.layout.timelock_menu, null);
                                menuView.findViewById(R.id.layoutPasswordPattern).setVisibility(View.GONE);
                                menuView.findViewById(R.id.layoutDayTime).setVisibility(View.GONE);
                                menuView.findViewById(R.id.txtExceptTitle).setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnApplyExceptApp).setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnAddExceptApp).setVisibility(View.GONE);
                                menuView.findViewById(R.id.txtExceptNone).setVisibility(View.GONE);
                                menuView.findViewById(R.id.lstApplication).setVisibility(View.VISIBLE);

                                // The title adds today's date as yyyy-MM-dd after the history
                                // label.
                                subDialog = new AlertDialog.Builder(TimeLockActivity.this)
                                        .setTitle(Html.fromHtml(
                                                String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_history) + " [" + DateFormatUtil.format("yyyy-MM-dd", new Date()) + "]")))
                                        .setView(menuView)
                                        .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TimeLockService.startedTimeLockCheck(getApplicationContext(), new TimeLockService.OnStartedTimeLockCheckListener() {
                                                    @Override
                                                    public void onStartedTimeLockCheck(boolean startedTimeLock) {
                                                        timeLockMenu(startedTimeLock);
                                                    }
                                                });
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                                ListView lstApplication = (ListView) menuView.findViewById(R.id.lstApplication);
                                // The raw cast requires getStats to return an ArrayList.
                                TimeLockStatsAdapter timeLockStatsAdapter = new TimeLockStatsAdapter(TimeLockActivity.this, (ArrayList) appStats);
                                lstApplication.setAdapter(timeLockStatsAdapter);

                                simpleProgress.hide();
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }

    public void onDownloadAppIcon(View v) {
    }

    /**
     * Fills passwordPattern from the stored JSON, an array of objects with ROW and COL ints; for
     * example [{"ROW":0,"COL":0},{"ROW":1,"COL":0}] gives two cells. Returns false when the stored
     * pattern was read. Any exception (a missing setting row, a null or malformed string, a
     * missing key) loads the five-cell default instead and returns true. An empty array gives an
     * empty pattern and false.
     */
    public static boolean getTimeLockPasswordPattern(Context context, List<Cell> passwordPattern) {
        boolean result = false;
        try {
            TimeLock.Setting setting =
                    TimeLock.DBHelper.getSetting(context);

            JSONArray array = new JSONArray(setting.password);

            // The list is cleared first, so cells from an earlier read never mix with the new
            // ones.
            passwordPattern.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject iObject = array.getJSONObject(i);
                int ROW = iObject.getInt("ROW");
                int COL = iObject.getInt("COL");
                passwordPattern.add(Cell.of(ROW, COL));
            }
        } catch (Exception e) {
            // Clearing again drops any cells added before the failure, so the default is never
            // appended to a partial pattern.
            passwordPattern.clear();
            // default password
            passwordPattern.add(Cell.of(0, 0));
            passwordPattern.add(Cell.of(1, 0));
            passwordPattern.add(Cell.of(2, 0));
            passwordPattern.add(Cell.of(2, 1));
            passwordPattern.add(Cell.of(2, 2));
            result = true;
        }
        return result;
    }

    /**
     * Writes the pattern in the same ROW/COL JSON shape that getTimeLockPasswordPattern reads.
     * Nothing is saved when the setting row is missing, and a JSON error is printed with nothing
     * saved.
     */
    public static void setTimeLockPasswordPattern(Context context, List<Cell> passwordPattern) {
        try {
            JSONArray array = new JSONArray();
            for (Cell iCell : passwordPattern) {
                JSONObject iObject = new JSONObject();
                iObject.put("ROW", iCell.getRow());
                iObject.put("COL", iCell.getColumn());
                array.put(iObject);
            }

            TimeLock.Setting setting =
                    TimeLock.DBHelper.getSetting(context);
            if (setting != null) {
                setting.password = array.toString();
                TimeLock.DBHelper.setSetting(context, setting);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two patterns cell by cell in order, by row and column. Different lengths fail at
     * once. Two empty lists match. Example: (0,0),(1,0) against (1,0),(0,0) gives false at index
     * 0.
     */
    public static boolean patternMatch(List<Cell> sourcePattern, List<Cell> targetPattern) {
        boolean correctPattern = sourcePattern.size() == targetPattern.size();
        if (correctPattern) {
            for (int i = 0; i < sourcePattern.size(); i++) {
                if (sourcePattern.get(i).getRow() != targetPattern.get(i).getRow() || sourcePattern.get(i).getColumn() != targetPattern.get(i).getColumn()) {
                    correctPattern = false;
                    break;
                }
            }
        }
        return correctPattern;
    }
}
