/*
 * Checks that joining a Wi-Fi network with internet access opens a warning while the check setting
 * is on, and that the warning's checkbox turns the check off. The host used for the reachability
 * test is stored as localhost. The shadow ConnectivityManager reports a connected Wi-Fi network,
 * and the shadow WifiManager reports the SSID cafe. A CONNECTIVITY_ACTION broadcast then starts
 * DetectWifiInternetActivity, whose dialog is inspected, its box ticked and its neutral button
 * pressed. A second broadcast afterwards must start nothing.
 */
package com.zallarix.mychildren.receiver;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zallarix.mychildren.activity.DetectWifiInternetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiInternetReceiverTest {

	@Test
	public void joiningAWifiWithInternetOpensTheDialogWhileTheCheckIsOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The internet is this machine's own host name.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("WIFI_INTERNET_CHECK_HOST", "localhost").commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("cafe");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent detect = null;
		// The reachability test runs off the main thread, so each round idles the main looper and
		// sleeps, for up to five seconds in all.
		for (int i = 0; i < 50 && (detect = shadowOf(app).getNextStartedActivity()) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertEquals("DETECT_WIFI_INTERNET_IS_AVAILABLE", detect.getStringExtra("COMMAND"));

		DetectWifiInternetActivity activity = Robolectric.buildActivity(DetectWifiInternetActivity.class, detect).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wi-Fi with internet [cafe]", shadowOf(dialog).getTitle().toString());
		assertEquals("Disconnect", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The dialog's box turns the check off.
		((CheckBox) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).performClick();
		// The neutral button, neither Disconnect nor Cancel, opens the Wi-Fi settings. That intent
		// is started from the activity, so it is read from the activity's shadow rather than the
		// application's.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// The next join opens nothing.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// With nothing expected, a fixed wait gives any background check time to start an activity
		// that the null check would then catch.
		Thread.sleep(500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
