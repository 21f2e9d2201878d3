// Stand-in for the GCM server library's Sender: the push service of this machine. sendNoRetry delivers the
// message's data to the phone holding the registration id as GCM does: a broadcast
// com.google.android.c2dm.intent.RECEIVE to the app's package carrying the data as string extras (the
// manifest's GCMBroadcastReceiver passes it on to GCMIntentService). An id this machine never issued gets
// the error NotRegistered. No network.
package com.google.android.gcm.server;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.PushRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Sender {
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * The key is ignored here, so any key sends; GCM's servers reject a request whose key is not
	 * authorized.
	 */
	public Sender(String key) {
	}

	public Result sendNoRetry(Message message, String registrationId) throws IOException {
		Context context = PushRegistry.get(registrationId);
		if (context == null) {
			return new Result(null, "NotRegistered");
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(context.getPackageName());
		for (Map.Entry<String, String> entry : message.getData().entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		context.sendBroadcast(intent);
		return new Result("0:" + System.currentTimeMillis() + "%" + SEQUENCE.incrementAndGet(), null);
	}
}
