/*
 * Delivers battery-low, location-mode and mock-location messages through GCMIntentService, once
 * for this phone's own child id and once for an unknown id. It then checks which activities were
 * started. Only WakeAlert may be started, and all three titles found belong to this phone, shown
 * as [Me].
 */
package com.zallarix.mychildren.processor;

import android.app.Application;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.WakeAlert;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertProcessorsTest {

	@Test
	public void alertsOfAKnownChildOpenWakeAlertAndOfAnUnknownOneNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The returned push id addresses every message to this installed phone.
		String pushID = Phone.installAsOwnChild();

		// The same three messages go once for the registered child and once for child-9, which is
		// never added.
		for (String childrenID : new String[] { Phone.DEVICE_ID, "child-9" }) {
			GCMIntentService.deliveryMessage(app, "1", "REQUEST_MESSAGE", new JSONObject().put("PROCESSOR", "BatteryLowImpl")
					.put("CHILDREN_ID", childrenID).put("BATTERY_LEVEL", 15).put("BATTERY_CHARGING", false).toString(), pushID);
			GCMIntentService.deliveryMessage(app, "2", "REQUEST_MESSAGE", new JSONObject().put("PROCESSOR", "CheckLocationModeImpl")
					.put("CHILDREN_ID", childrenID).put("BELOW_KITKAT", false).put("LOCATION_MODE", "SENSORS_ONLY").toString(), pushID);
			GCMIntentService.deliveryMessage(app, "3", "REQUEST_MESSAGE", new JSONObject().put("PROCESSOR", "CheckMockLocationModeImpl")
					.put("CHILDREN_ID", childrenID).put("MOCK_LOCATION_MODE", "ALLOW").toString(), pushID);
		}
		Phone.runStartedServices();

		ArrayList<String> alerts = new ArrayList<String>();
		// Drains every started activity; each one must be WakeAlert.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertEquals(WakeAlert.class.getName(), intent.getComponent().getClassName());
			alerts.add(intent.getStringExtra("title"));
		}
		Collections.sort(alerts);
		// Sorting removes any dependence on service order. Exactly three titles means child-9
		// produced none.
		assertEquals("[[Me] Battery low, [Me] Location mode leaves out Wi-Fi and mobile networks, [Me] Mock locations are allowed]", alerts.toString());
	}
}
