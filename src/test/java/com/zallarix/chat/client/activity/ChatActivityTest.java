/*
 * Robolectric tests of ChatActivity's commands (send, invite, refresh, leave, forced leave, close)
 * against one room kept in both the chat server's and the client's Helper database on a single
 * phone. Each test opens the room with openRoom, calls a command handler, settles, then checks
 * toasts, the server's member JSON, the client's stored messages and the header text.
 */
package com.zallarix.chat.client.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.Manifest;
import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String myID;

	/** Pushes, given time to come back on a busy machine, and the handler's delayed steps. */
	private static void settle() {
		// Repeating lets work started in one round finish in a later one.
		for (int i = 0; i < 3; i++) {
			Phone.runStartedServices();
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
	}

	private String member(String userID, String pushID, String nickName) {
		// One entry of the member JSON object keyed by user ID; e.g. member("kid", "kid-push",
		// "Kid") gives
		// "kid":{"USER_ID":"kid","USER_PUSH_REGISTRATION_ID":"kid-push","USER_NICK_NAME":"Kid"}.
		return "\"" + userID + "\":{\"USER_ID\":\"" + userID + "\",\"USER_PUSH_REGISTRATION_ID\":\"" + pushID + "\",\"USER_NICK_NAME\":\"" + nickName + "\"}";
	}

	/**
	 * Room "room-1" served by this phone and opened by openerID, with Dad (this phone's user), Mom
	 * (on this phone too) and Kid as members; on the server Mom alone when meOnServer is false.
	 * Dad has the room open.
	 */
	private ChatActivity openRoom(String openerID, boolean meOnServer) {
		// Dad and Mom both use myID as push ID, so pushes for either arrive on this phone.
		myID = Phone.installAsOwnChild();
		String members = "{" + member("phone-1", myID, "Dad") + "," + member("mom", myID, "Mom") + "," + member("kid", "kid-push", "Kid") + "}";
		com.zallarix.chat.server.database.Helper.addChatRoom(app, "room-1", "Dinner", myID, openerID, myID, "Mom");
		// The server's member list decides who may act; with meOnServer false it holds Mom only,
		// which the last test uses to get refusals.
		com.zallarix.chat.server.database.Helper.setChatRoomMember(app, "room-1", meOnServer ? members : "{" + member("mom", myID, "Mom") + "}");
		// The client's copy always lists all three, as for a room already joined.
		Helper.addChatRoom(app, "room-1", "Dinner", myID, openerID, myID, "Mom");
		Helper.setChatRoomMember(app, "room-1", members);
		// ALREADY_CHAT_ROOM opens the stored room rather than creating one, and the user extras
		// make Dad the acting user.
		Intent room = new Intent().putExtra("ALREADY_CHAT_ROOM", true).putExtra("ROOM_ID", "room-1").putExtra("USER_ID", "phone-1")
				.putExtra("USER_PUSH_REGISTRATION_ID", myID).putExtra("USER_NICK_NAME", "Dad");
		return Robolectric.buildActivity(ChatActivity.class, room).setup().get();
	}

	private static String header(ChatActivity chat) {
		return ((TextView) chat.findViewById(R.id.txtChatRoom)).getText().toString();
	}

	private static List<String> shownMessages(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.lstChatMessage);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((ChatRoom.Message) list.getAdapter().getItem(i)).text);
		}
		return texts;
	}

	@Test
	public void aTextAppearsInTheRoomAndAnEmptyOneAsksForText() {
		ChatActivity chat = openRoom("mom", true);
		// An empty edit field only shows a toast; idling the main looper lets the toast post.
		chat.onSendText(null);
		ShadowLooper.idleMainLooper();
		assertEquals("Please input text.", ShadowToast.getTextOfLatestToast());

		((EditText) chat.findViewById(R.id.edtChatMessage)).setText("Home at six");
		chat.onSendText(null);
		settle();

		assertTrue(shownMessages(chat).contains("Home at six"));
		// The text is stored in the client's message list for room-1, and the field is cleared
		// afterwards.
		assertEquals("Home at six", Helper.getMessageList(app, "room-1").get(0).text);
		assertEquals("", ((EditText) chat.findViewById(R.id.edtChatMessage)).getText().toString());
	}

	@Test
	public void anInviteeGetsChatInviteActivityAndAcceptingEntersTheRoom() {
		ChatActivity chat = openRoom("mom", true);
		chat.onInviteUser(null);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the invite list is chosen; the room message below names it 'Me'.
		shadowOf(invite).clickOnItem(0);
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent request = shadowOf(app).peekNextStartedService();
		// The invite request may already have been handled (null) or still be queued; if queued it
		// must carry INVITE_USER_LIST.
		assertTrue(request == null || request.getStringExtra("REQUEST_MESSAGE").contains("INVITE_USER_LIST"));
		settle();

		assertTrue(shownMessages(chat).contains("'Me' invited by Dad."));
		assertEquals("Invited 'Me'.", ShadowToast.getTextOfLatestToast());
		// The invitee's push ID leads to this phone, so the invitation opens ChatInviteActivity
		// here.
		Intent invited = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatInviteActivity.class.getName(), invited.getComponent().getClassName());

		Robolectric.buildActivity(ChatInviteActivity.class, invited).setup();
		// Accepting starts ChatActivity for room-1 with the invitee listed under "No name".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent entered = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), entered.getComponent().getClassName());
		assertEquals("room-1", entered.getStringExtra("ROOM_ID"));
		assertTrue(entered.getStringExtra("MEMBER").contains("\"No name\""));
	}

	@Test
	public void refreshShowsTheServersMembers() {
		ChatActivity chat = openRoom("mom", true);
		// Only the server's members change, adding Gran, so the new header can only come from the
		// server's answer.
		com.zallarix.chat.server.database.Helper.setChatRoomMember(app, "room-1", "{" + member("phone-1", myID, "Dad") + "," + member("mom", myID, "Mom") + "," + member("gran", "gran-push", "Gran") + "}");
		chat.onRefreshChatRoom(null);
		settle();

		assertTrue(header(chat), header(chat).endsWith("[Members] Dad, Mom, Gran"));
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Chat broadcasts are limited to this app's package, and ChatActivity's own receivers
			// require senders to hold C2D_MESSAGE.
			if (sent.getAction().startsWith("android.intent.action.chat.")) {
				assertEquals(app.getPackageName(), sent.getPackage());
			}
		}
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver.getClass().getEnclosingClass() == ChatActivity.class) {
				assertEquals(Manifest.permission.C2D_MESSAGE, receiver.broadcastPermission);
			}
		}
	}

	@Test
	public void leavingTakesTheUserOutOfTheRoom() {
		ChatActivity chat = openRoom("mom", true);
		chat.onUserLeave(null);
		settle();

		// Leaving removes phone-1 from the server's member JSON, posts a room message and hides
		// the send bar.
		assertFalse(com.zallarix.chat.server.database.Helper.getChatRoom(app, "room-1").member.contains("phone-1"));
		assertTrue(shownMessages(chat).contains("Dad left the room."));
		assertEquals(View.GONE, chat.findViewById(R.id.layoutSendText).getVisibility());
	}

	@Test
	public void aForcedLeaveAskedByAMemberIsConfirmedByTheOpener() {
		ChatActivity chat = openRoom("mom", true);
		chat.onUserLeaveForce(null);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 picks Kid, third after Dad and Mom; the request goes to the opener Mom, whose
		// push ID is this phone, so the confirmation activity opens here.
		shadowOf(choose).clickOnItem(2);
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		Intent confirm = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatUserLeaveForceActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("kid", confirm.getStringExtra("LEAVE_FORCE_USER_ID"));
		Robolectric.buildActivity(ChatUserLeaveForceActivity.class, confirm).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		// After confirmation the server drops kid, the room shows the removal and the header lists
		// the remaining members.
		assertFalse(com.zallarix.chat.server.database.Helper.getChatRoom(app, "room-1").member.contains("kid"));
		assertTrue(shownMessages(chat).contains("Kid was removed from the room."));
		assertTrue(header(chat), header(chat).endsWith("[Members] Dad, Mom"));
	}

	@Test
	public void theOpenerClosesTheRoom() {
		// Here this phone's user is the opener, so closing is allowed.
		ChatActivity chat = openRoom("phone-1", true);
		chat.onCloseRoom(null);
		settle();

		// The client's room status becomes CLOSE and the send bar is hidden, as after leaving.
		assertEquals("CLOSE", Helper.getChatRoom(app, "room-1").status);
		assertTrue(shownMessages(chat).contains("The chat room is closed."));
		assertTrue(header(chat), header(chat).contains(" - closed"));
		assertEquals(View.GONE, chat.findViewById(R.id.layoutSendText).getVisibility());
	}

	@Test
	public void theServerAnswersNoEntranceUserNoOpenerUserAndNoRoom() {
		// The server knows only Mom in this room, so its answers for Dad are refusals.
		ChatActivity chat = openRoom("mom", false);
		((EditText) chat.findViewById(R.id.edtChatMessage)).setText("Hello");
		chat.onSendText(null);
		settle();
		assertEquals("You are not a member of the chat room.", ShadowToast.getTextOfLatestToast());

		// Mom is the opener, so Dad's close is refused too.
		chat.onCloseRoom(null);
		settle();
		assertEquals("Only the opener can close the chat room.", ShadowToast.getTextOfLatestToast());

		// With the server's room gone, a refresh reports it missing and the header is marked
		// closed.
		com.zallarix.chat.server.database.Helper.delChatRoom(app, "room-1");
		chat.onRefreshChatRoom(null);
		settle();
		assertEquals("The chat room does not exist.", ShadowToast.getTextOfLatestToast());
		assertTrue(header(chat), header(chat).contains(" - closed"));
	}
}
