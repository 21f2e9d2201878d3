package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.RegistChildrenActivity;

import java.util.HashMap;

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

		if (message.startsWith(PREFIX_CHILDREN_REGIST)) {
			onRegistChildren(context, sender, message);
		}
	}

	/**
	 * On the child: "[MyChildren(reg) i/N]\n<cert>\n<chunk>". When the N chunks of one sender have all
	 * come, in any order, they make the parent's push ID, and this phone answers as for the KakaoTalk
	 * link: RegistChildrenActivity's VIEW link path sends RegistChildrenImpl and shows the number.
	 */
	private void onRegistChildren(Context context, String sender, String message) {
		String[] lines = message.split("\n");
		String[] part = lines[0].substring(PREFIX_CHILDREN_REGIST.length()).replace("]", "").trim().split("/");
		int index = Integer.parseInt(part[0]) - 1;
		int count = Integer.parseInt(part[1]);
		String certNumber = lines[1].trim();

		StringBuilder parentPushRegistrationID = new StringBuilder();
		synchronized (registParts) {
			String key = sender + "/" + certNumber;
			String[] chunks = registParts.get(key);
			if (chunks == null || chunks.length != count) {
				chunks = new String[count];
				registParts.put(key, chunks);
			}
			chunks[index] = lines.length > 2 ? lines[2].trim() : "";

			for (String chunk : chunks) {
				if (chunk == null) {
					return;
				}
				parentPushRegistrationID.append(chunk);
			}
			registParts.remove(key);
		}

		Intent intent = new Intent(context, RegistChildrenActivity.class);
		intent.setData(new Uri.Builder().scheme("http").authority("www.kids-link.example")
				.appendPath("regist").appendPath(certNumber).appendPath(parentPushRegistrationID.toString()).build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
