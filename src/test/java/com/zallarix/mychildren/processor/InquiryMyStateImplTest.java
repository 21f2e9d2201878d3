/*
 * Sets up this phone as its own child with a GPS fix, a sticky battery broadcast and a Wi-Fi
 * connection. It then presses the state button on the first row of MyChildrenActivity. Started
 * services run until a dialog appears, and its list must show today's single state with the
 * battery and Wi-Fi text. The database must also keep that state and log the request.
 */
package com.zallarix.mychildren.processor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InquiryMyStateImplTest {

	@Test
	public void theRowAsksTheChildAndShowsTodaysStates() {
		Application app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		// The child's phone: a fix, 80 % battery, Wi-Fi "home".
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.0);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Level 40 of scale 50 is 80 percent, the value the row shows.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("home");
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnViewMyStateList).performClick();
		// Runs started services up to 20 times, until the state dialog is shown.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Phone.runStartedServices();
		}

		ListView states = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, states.getAdapter().getCount());
		View row = states.getAdapter().getView(0, null, states);
		// [1] numbers the only state; the rest of the line is its time.
		assertTrue(((TextView) row.findViewById(R.id.txtMyStateTime)).getText().toString().startsWith("[1] "));
		// With only one state there is no next one, so no Stay part appears.
		assertEquals("Battery:80%, WIFI On (home)", ((TextView) row.findViewById(R.id.txtMyStateInfo)).getText().toString());
		// The parent keeps the answer; the child logged that a parent asked.
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// The state is stored for this child under today's yyyyMMdd date.
		assertEquals(1, Helper.getMyStateList(app, Phone.DEVICE_ID, today).size());
		assertEquals("INQUIRY_MY_STATE", Helper.getNotificationDailyHistory(app, today).get(0).type);
	}
}
