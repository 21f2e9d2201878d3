/*
 * Filters connectivity changes down to a connected Wi-Fi with the check enabled. It then resolves
 * a host on a background thread, and only when that succeeds it opens DetectWifiInternetActivity
 * with the SSID.
 */
package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.DetectWifiInternetActivity;
import com.zallarix.mychildren.util.Util;

/**
 * CONNECTIVITY_CHANGE: when this phone joins a Wi-Fi that reaches the internet and pref
 * WIFI_INTERNET_CHECK is on (the default), DetectWifiInternetActivity asks what to do with it. The
 * internet answers when the host of pref WIFI_INTERNET_CHECK_HOST resolves.
 */
public class WifiInternetReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// These checks run first, so no thread is started for mobile data, for a disconnect or
		// while the preference is off.
		if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI || !networkInfo.isConnected()
				|| !pref.getBoolean("WIFI_INTERNET_CHECK", true)) {
			return;
		}

		// The SSID is read on the receiver's thread with its surrounding quotes removed, so "Home"
		// becomes Home.
		final String ssid = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replaceAll("\"", "");
		// The look-up goes to the network, so on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A result of -1 from lookupHost means failure, and any other value counts as
				// reachable.
				if (Util.lookupHost(pref.getString("WIFI_INTERNET_CHECK_HOST", "www.google.com")) != -1) {
					Intent detect = new Intent(appContext, DetectWifiInternetActivity.class);
					detect.putExtra("COMMAND", "DETECT_WIFI_INTERNET_IS_AVAILABLE");
					detect.putExtra("VALUE", ssid);
					detect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// NEW_TASK is needed because the activity is started from an application
					// context and not from an activity.
					appContext.startActivity(detect);
				}
			}
		}).start();
	}
}
