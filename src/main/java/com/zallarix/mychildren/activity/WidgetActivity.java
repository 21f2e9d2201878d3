package com.zallarix.mychildren.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.WidgetProviderMapMode;

/**
 * Opened by the widgets, the live wallpaper and the services with a COMMAND extra.
 */
public class WidgetActivity extends CommonActivity implements Constants {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_activity);
	}

	/**
	 * Schedules an APPWIDGET_UPDATE broadcast to the map widget 500 ms from now, so a burst of
	 * calls ends in one update.
	 */
	public static void updateWidget(Context context) {
		Intent updateIntent = new Intent(context, WidgetProviderMapMode.class);
		updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		long triggetAtTime = System.currentTimeMillis() + 500L;

		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, triggetAtTime, updatePendingIntent);
	}
}
