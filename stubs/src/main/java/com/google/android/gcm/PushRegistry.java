// Stand-in for Google Cloud Messaging's servers (no SDK class of this name): the push service of this
// machine keeps here which registration id it issued to which app on this phone, so that the server-side
// Sender (which has no Context of its own) can deliver to it.
package com.google.android.gcm;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushRegistry {
	private static final Map<String, Context> PHONES = new ConcurrentHashMap<String, Context>();

	private PushRegistry() {
	}

	/** Remembers the application context holding the id; the newest context for an id wins. */
	public static void put(String registrationId, Context context) {
		PHONES.put(registrationId, context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/** The application context holding the id, or null when this machine never issued it. */
	public static Context get(String registrationId) {
		return registrationId == null ? null : PHONES.get(registrationId);
	}
}
