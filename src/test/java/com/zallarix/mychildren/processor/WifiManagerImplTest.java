/*
 * Drives the Wi-Fi remote control end to end. The phone is installed as its own child, so the
 * parent's list row and the child's side run in one process. Clicking the get button and pumping
 * started services until the row item's tag is set shows the set button, labelled to turn Wi-Fi
 * off. Clicking that button pumps again until the tag reads OFF. The test then checks the system
 * Wi-Fi state, the new label and the two entries of today's notification history.
 */
package com.zallarix.mychildren.processor;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.LocationUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerImplTest {

	@Test
	public void getShowsTheChildsWifiOnTheRowAndSetTurnsItOff() {
		Application app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts enabled, so the first status reply is "on" and the set button offers to
		// turn it off.
		wifiManager.setWifiEnabled(true);

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		MyChildren myChildren = (MyChildren) lstChildren.getAdapter().getItem(0);
		// Until a status has been fetched, the set button is hidden.
		assertEquals(View.GONE, setButton(lstChildren).getVisibility());

		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnGetChildrenWifiStatus).performClick();
		// Each round runs the services that the previous round started, so a request and its reply
		// can span several rounds. The cap of 20 keeps a broken chain from hanging the test, and
		// the asserts below then fail instead.
		for (int i = 0; i < 20 && myChildren.tag == null; i++) {
			Phone.runStartedServices();
		}
		assertEquals(View.VISIBLE, setButton(lstChildren).getVisibility());
		assertEquals(app.getString(R.string.mychildren_wifi_off), setButton(lstChildren).getText().toString());

		setButton(lstChildren).performClick();
		// Status is an enum, so the reference comparison ends the loop once the reply has set the
		// tag to OFF.
		for (int i = 0; i < 20 && myChildren.tag != LocationUtil.Wifi.Status.OFF; i++) {
			Phone.runStartedServices();
		}
		assertFalse(wifiManager.isWifiEnabled());
		assertEquals(app.getString(R.string.mychildren_wifi_on), setButton(lstChildren).getText().toString());
		// The child's notification history tells both.
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// Entry 0 of today's history carries the Wi-Fi-off notice text and entry 1 the
		// WIFI_MANAGER type, so both the message and its source are recorded.
		assertEquals(app.getString(R.string.notify_wifi_off), Helper.getNotificationDailyHistory(app, today).get(0).ticker_text);
		assertEquals("WIFI_MANAGER", Helper.getNotificationDailyHistory(app, today).get(1).type);
	}

	/**
	 * Builds a fresh view for row 0 on every call rather than keeping one, so each assert sees the
	 * button as the adapter renders it from the item's current state.
	 */
	private static Button setButton(ListView lstChildren) {
		return (Button) lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnSetChildrenWifiStatus);
	}
}
