/*
 * A home-screen widget whose icon, when tapped, opens ImHereActivity in a new task with COMMAND
 * set to SEND_IM_HERE. onReceive handles only the update broadcast: it collects every widget ID
 * registered for this provider and calls onUpdate, which attaches the click PendingIntent to each
 * widget. Because super.onReceive is never called, other widget broadcasts do not reach
 * AppWidgetProvider's callbacks.
 */
package com.zallarix.mychildren.contents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.ImHereActivity;

public class WidgetProviderImHere extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		// With the constant as the receiver, an intent with no action simply compares false
		// instead of throwing.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderImHere.class));
			if (widgetIDs != null) {
				onUpdate(context, appWidgetManager, widgetIDs);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget is built inside its own try block, so an exception for one ID is dropped and
		// the loop moves on to the next ID.
		for (int appWidgetID : appWidgetIds) {
			try {
				Intent imHereActivityIntent = new Intent(context, ImHereActivity.class);
				// NEW_TASK is needed to start an activity from a non-activity context. Combined
				// with MULTIPLE_TASK, a tap can start a separate task instead of resuming an
				// existing one.
				imHereActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				imHereActivityIntent.putExtra("COMMAND", "SEND_IM_HERE");
				// request code: per-widget offset from a base unique to this widget type
				PendingIntent imHereActivityPendingIntent = PendingIntent.getActivity(context,
						REQUEST_CODE_IS_WIDGET_BASE_SEND_IM_HERE + appWidgetID, imHereActivityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_imhere_layout);
				remoteViews.setOnClickPendingIntent(R.id.imgImHere, imHereActivityPendingIntent);
				appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
			} catch (Exception e) {
			}
		}
	}
}
