/*
 * Deletes one zone on the child phone at a parent's request and answers the requester. The zone is
 * read before it is deleted, so the notification can still show its name. The location service is
 * then restarted, the child is notified, and a response goes to the requester's push ID with the
 * delete result and the zones that remain.
 */
package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import org.json.JSONObject;

/**
 * A parent deletes one of this child phone's zones (ZONE_ID). The reply tells UNREGIST_RESULT and
 * carries the zones left as ZONE_LIST (InquiryZoneListImpl.getZoneList).
 */
public class UnRegistZoneImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		String zoneID = payload.getString("ZONE_ID");

		// The zone is read before the delete because afterwards the row is gone and only the raw
		// ZONE_ID could be shown.
		MyChildren.Zone zone = Helper.getZone(context, zoneID);
		// delZone's boolean goes unchanged into UNREGIST_RESULT, and the service restart and the
		// notification run whether or not the delete succeeded.
		boolean unregistResult = Helper.delZone(context, zoneID);

		// The location service (re)started here registers the geofences of the zones left.
		context.sendBroadcast(new Intent(ACTION_SERVICE_RESTART));

		String message = context.getString(R.string.notify_unregist_zone, zone != null ? zone.name : zoneID);
		NotificationCenter.notify(context, NotificationCenter.TYPE.UNREGIST_ZONE, message, message, false);

		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		responseMessage.put("UNREGIST_RESULT", unregistResult);
		responseMessage.put("ZONE_LIST", InquiryZoneListImpl.getZoneList(context));

		// The first argument is a new ID for this push message, built from the current millis,
		// while the request's MESSAGE_ID is echoed inside the response.
		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseMessage, payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}
}
