/*
 * Handles a location-mode report for a child. It first makes sure the location service is running,
 * then parses the mode from the JSON payload. Only when that mode rules out the network provider,
 * and the child is found in the database, does it open a WakeAlert screen. The screen shows HTML
 * instructions on fixing the setting and stays open until the user closes it.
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
import com.zallarix.mychildren.util.LocationUtil;

import org.json.JSONObject;

import java.util.Locale;

public class CheckLocationModeImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		LocationServiceManager.startLocationServiceIfNotRunning(context);
		
		final JSONObject payload = new JSONObject(inputData);
		String childrenID = payload.getString("CHILDREN_ID");
		boolean belowKitKat = payload.getBoolean("BELOW_KITKAT");
		// valueOf throws IllegalArgumentException when the string names no LocationMode constant.
		// A missing key throws a JSON exception.
		LocationUtil.LocationMode locationMode = LocationUtil.LocationMode.valueOf(payload.getString("LOCATION_MODE"));
		
		boolean allowNetworkProvider = false;
		// Only OFF and SENSORS_ONLY leave the flag false. Any other mode counts as allowing the
		// network provider and produces no alert.
		if ( ! LocationUtil.LocationMode.OFF.equals(locationMode) && ! LocationUtil.LocationMode.SENSORS_ONLY.equals(locationMode)) {
			allowNetworkProvider = true;
		}
		
		if ( ! allowNetworkProvider) {
			MyChildren myChildren = Helper.getChildren(context, childrenID);
			if (myChildren != null) {
				
				Intent messageIntent = new Intent(context, WakeAlert.class);
		        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		        messageIntent.putExtra("title", String.format((Locale) null, "[%s] %s", myChildren.childrenName, context.getString(R.string.check_location_mode_title)));
		        // The BELOW_KITKAT flag picks which of the two instruction texts is shown.
		        messageIntent.putExtra("msg", context.getString(belowKitKat ? R.string.check_location_mode_solve01 : R.string.check_location_mode_solve02));
		        messageIntent.putExtra("negativeButton", context.getString(R.string.close));
		        // The message is marked as HTML, and with autoDismiss false the alert stays until
		        // it is closed.
		        messageIntent.putExtra("htmlMessage", true);
		        messageIntent.putExtra("ringtonePlay", true);
		        messageIntent.putExtra("autoDismiss", false);
		        messageIntent.putExtra("showADMOB", true);
		        messageIntent.putExtra("bannerSize", "BANNER");
		        
		        context.startActivity(messageIntent);
			}
		}
	}

}
