/*
 * Delivers a SEND_TEXT request from Kid to this phone, which serves room-1 while no ChatActivity
 * is open, and follows the result: ChatReceiveTextActivity starts, its dialog shows sender, text,
 * room and members, and accepting opens ChatActivity on the stored room.
 */
package com.zallarix.chat.client.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.chat.server.processor.SendTextImpl;
import com.zallarix.mychildren.Phone;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatReceiveTextActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aTextForARoomNotOpenShowsItAndJoiningOpensTheRoom() throws Exception {
		String myID = Phone.install();
		String members = "{\"phone-1\":{\"USER_ID\":\"phone-1\",\"USER_PUSH_REGISTRATION_ID\":\"" + myID + "\",\"USER_NICK_NAME\":\"Dad\"},"
				+ "\"kid\":{\"USER_ID\":\"kid\",\"USER_PUSH_REGISTRATION_ID\":\"kid-push\",\"USER_NICK_NAME\":\"Kid\"}}";
		// Room opened by phone-1 with this phone's ID as push ID, stored the same way on the
		// server and the client side.
		com.zallarix.chat.server.database.Helper.addChatRoom(app, "room-1", "Dinner", myID, "phone-1", myID, "Dad");
		com.zallarix.chat.server.database.Helper.setChatRoomMember(app, "room-1", members);
		Helper.addChatRoom(app, "room-1", "Dinner", myID, "phone-1", myID, "Dad");
		Helper.setChatRoomMember(app, "room-1", members);

		// A request as the server's processor reads it: PROCESSOR holds SendTextImpl's class name,
		// COMMAND is SEND_TEXT and the sender is kid.
		JSONObject kidSends = new JSONObject().put("MESSAGE_ID", 1L).put("PROCESSOR", SendTextImpl.class.getCanonicalName())
				.put("COMMAND", "SEND_TEXT").put("REQUESTER_PUSH_REGISTRATION_ID", "kid-push").put("ROOM_ID", "room-1").put("USER_ID", "kid")
				.put("USER_PUSH_REGISTRATION_ID", "kid-push").put("USER_NICK_NAME", "Kid").put("TEXT", "Can I stay longer?").put("TYPE", "USER");
		GCMIntentService.deliveryMessage(app, "1", "REQUEST_MESSAGE", kidSends, myID);
		Phone.runStartedServices();

		// No room screen is open, so the text arrives as a start of ChatReceiveTextActivity rather
		// than a message inside a room.
		Intent received = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatReceiveTextActivity.class.getName(), received.getComponent().getClassName());
		Robolectric.buildActivity(ChatReceiveTextActivity.class, received).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(dialog).getMessage().toString();
		// The dialog begins with "[Kid] text" and names the room title and the members by
		// nickname.
		assertTrue(shown, shown.startsWith("[Kid] Can I stay longer?") && shown.contains("[Room] Dinner") && shown.contains("[Members] Dad, Kid"));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent join = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), join.getComponent().getClassName());
		// Joining opens the stored room with ALREADY_CHAT_ROOM rather than creating a new one.
		assertTrue(join.getBooleanExtra("ALREADY_CHAT_ROOM", false));
		assertEquals("room-1", join.getStringExtra("ROOM_ID"));
	}
}
