/*
 * Handles a mock-location report for a child. It first makes sure the location service is running,
 * then reads the mock mode from the JSON payload. When that mode allows mock locations and the
 * child ID matches a stored record, it opens a WakeAlert screen that names the child, shows HTML
 * instructions and stays until it is closed.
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

public class CheckMockLocationModeImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		LocationServiceManager.startLocationServiceIfNotRunning(context);
		
		final JSONObject payload = new JSONObject(inputData);
		String childrenID = payload.getString("CHILDREN_ID");
		// valueOf throws IllegalArgumentException for a name that is not a MockLocationMode
		// constant.
		LocationUtil.MockLocationMode mockLocationMode = LocationUtil.MockLocationMode.valueOf(payload.getString("MOCK_LOCATION_MODE"));
		boolean allowMockLocation = mockLocationMode.isAllow();
		
		// Unlike the location-mode check, the alert here fires when the setting is allowed, not
		// when it is missing.
		if (allowMockLocation) {
			MyChildren myChildren = Helper.getChildren(context, childrenID);
			if (myChildren != null) {
				
				Intent messageIntent = new Intent(context, WakeAlert.class);
		        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		        messageIntent.putExtra("title", String.format((Locale) null, "[%s] %s", myChildren.childrenName, context.getString(R.string.check_mock_location_mode_title)));
		        messageIntent.putExtra("msg", context.getString(R.string.check_mock_location_mode_solve));
		        messageIntent.putExtra("negativeButton", context.getString(R.string.close));
		        // The extras match the location-mode alert: the message is HTML, a ringtone plays,
		        // there is no auto-dismiss and a BANNER-sized ad is requested.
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
