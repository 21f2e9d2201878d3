/*
 * Handles a battery-status payload. It first makes sure the location service is running. If the
 * battery notification preference is on, it parses the JSON and, when the child ID matches a
 * stored record, opens a WakeAlert screen. That screen shows the child's name, the battery level
 * and whether the battery is charging, plays a ringtone and closes on its own.
 */
package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.LocationServiceManager;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import org.json.JSONObject;

import java.util.Locale;

public class BatteryLowImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		LocationServiceManager.startLocationServiceIfNotRunning(context);
		
		// The preference counts as on when it has never been set.
		boolean notificationCenterNotifyBatteryStatus = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("NOTIFICATION_CENTER_NOTIFY_BATTERY_STATUS", true);
		if (notificationCenterNotifyBatteryStatus) { 
		
			// Each getter below throws a JSON exception when its key is missing or of the wrong
			// type, and that exception leaves process.
			final JSONObject payload = new JSONObject(inputData);
			String childrenID = payload.getString("CHILDREN_ID");
			int batteryLevel = payload.getInt("BATTERY_LEVEL");
			boolean isBatteryCharging = payload.getBoolean("BATTERY_CHARGING");
			MyChildren myChildren = Helper.getChildren(context, childrenID);
			// An unknown child ID shows no alert.
			if (myChildren != null) {
				
				Intent messageIntent = new Intent(context, WakeAlert.class);
		        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		        // With a null Locale, String.format applies no localization to the values it
		        // inserts.
		        messageIntent.putExtra("title", String.format((Locale) null, "[%s] %s", myChildren.childrenName, context.getString(R.string.mychildren_battery_low_message)));
		        // The battery_level resource is used as a format string that takes the level as an
		        // integer argument.
		        messageIntent.putExtra("msg", String.format((Locale) null, context.getString(R.string.battery_level), batteryLevel) + 
		        		" (" + (isBatteryCharging ? context.getString(R.string.battery_charging) : context.getString(R.string.battery_not_charging)) + ")");
		        messageIntent.putExtra("negativeButton", context.getString(R.string.mychildren_battery_low_close));
		        messageIntent.putExtra("ringtonePlay", true);
		        messageIntent.putExtra("autoDismiss", true);
		        // The timeout is 30000 milliseconds, which is 30 seconds.
		        messageIntent.putExtra("autoDismissTimeout", 30000);
		        messageIntent.putExtra("showADMOB", true);
		        messageIntent.putExtra("bannerSize", "MEDIUM_RECTANGLE");
		        
		        context.startActivity(messageIntent);
			}
		}
	}

}
