/*
 * Receives incoming SMS, joins the PDUs of one broadcast into a sender and a body, and routes the
 * message by prefix. The routes are registration chunks, an emergency location request, an
 * emergency location answer, and otherwise a link check when SMISHING_DETECT is on (default true).
 * Registration chunks are kept in a static map shared across broadcasts until a set is complete.
 * The emergency request is answered by SMS from a location callback. The smishing check runs on a
 * background thread and opens a warning for the first suspicious link.
 */
package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.DetectWifiInternetActivity;
import com.zallarix.mychildren.activity.RegistChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.SmsUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SMS phones of this app send each other, one branch per message prefix (Constants.PREFIX_*).
 */
public class SmsReceiver extends BroadcastReceiver implements Constants {
	/** The registration parts received so far, by sender and certification number. */
	private static final HashMap<String, String[]> registParts = new HashMap<String, String[]>();

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get(SMS_EXTRA_NAME);
		if (pdus == null) {
			return;
		}

		// The PDUs of one broadcast are the parts of one message.
		String sender = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
			sender = smsMessage.getOriginatingAddress();
			body.append(smsMessage.getMessageBody());
		}
		String message = body.toString();

		// The prefixes are checked in this order, and a message that matches any of them is never
		// checked for smishing.
		if (message.startsWith(PREFIX_CHILDREN_REGIST)) {
			onRegistChildren(context, sender, message);
		} else if (message.startsWith(PREFIX_CHILDREN_EMERGENCY_LOCATION_REQ)) {
			onEmergencyLocationRequest(context, sender);
		} else if (message.startsWith(PREFIX_CHILDREN_EMERGENCY_LOCATION_RES)) {
			onEmergencyLocationResponse(context, sender, message.substring(PREFIX_CHILDREN_EMERGENCY_LOCATION_RES.length()));
		} else if (context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("SMISHING_DETECT", true)) {
			onSmishingCheck(context, sender, message);
		}
	}

	/**
	 * On the child: a parent's phone got no push answer and asks by SMS. The answer is
	 * "lat,lng,accuracy,millis" of the best location; with none there is no answer.
	 */
	private void onEmergencyLocationRequest(Context context, final String sender) {
		LocationUtil.LastLocation.getBestLocation(context.getApplicationContext(), new LocationUtil.LastLocation.OnLastLocationListener() {
			@Override
			public void onLastLocation(Location location) {
				// The answer goes back to the requesting number behind the response prefix, and on
				// the parent's phone that prefix routes it to onEmergencyLocationResponse.
				SmsManager.getDefault().sendTextMessage(sender, null, PREFIX_CHILDREN_EMERGENCY_LOCATION_RES
						+ location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + "," + location.getTime(), null, null);
			}

			@Override
			public void onFailLastLocation() {}
		});
	}

	/**
	 * On the parent: the answer is stored as the location of the child whose tel sent it.
	 */
	private void onEmergencyLocationResponse(Context context, String sender, String answer) {
		// Values are read by position: 0 is latitude, 1 is longitude, 2 is accuracy and 3 is the
		// fix time. Altitude is stored as 0 and the address as empty.
		String[] values = answer.trim().split(",");
		for (MyChildren myChildren : Helper.getChildrenList(context)) {
			// PhoneNumberUtils.compare tolerates differences in number formatting, and every
			// matching child gets the row, not just the first one.
			if (PhoneNumberUtils.compare(sender, myChildren.childrenTel)) {
				Helper.addLocationHistory(context, MyChildren.AlarmType.NONE.name(), myChildren.childrenID, "", Long.parseLong(values[3])
						, Float.parseFloat(values[0]), Float.parseFloat(values[1]), 0, Float.parseFloat(values[2])
						, "", context.getString(R.string.children_current_location_emergency), true);
			}
		}
	}

	/**
	 * A message with a link to an APK opens the warning. The links are fetched, so on their own
	 * thread.
	 */
	private void onSmishingCheck(Context context, final String sender, final String message) {
		final Context appContext = context.getApplicationContext();
		// The time is taken before the thread starts, so it records the arrival of the message and
		// not the end of the link checks.
		final long receiveTimeMillis = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : SmsUtil.extractURL(message)) {
					try {
						if (SmsUtil.apkPossibility(url.contains("://") ? url : "http://" + url)) {
							JSONObject sms = new JSONObject();
							sms.put("CALLING_LINE", sender);
							sms.put("RECEIVE_TIME_MILLIS", receiveTimeMillis);
							sms.put("MESSAGE", message);

							Intent intent = new Intent(appContext, DetectWifiInternetActivity.class);
							intent.putExtra("COMMAND", "DETECT_SMS_SMISHING");
							intent.putExtra("VALUE", sms.toString());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
							// The loop stops at the first suspicious link, so one message opens at
							// most one warning. A failure on one link moves on to the next link.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * On the child: "[MyChildren(reg) i/N]\n<cert>\n<chunk>". When the N chunks of one sender have all
	 * come, in any order, they make the parent's push ID, and this phone answers as for the KakaoTalk
	 * link: RegistChildrenActivity's VIEW link path sends RegistChildrenImpl and shows the number.
	 */
	private void onRegistChildren(Context context, String sender, String message) {
		String[] lines = message.split("\n");
		// The text after the prefix reduces to i/N, so 2/3 gives index 1 (zero-based) and count 3.
		String[] part = lines[0].substring(PREFIX_CHILDREN_REGIST.length()).replace("]", "").trim().split("/");
		int index = Integer.parseInt(part[0]) - 1;
		int count = Integer.parseInt(part[1]);
		String certNumber = lines[1].trim();

		StringBuilder parentPushRegistrationID = new StringBuilder();
		synchronized (registParts) {
			// The key combines sender and certification number, so chunks of different
			// registrations, or from different numbers, are never mixed.
			String key = sender + "/" + certNumber;
			String[] chunks = registParts.get(key);
			// A count that differs from the stored array starts the set over and drops the chunks
			// already stored under this key.
			if (chunks == null || chunks.length != count) {
				chunks = new String[count];
				registParts.put(key, chunks);
			}
			// A message with no third line stores an empty chunk, and that chunk still counts as
			// received.
			chunks[index] = lines.length > 2 ? lines[2].trim() : "";

			// A missing chunk ends the method here, leaving the partial set in the map for later
			// messages.
			for (String chunk : chunks) {
				if (chunk == null) {
					return;
				}
				parentPushRegistrationID.append(chunk);
			}
			registParts.remove(key);
		}

		Intent intent = new Intent(context, RegistChildrenActivity.class);
		// Uri.Builder encodes certNumber and the joined ID as path segments after regist.
		intent.setData(new Uri.Builder().scheme("http").authority("www.kids-link.example")
				.appendPath("regist").appendPath(certNumber).appendPath(parentPushRegistrationID.toString()).build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
