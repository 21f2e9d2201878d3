/*
 * Checks that phone-state broadcasts reach the parent as WakeAlert screens. The phone is its own
 * child, with a sticky battery status of 12 of 100 and discharging, location mode off and mock
 * locations allowed. A battery-low and a providers-changed broadcast are sent and started services
 * are pumped once. Every started activity is then drained; each must be WakeAlert, and its title
 * and message are joined. The alerts are sorted, so the order they arrive in does not matter.
 */
package com.zallarix.mychildren.receiver;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.WakeAlert;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

	@Test
	public void batteryLowAndLocationSettingsReachTheParentAsAlerts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		// The status is sent as a sticky broadcast so it can be read after the fact. Level 12 over
		// scale 100 gives "Battery 12%", and DISCHARGING gives "(not charging)".
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		// "mock_location" is the secure setting for allowing mock locations, and 1 turns it on.
		Settings.Secure.putInt(app.getContentResolver(), "mock_location", 1);

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		Phone.runStartedServices();

		ArrayList<String> alerts = new ArrayList<String>();
		// getNextStartedActivity removes each intent it returns, so the loop ends at null after
		// reading every alert once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertEquals(WakeAlert.class.getName(), intent.getComponent().getClassName());
			alerts.add(intent.getStringExtra("title") + ": " + intent.getStringExtra("msg"));
		}
		Collections.sort(alerts);
		// Location mode off and mock locations allowed each produce an alert, so there are three
		// in all. Only the prefixes of those two are fixed.
		assertEquals(3, alerts.size());
		assertEquals("[Me] Battery low: Battery 12% (not charging)", alerts.get(0));
		assertEquals(true, alerts.get(1).startsWith("[Me] Location mode leaves out Wi-Fi and mobile networks: "));
		assertEquals(true, alerts.get(2).startsWith("[Me] Mock locations are allowed: "));
	}
}
