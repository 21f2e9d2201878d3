/*
 * Binds each placed time-lock home-screen widget so that a tap on its image launches
 * TimeLockActivity with the extra "COMMAND" set to "TIME_LOCK". onReceive acts on the update
 * broadcast alone. It fetches every widget id of this provider and passes them to onUpdate, which
 * rebuilds the views for each id and attaches the click.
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
import com.zallarix.mychildren.activity.TimeLockActivity;

public class WidgetProviderTimeLock extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Enable, delete and other widget broadcasts are not handled here and are not passed to
		// the base class.
		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(action) == true) {
			// update calls
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// All current instances are refreshed, not just the ids named in the broadcast.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderTimeLock.class));
			if(appWidgetIds != null) {
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for(int n = 0; n < appWidgetIds.length; n++) {
			// Errors are caught per widget, so one bad id cannot stop the others from being bound.
			try {
				int nAppWidgetID = appWidgetIds[n];
				Intent intent = new Intent(context, TimeLockActivity.class);
				// NEW_TASK is required to start an activity from a receiver context. MULTIPLE_TASK
				// together with it starts a separate task on each tap.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("COMMAND", "TIME_LOCK");
				// The request code is offset by the widget id, so a widget with id 7 gets base+7.
				// This keeps each widget's PendingIntent distinct. FLAG_UPDATE_CURRENT refreshes
				// the extras when a match already exists.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (REQUEST_CODE_IS_WIDGET_BASE_TIMELOCK + nAppWidgetID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_time_lock_layout);
				remoteViews.setOnClickPendingIntent(R.id.imgTimeLock, pendingIntent);
				
				appWidgetManager.updateAppWidget(nAppWidgetID, remoteViews);
			} catch(Exception ex) {
			}
		}
	}
}
