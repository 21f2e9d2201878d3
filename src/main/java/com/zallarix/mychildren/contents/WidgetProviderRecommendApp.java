/*
 * A home-screen widget whose icon, when tapped, opens RecommendAppActivity in a new task. Unlike
 * the other shortcut widgets, it sends no COMMAND extra. onReceive handles only the update
 * broadcast: it reads every widget ID registered for this provider and passes them to onUpdate,
 * which attaches a click PendingIntent to each widget. super.onReceive is not called, so other
 * widget broadcasts go unhandled.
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
import com.zallarix.mychildren.activity.RecommendAppActivity;

public class WidgetProviderRecommendApp extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing action makes this comparison false instead of throwing.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					WidgetProviderRecommendApp.class));
			if (widgetIDs != null) {
				onUpdate(context, appWidgetManager, widgetIDs);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetID = appWidgetIds[i];
			// Any exception for one widget is dropped inside its own try block, so the loop
			// continues with the remaining IDs.
			try {
				Intent reecommendAppActivityIntent = new Intent(context, RecommendAppActivity.class);
				// NEW_TASK is required when starting an activity from the widget's context, and
				// MULTIPLE_TASK lets each tap open a separate task.
				reecommendAppActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// request code: per-widget offset from a base unique to this widget type
				PendingIntent reecommendAppActivityPendingIntent = PendingIntent.getActivity(context,
						REQUEST_CODE_IS_WIDGET_BASE_SEND_RECOMMEND_APP + appWidgetID, reecommendAppActivityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widget_recommend_app_layout);
				remoteViews.setOnClickPendingIntent(R.id.imgRecommendApp, reecommendAppActivityPendingIntent);
				appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
			} catch (Exception e) {
			}
		}
	}
}
