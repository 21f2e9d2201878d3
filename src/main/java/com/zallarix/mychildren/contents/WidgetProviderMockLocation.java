/*
 * A home-screen widget whose icon, when tapped, opens WidgetActivity in a new task with COMMAND
 * set to MOCK_LOCATION. onReceive listens only for the update broadcast. It gathers every widget
 * ID registered for this provider and calls onUpdate, which binds a click PendingIntent to each
 * widget. Because super.onReceive is not called, other widget broadcasts never reach
 * AppWidgetProvider's own callbacks.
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
import com.zallarix.mychildren.activity.WidgetActivity;

public class WidgetProviderMockLocation extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		// With the constant as the receiver of equalsIgnoreCase, a null action gives false instead
		// of an exception.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					WidgetProviderMockLocation.class));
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
			// Each ID gets its own try block, so an exception while building one widget is
			// discarded and the next widget is still updated.
			try {
				Intent mockLocationActivityIntent = new Intent(context, WidgetActivity.class);
				mockLocationActivityIntent.putExtra("COMMAND", "MOCK_LOCATION");
				// NEW_TASK is needed to launch from a non-activity context. With MULTIPLE_TASK
				// each tap may open a separate task.
				mockLocationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// request code: per-widget offset from a base unique to this widget type
				PendingIntent mockLocationActivityPendingIntent = PendingIntent.getActivity(context,
						REQUEST_CODE_IS_WIDGET_BASE_MOCK_LOCATION + appWidgetID, mockLocationActivityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widget_mock_location_layout);
				// The whole update is a single click binding on imgMockLocation, and no other view
				// in the layout is changed.
				remoteViews.setOnClickPendingIntent(R.id.imgMockLocation, mockLocationActivityPendingIntent);
				appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
			} catch (Exception e) {
			}
		}
	}
}
