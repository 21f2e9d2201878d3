/*
 * Robolectric tests for GCMIntentService: registering an install, spreading a changed push ID to
 * linked phones, running request processors, routing responses back to the waiting request and
 * showing plain messages. Each test prepares the Helper database, delivers messages with
 * GCMIntentService.deliveryMessage and calls Phone.runStartedServices before checking the
 * database, broadcasts and started activities.
 */
package com.altato.mychildren;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theMainScreenRegistersANewInstall() {
		Robolectric.buildActivity(MyChildrenActivity.class).setup();
		Phone.runStartedServices();

		String registrationID = GCMRegistrar.getRegistrationId(app);
		// Setting up the main screen must leave a non-empty registration ID.
		assertFalse("".equals(registrationID));
		// GCMIntentService reports the same ID that GCMRegistrar holds.
		assertEquals(registrationID, GCMIntentService.getRegistrationID(app));
	}

	@Test
	public void aChangedIDIsSentToEachChildAndParentAndKeptAsAlarm() throws Exception {
		Phone.install();
		// This phone's own record starts with an old push ID, so registering yields a changed one
		// that has to be spread.
		Helper.addMe(app, Phone.DEVICE_ID, "old-push-id");
		Helper.addChildren(app, "child-1", "", "Tom", "", "child-push");
		Helper.addParent(app, "parent-1", "parent-push");

		GCMRegistrar.register(app);
		Phone.runStartedServices();

		List<String> refreshed = new ArrayList<String>();
		for (MyChildren.Alarm alarm : Helper.getAlarmList(app)) {
			// Each queued alarm becomes "pushID REFRESH_TYPE", the type read from the alarm's JSON
			// message.
			refreshed.add(alarm.pushRegistrationID + " " + new JSONObject(alarm.message).getString("REFRESH_TYPE"));
		}
		assertEquals(2, refreshed.size());
		// The child is told that a PARENT changed and the parent that CHILDREN changed, one alarm
		// each and none beyond those two.
		assertTrue(refreshed.contains("child-push PARENT"));
		assertTrue(refreshed.contains("parent-push CHILDREN"));
	}

	@Test
	public void aRequestRunsItsProcessorOnThePhoneHoldingTheID() throws Exception {
		String myID = Phone.install();
		Helper.addChildren(app, "child-1", "", "Tom", "", "child-old");
		Helper.addParent(app, "parent-1", "parent-old");

		JSONObject children = new JSONObject().put("PROCESSOR", "RefreshMeImpl").put("REFRESH_TYPE", "CHILDREN")
				.put("CHILDREN_ID", "child-1").put("PUSH_REGISTRATION_ID", "child-new");
		JSONObject parent = new JSONObject().put("PROCESSOR", "RefreshMeImpl").put("REFRESH_TYPE", "PARENT")
				.put("PARENT_ID", "parent-1").put("PUSH_REGISTRATION_ID", "parent-new");
		// Both requests address myID, so each is accepted and its RefreshMeImpl processor stores
		// the new push ID for the given child or parent.
		assertTrue(GCMIntentService.deliveryMessage(app, "1", "REQUEST_MESSAGE", children, myID));
		assertTrue(GCMIntentService.deliveryMessage(app, "2", "REQUEST_MESSAGE", parent, myID));
		// A target ID this phone was never given is refused with false.
		assertFalse(GCMIntentService.deliveryMessage(app, "6", "REQUEST_MESSAGE", parent, "never-issued"));
		Phone.runStartedServices();

		assertEquals("child-new", Helper.getChildren(app, "child-1").pushRegistrationID);
		assertEquals("parent-new", Helper.getParentList(app).get(0).pushRegistrationID);
	}

	@Test
	public void aReplyReachesTheWaitingRequester() throws Exception {
		String myID = Phone.install();
		final List<String> answers = new ArrayList<String>();

		// Request 77 waits with a listener; only a response carrying the same MESSAGE_ID should
		// reach it.
		PushRequester.getDefault().request(77L, "REQUEST_MESSAGE", new JSONObject().put("PROCESSOR", "RefreshMeImpl").put("REFRESH_TYPE", "").put("PUSH_REGISTRATION_ID", "").toString(),
				app, myID, new PushRequester.OnPushResponseListener() {
					@Override
					public void onPushResponse(boolean result, boolean smsFallback, String responseMessage) {
						answers.add(result + " " + smsFallback + " " + responseMessage);
					}
				});
		Phone.runStartedServices();
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction("android.intent.action.mychildren.response")) {
				// The response receiver only accepts broadcasts from senders that hold the
				// C2D_MESSAGE permission.
				assertEquals(Manifest.permission.C2D_MESSAGE, receiver.broadcastPermission);
			}
		}

		// MESSAGE_ID 76 matches no waiting request and must be dropped; 77 matches.
		GCMIntentService.deliveryMessage(app, "3", "RESPONSE_MESSAGE", new JSONObject().put("MESSAGE_ID", 76L), myID);
		GCMIntentService.deliveryMessage(app, "4", "RESPONSE_MESSAGE", new JSONObject().put("MESSAGE_ID", 77L), myID);
		Phone.runStartedServices();

		assertEquals(1, answers.size());
		// Result true, no SMS fallback, and the response JSON as the message text.
		assertEquals("true false {\"MESSAGE_ID\":77}", answers.get(0));
		for (Intent response : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.mychildren.response".equals(response.getAction())) {
				// Response broadcasts are limited to this app's package.
				assertEquals(app.getPackageName(), response.getPackage());
			}
		}
	}

	@Test
	public void aSimpleMessageOpensWakeAlert() {
		String myID = Phone.install();

		// The text of a SIMPLE_MESSAGE goes straight to WakeAlert, titled MyChildren.
		GCMIntentService.deliveryMessage(app, "5", "SIMPLE_MESSAGE", "Dinner is ready", myID);
		Phone.runStartedServices();

		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(WakeAlert.class.getName(), alert.getComponent().getClassName());
		assertEquals("MyChildren", alert.getStringExtra("title"));
		assertEquals("Dinner is ready", alert.getStringExtra("msg"));
	}
}
