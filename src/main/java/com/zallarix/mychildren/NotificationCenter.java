/*
 * Records app events and shows them as a single status-bar notice. Callers use the static notify,
 * which stores the event through Helper and, when the NOTIFICATION_CENTER_NOTIFY preference is on,
 * broadcasts the add action back to this receiver. onReceive then posts the notice and signals it
 * by NotifyMode, or handles the cancel action. A broadcast PendingIntent with request code
 * NOTIFICATION_CENTER_ID is the flag shared by add and cancel: while it exists, non-forced adds
 * are dropped.
 */
package com.zallarix.mychildren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.altato.mychildren.R;
import com.zallarix.mychildren.contents.MenuItem;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.util.Date;

public class NotificationCenter extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION_CENTER_ADD = "android.intent.action.NotificationCenterAdd";
	public static final String ACTION_NOTIFICATION_CENTER_CANCEL = "android.intent.action.NotificationCenterCancel";
	
	/**
	 * Serves both as the notification id and as the request code of the flag PendingIntent; add
	 * and cancel find the same PendingIntent only because both use this value.
	 */
	private static final int NOTIFICATION_CENTER_ID = 538181631;
	
	public static enum TYPE {
		CURRENT_LOCATION,
		IM_HERE_LOCATION,
		SOS_LOCATION,
		INQUIRY_MY_STATE,
		REGIST_ZONE,
		UNREGIST_ZONE,
		TIMELOCK_SET_PASSWORD,
		TIMELOCK_SET_DAY_TIME,
		TIMELOCK_SET_DAY_REMAIN,
		TIMELOCK_SET_EXCEPT_APPLIST,
		TIMELOCK_SET_SERVICE_START,
		TIMELOCK_SET_SERVICE_STOP,
		
		WIFI_ON,
		WIFI_OFF,
		ZONE_ENTER,
		ZONE_LEAVE,
		
		LOCATION_SERVICE_START, //DB 저장등 하지 말것
		PHONE_STATE,
		WIFI_MANAGER,
		INQUIRY_ZONE_LIST
	}
	
	public static enum NotifyMode implements MenuItem.MENU.VALUE {
		SOUND(R.string.notification_center_setting_notify_mode_sound),
		VIBRATE(R.string.notification_center_setting_notify_mode_vibrate),
		SILENT(R.string.notification_center_setting_notify_mode_silent);
		
		private int values;
		private NotifyMode(int values) {
			this.values = values;
		}
		
		public String getTitle(Context context) {
			return context.getString(values);
		}
		
		@Override
		public String toString(Context context) {
			return getTitle(context);
		}
		
		/**
		 * Reads the mode from the multi-process "pref" file, defaulting to SOUND when unset; a
		 * stored name matching no constant makes valueOf throw IllegalArgumentException. The
		 * ringtone is looked up and returned in every mode, even when it is not played.
		 */
		public static Ringtone notify(Context context) {
			Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringTone = RingtoneManager.getRingtone(context, alert);
			SharedPreferences pref = Util.getMultiProcessSharedPreferences(context, "pref");
			NotifyMode notifyMode = NotifyMode.valueOf(pref.getString("NOTIFICATION_CENTER_NOTIFY_MODE", NotifyMode.SOUND.name()));
			if(notifyMode == NotifyMode.SOUND) {
				try {
					ringTone.play();
				}catch(Exception e) {}
			}else if(notifyMode == NotifyMode.VIBRATE) {
				((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
			}else if(notifyMode == NotifyMode.SILENT) {
				//do nothing
			}
			
			return ringTone;
		}
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		if(ACTION_NOTIFICATION_CENTER_ADD.equals(intent.getAction())) {
			addNotification(context, intent);
		}else if(ACTION_NOTIFICATION_CENTER_CANCEL.equals(intent.getAction())) {
			cancelNotification(context, intent);
		}

    }
    
	private void addNotification(Context context, Intent intent) {
		String tickerText = intent.getStringExtra("TICKER_TEXT");
		String message = intent.getStringExtra("MESSAGE");
		boolean forceNotify = intent.getBooleanExtra("FORCE_NOTIFY", false);
		
		// Unless forced, an existing flag PendingIntent means a notice is still showing, so the
		// new one is dropped; FLAG_NO_CREATE looks it up without creating it.
		if(forceNotify == false) {
			PendingIntent pi = PendingIntent.getBroadcast(context, NOTIFICATION_CENTER_ID, new Intent(ACTION_NOTIFICATION_CENTER_CANCEL), PendingIntent.FLAG_NO_CREATE);
			if(pi != null) {
				return;
			}
		}
		
		// Creating this PendingIntent sets the flag checked above, and a tap on the notice
		// broadcasts the cancel action, which clears it.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, NOTIFICATION_CENTER_ID, new Intent(ACTION_NOTIFICATION_CENTER_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification_notify)
            .setTicker(tickerText)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(contentIntent)
            .getNotification();
		
		// Swiping the notice away also broadcasts cancel through the delete intent; request code 0
		// makes it a separate PendingIntent, so cancelling the flag leaves it in place.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.deleteIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_NOTIFICATION_CENTER_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag and id together identify the notice, so a forced add replaces the showing one
		// instead of adding a second.
		nm.notify(context.getString(R.string.app_name), NOTIFICATION_CENTER_ID, notification);
		// The notice sounds, vibrates or stays silent as the notification setting chose.
		NotifyMode.notify(context);
	}
	
	
	/**
	 * Cancelling the flag lets the next non-forced add post again; with no flag present this does
	 * nothing.
	 */
	private void cancelNotification(Context context, Intent intent) {
		PendingIntent pi = PendingIntent.getBroadcast(context, NOTIFICATION_CENTER_ID, new Intent(ACTION_NOTIFICATION_CENTER_CANCEL), PendingIntent.FLAG_NO_CREATE);
		if(pi != null) pi.cancel();
	}
	
	
	public static void notify(Context context, TYPE type, String tickerText, String message, boolean forceNotify) {

		if(type != TYPE.LOCATION_SERVICE_START) {
			// Storing happens whatever the notify preference says, so events are kept even when no
			// notice is shown.
			Helper.addNotification(context, type.name(), tickerText, message, DateFormatUtil.format("yyyyMMdd", new Date()), System.currentTimeMillis());
		}
		// Read from the private "pref" file with a default of true, while the notify mode is read
		// through Util's multi-process preferences.
		boolean notificationCenterNotify = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("NOTIFICATION_CENTER_NOTIFY", true);
		if(notificationCenterNotify) {
			String when = DateFormatUtil.format("HH:mm:ss", new Date()).toString();
			
			Intent intent = new Intent(ACTION_NOTIFICATION_CENTER_ADD);
			// Both texts get the time appended: ticker "Arrived" at 14:03:22 becomes "Arrived
			// 14:03:22". A null Locale means no localization is applied.
			intent.putExtra("TICKER_TEXT", String.format((java.util.Locale) null, "%s %s", tickerText, when));
			intent.putExtra("MESSAGE", String.format((java.util.Locale) null, "%s %s", message, when));
			intent.putExtra("FORCE_NOTIFY", forceNotify);
			context.sendBroadcast(intent);
		}

	}

}
