/*
 * A home-screen widget whose icon, when tapped, opens MemoActivity in a new task with COMMAND set
 * to SEND_MEMO. onReceive reacts only to the update broadcast. It fetches every widget ID
 * registered for this provider and passes them all to onUpdate, which gives each widget its own
 * click PendingIntent. super.onReceive is never called, so AppWidgetProvider's other callbacks are
 * not dispatched from here.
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
import com.zallarix.mychildren.activity.MemoActivity;

public class WidgetProviderMemo extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without an action compares false here instead of throwing.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderMemo.class));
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
			// A failure while building one widget is swallowed, and the remaining IDs are still
			// processed.
			try {
				Intent memoActivityIntent = new Intent(context, MemoActivity.class);
				// NEW_TASK lets the activity start from the widget's non-activity context, and
				// MULTIPLE_TASK allows each tap to open a separate task.
				memoActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				memoActivityIntent.putExtra("COMMAND", "SEND_MEMO");
				// request code: per-widget offset from a base unique to this widget type
				PendingIntent memoActivityPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_IS_WIDGET_BASE_SEND_MEMO
						+ appWidgetID, memoActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_memo_layout);
				remoteViews.setOnClickPendingIntent(R.id.imgMemo, memoActivityPendingIntent);
				appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
			} catch (Exception e) {
			}
		}
	}
}
