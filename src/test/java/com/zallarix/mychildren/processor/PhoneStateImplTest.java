/*
 * Sets four settings on this phone, which is registered as its own child. It then presses the
 * phone-status button on the first row and checks the dialog rows the answer produces. Each
 * expected pair is a title and a value, in the fixed order Wi-Fi, lock screen, mock location,
 * location mode.
 */
package com.zallarix.mychildren.processor;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateImplTest {

	@Test
	public void theRowShowsTheChildsWifiLockScreenMockLocationAndLocationMode() {
		Application app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// The row reports restricted input mode on the keyguard as lock screen ON.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// A mock_location value of 1 is reported as ALLOW.
		Settings.Secure.putInt(app.getContentResolver(), "mock_location", 1);
		// High-accuracy location mode is reported by its name, HIGH_ACCURACY.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnGetChildrenPhoneStatus).performClick();
		// Runs started services up to 20 times, until the status dialog is shown.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Phone.runStartedServices();
		}

		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String[][] expected = { { "Wi-Fi", "OFF" }, { "Lock screen", "ON" }, { "Mock location", "ALLOW" }, { "Location mode", "HIGH_ACCURACY" } };
		// Expects exactly four rows, so an extra or missing setting fails here, before the per-row
		// checks.
		assertEquals(expected.length, rows.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
		}
	}
}
