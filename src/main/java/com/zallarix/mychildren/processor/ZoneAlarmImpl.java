/*
 * Records a child's zone enter or leave on the parent phone. The payload's fields are stored as a
 * location-history row, and then a notification is raised whose text is prefixed with the child's
 * name.
 */
package com.zallarix.mychildren.processor;

import android.content.Context;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import org.json.JSONObject;

import java.util.Locale;

/**
 * On the parent: a child entered or left one of its zones (sent by the child's ZoneAlarmReceiver).
 * The location is stored as the child's latest and a notification tells of it.
 */
public class ZoneAlarmImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		String childrenID = payload.getString("CHILDREN_ID");
		String alarmType = payload.getString("ALARM_TYPE");
		String zoneDescription = payload.getString("ZONE_DESCRIPTION");

		MyChildren myChildren = Helper.getChildren(context, childrenID);
		// Alarms of an unknown child are dropped.
		if (myChildren != null) {
			// JSON numbers are read as doubles and narrowed to float for the history, and the
			// ALARM_TYPE string is stored exactly as it was sent.
			Helper.addLocationHistory(context, alarmType, childrenID, payload.getString("ZONE_ID"), payload.getLong("REGIST_TIME_MILLIS")
					, (float) payload.getDouble("LATITUDE"), (float) payload.getDouble("LONGITUDE"), (float) payload.getDouble("ALTITUDE")
					, (float) payload.getDouble("ACCURACY"), payload.getString("ADDRESS"), zoneDescription, true);

			// A null Locale makes String.format apply no localization, so a child named X with the
			// description School gives the text [X] School.
			String message = String.format((Locale) null, "[%s] %s", myChildren.childrenName, zoneDescription);
			// Any ALARM_TYPE other than ENTER's name, including an unexpected value, is reported
			// as a leave.
			NotificationCenter.notify(context
				, MyChildren.AlarmType.ENTER.name().equals(alarmType) ? NotificationCenter.TYPE.ZONE_ENTER : NotificationCenter.TYPE.ZONE_LEAVE
				, message, message, true);
		}
	}
}
