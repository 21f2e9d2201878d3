/*
 * Attaches a tap action to each chat home-screen widget: tapping the chat image opens
 * WidgetActivity with COMMAND set to SHOW_CHAT_ROOM_LIST. onReceive reacts only to the update
 * action, looks up every widget ID of this provider and passes them to onUpdate. onUpdate builds a
 * PendingIntent and a RemoteViews layout for each widget.
 */
package com.zallarix.chat.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.altato.mychildren.R;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.activity.WidgetActivity;

public class WidgetProvider extends AppWidgetProvider implements Constants {

    /**
     * Replaces the base receiver entirely, so only ACTION_APPWIDGET_UPDATE is handled here. The
     * widget IDs come from the manager, not from the intent extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            if (appWidgetIDs != null) {
                onUpdate(context, appWidgetManager, appWidgetIDs);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIDs) {
        for (int appWidgetID : appWidgetIDs) {
            // A failure for one widget is swallowed, so the remaining widgets are still updated.
            try {
                // 클릭시 실행될 action 실행
                Intent showChatRoomListIntent = new Intent(context,
                        WidgetActivity.class);
                showChatRoomListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                showChatRoomListIntent.putExtra("COMMAND", "SHOW_CHAT_ROOM_LIST");
                // Adding the widget ID to the base request code gives each widget its own
                // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing one
                // instead of keeping old ones.
                PendingIntent showChatRoomListPendingIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_CODE_IS_WIDGET_BASE_SHOW_CHAT_ROOM_LIST + appWidgetID,
                        showChatRoomListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews remoteViews = new RemoteViews(context
                        .getPackageName(), R.layout.widget_chat_layout);
                remoteViews.setOnClickPendingIntent(R.id.imgChat,
                        showChatRoomListPendingIntent);
                appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
            } catch (Exception e) {}
        }
    }
}
