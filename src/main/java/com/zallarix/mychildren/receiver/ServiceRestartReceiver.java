/*
 * On BOOT_COMPLETED it first records the boot in preferences. For every action it then starts the
 * location service through LocationServiceManager.
 */
package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.LocationServiceManager;

/**
 * Starts the location service again after boot and after a location service was destroyed
 * (ACTION_SERVICE_RESTART).
 */
public class ServiceRestartReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// GeofenceLocationService tells once per boot that the service started.
			context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("ACTION_BOOT_COMPLETED", true).commit();
		}
		// The boot flag is committed before this call, so it is already stored when the service is
		// started.
		LocationServiceManager.startLocationServiceIfNotRunning(context);
	}
}
