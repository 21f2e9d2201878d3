/*
 * Drives the current-location button on the first row of MyChildrenActivity. With this phone as
 * its own child, the simulated fix answers the request. The answer is stored, shown in the row and
 * logged on the child's side. With a child whose requests are never run, the activity waits about
 * 30 seconds and then offers an emergency SMS to the child's number.
 */
package com.zallarix.mychildren.processor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationImplTest {

	@Test
	public void aRowAsksItsChildAndShowsTheAnswer() {
		Application app = RuntimeEnvironment.getApplication();
		Phone.installAsOwnChild();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.0);
		location.setAccuracy(25);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		row(main).findViewById(R.id.btnCurrentLocation).performClick();
		// Runs started services up to 20 times, until a location for this child is stored.
		for (int i = 0; i < 20 && Helper.getLatestLocation(app, Phone.DEVICE_ID) == null; i++) {
			Phone.runStartedServices();
		}
		// Lets main-thread work posted by the answer run before the row is read.
		ShadowLooper.idleMainLooper();

		assertEquals(37.5f, Helper.getLatestLocation(app, Phone.DEVICE_ID).latitude, 0.0001f);
		String shown = ((TextView) row(main).findViewById(R.id.txtZoneDescription)).getText().toString();
		// The row shows the fix's own time, taken from the Location, not the time it was stored.
		assertEquals("Current location (" + DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.getTime())) + ")", shown);
		// The child logged that a parent asked.
		String today = DateFormatUtil.format("yyyyMMdd", new Date());
		// Checks the first entry in today's notification history, written on the child's side when
		// the request arrived.
		assertEquals("CURRENT_LOCATION", Helper.getNotificationDailyHistory(app, today).get(0).type);
	}

	@Test
	public void noAnswerIn30SecondsOffersTheEmergencySms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String myID = Phone.install();
		// A child whose phone does not answer: the push arrives, and nothing runs it.
		Helper.addChildren(app, "child-2", "", "Tom", "010-1234", myID);

		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		row(main).findViewById(R.id.btnCurrentLocation).performClick();
		// Waits in real time, up to 350 × 100 ms = 35 s, for the dialog shown when no answer
		// arrives; idling the looper lets posted work run.
		for (int i = 0; i < 350 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.current_location_emergency_question), shadowOf(offer).getMessage().toString());

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("010-1234", sms.getDestinationAddress());
		// The SMS goes to the stored phone number and starts with the emergency location request
		// prefix.
		assertTrue(sms.getText().startsWith(Constants.PREFIX_CHILDREN_EMERGENCY_LOCATION_REQ));
	}

	private static View row(MyChildrenActivity main) {
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		// A null convertView makes the adapter build a new row on each call, so the row reflects
		// the current state.
		return lstChildren.getAdapter().getView(0, null, lstChildren);
	}
}
