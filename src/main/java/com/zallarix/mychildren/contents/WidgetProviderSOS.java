/*
 * Keeps every placed SOS home-screen widget wired so that tapping its image opens SOSActivity with
 * the extra "COMMAND" set to "SEND_SOS". onReceive reacts only to the update broadcast. It looks
 * up all widget ids that belong to this provider and hands them to onUpdate. onUpdate then builds
 * fresh views for each id and binds the tap to a per-widget PendingIntent.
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
import com.zallarix.mychildren.activity.SOSActivity;

public class WidgetProviderSOS extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Any other action, or a null one, falls through and nothing is done, since the base class
		// is never called.
		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(action) == true) {
			// update calls
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The ids are queried from the manager rather than read from the broadcast, so every
			// instance gets refreshed at once.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderSOS.class));
			if(appWidgetIds != null) {
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for(int n = 0; n < appWidgetIds.length; n++) {
			// A failure for one id is swallowed, so the loop still binds the remaining widgets.
			try {
				int nAppWidgetID = appWidgetIds[n];
				Intent intent = new Intent(context, SOSActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("COMMAND", "SEND_SOS");
				// Adding the widget id to the base request code gives each widget its own
				// PendingIntent. Extras are ignored when intents are compared, so without it all
				// widgets would share one. FLAG_UPDATE_CURRENT replaces the extras of an existing
				// match.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (REQUEST_CODE_IS_WIDGET_BASE_SEND_SOS + nAppWidgetID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_sos_layout);
				remoteViews.setOnClickPendingIntent(R.id.imgSOS, pendingIntent);
				
				appWidgetManager.updateAppWidget(nAppWidgetID, remoteViews);
			} catch(Exception ex) {
			}
		}
	}
}
