// Stand-in for the GCM client library's GCMRegistrar: the push service of this machine issues the phone a
// registration id derived from its ANDROID_ID (stable for the same id), remembers it and hands it to the app
// as GCM does: a com.google.android.c2dm.intent.REGISTRATION intent with extra registration_id, started as a
// service to <package>.GCMIntentService. No network.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm.standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/**
	 * The sender ids are ignored here; the GCM library sends them with its registration request.
	 */
	public static void register(Context context, String... senderIds) {
		Context app = appContext(context);
		String registrationId = issue(app);
		prefs(app).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
		PushRegistry.put(registrationId, app);

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(app.getPackageName(), app.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", registrationId);
		app.startService(intent);
	}

	/** The id issued to this phone by register, or "" before. */
	public static String getRegistrationId(Context context) {
		Context app = appContext(context);
		String registrationId = prefs(app).getString(KEY_REGISTRATION_ID, "");
		if (!"".equals(registrationId)) {
			PushRegistry.put(registrationId, app);
		}
		return registrationId;
	}

	private static String issue(Context app) {
		String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((androidId + "/" + app.getPackageName()).getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder("APA91b");
			for (byte b : hash) {
				id.append(String.format((java.util.Locale) null, "%02x", b & 0xff));
			}
			return id.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Context appContext(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	private static SharedPreferences prefs(Context app) {
		return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
