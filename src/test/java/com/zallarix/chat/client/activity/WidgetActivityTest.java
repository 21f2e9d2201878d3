/*
 * Tests WidgetActivity's room dialogs reached from the home-screen widget and from the main menu:
 * listing rooms, the empty list with Create and Close, creating a room that opens in ChatActivity
 * and leads to ChatInviteActivity, and deleting rooms. Rooms are placed in the client's Helper
 * database and, where the server has to answer, in the server's as well; settle runs the work
 * between a click and the asserts.
 */
package com.zallarix.chat.client.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.chat.client.WidgetProvider;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.MyChildrenActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Pushes and the handler's delayed steps (500 ms before entering, 100 ms between deletes). */
	private static void settle() {
		for (int i = 0; i < 3; i++) {
			Phone.runStartedServices();
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void theWidgetShowsTheRooms() {
		String myID = Phone.install();
		Helper.addChatRoom(app, "room-1", "Dinner", myID, "mom", myID, "Mom");
		Helper.setChatRoomMember(app, "room-1", "{\"mom\":{\"USER_ID\":\"mom\",\"USER_PUSH_REGISTRATION_ID\":\"x\",\"USER_NICK_NAME\":\"Mom\"}}");
		Helper.addChatRoom(app, "room-2", "Picnic", myID, "kid", myID, "Kid");
		Helper.setChatRoomMember(app, "room-2", "{\"kid\":{\"USER_ID\":\"kid\",\"USER_PUSH_REGISTRATION_ID\":\"x\"}}");

		// Clicking the widget's chat image starts WidgetActivity with COMMAND SHOW_CHAT_ROOM_LIST.
		int widgetID = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_chat_layout);
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetID).findViewById(R.id.imgChat).performClick();
		Intent showList = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), showList.getComponent().getClassName());
		assertEquals("SHOW_CHAT_ROOM_LIST", showList.getStringExtra("COMMAND"));

		Robolectric.buildActivity(WidgetActivity.class, showList).setup();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// Only two rooms exist, so the first two items are all of them; sorting keeps the checks
		// independent of list order.
		String[] rooms = { String.valueOf(items[0]), String.valueOf(items[1]) };
		Arrays.sort(rooms);
		// (?s) lets . cross line breaks inside an item; the opened time must have the form
		// yyyy-MM-dd HH:mm.
		assertTrue(rooms[0], rooms[0].matches("(?s).*\\[Room\\] Dinner.*\\[Opened\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*\\[Opener\\] Mom.*\\[Members\\] Mom.*"));
		// room-2's only member has no nickname, and the room is still listed.
		assertTrue(rooms[1], rooms[1].contains("[Room] Picnic"));
	}

	@Test
	public void theChatMenuShowsNoRoomWithCreateAndClose() {
		Phone.install();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		// The chat menu item starts the same WidgetActivity.
		shadowOf(main).clickMenuItem(Constants.MENU_CHAT);
		Intent showList = shadowOf(main).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), showList.getComponent().getClassName());

		Robolectric.buildActivity(WidgetActivity.class, showList).setup();
		AlertDialog noRoom = ShadowAlertDialog.getLatestAlertDialog();
		// With no rooms the list dialog shows the none-room text and offers Create and Close.
		assertEquals(app.getString(R.string.chat_none_room), shadowOf(noRoom).getMessage().toString());
		assertEquals("Create", noRoom.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Close", noRoom.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void aNewRoomWithItsTitleAndNickNameOpensInChatActivityAndInvites() {
		Phone.installAsOwnChild();
		Robolectric.buildActivity(WidgetActivity.class, new Intent().putExtra("COMMAND", "SHOW_CHAT_ROOM_LIST")).setup();
		// Create opens the new-room dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of that dialog is picked, then children 1 and 2 of its form get the title and the
		// nickname.
		shadowOf(create).clickOnItem(0);
		LinearLayout form = (LinearLayout) shadowOf(create).getView();
		((EditText) form.getChildAt(1)).setText("Dinner");
		((EditText) form.getChildAt(2)).setText("Dad");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		// Once the create request is answered, ChatActivity is started for the new room.
		Intent enter = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), enter.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, enter).setup().get();
		String header = ((TextView) chat.findViewById(R.id.txtChatRoom)).getText().toString();
		// The creator is both opener and only member, under the nickname typed.
		assertTrue(header, header.contains("[Room] Dinner") && header.contains("[Opener] Dad") && header.contains("[Members] Dad"));
		// A further settle leads from the new room to ChatInviteActivity.
		settle();
		assertEquals(ChatInviteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingLeavesEachRoomClosesTheOwnOneAndRemovesThem() {
		String myID = Phone.install();
		String me = "{\"phone-1\":{\"USER_ID\":\"phone-1\",\"USER_PUSH_REGISTRATION_ID\":\"" + myID + "\",\"USER_NICK_NAME\":\"Dad\"}}";
		// Two rooms on both sides, one opened by this phone's user and one by mom, with Dad as the
		// only server member of each.
		for (String opener : new String[] { "phone-1", "mom" }) {
			com.zallarix.chat.server.database.Helper.addChatRoom(app, opener + "-room", "Room", myID, opener, myID, opener);
			com.zallarix.chat.server.database.Helper.setChatRoomMember(app, opener + "-room", me);
			Helper.addChatRoom(app, opener + "-room", "Room", myID, opener, myID, opener);
		}
		Robolectric.buildActivity(WidgetActivity.class, new Intent().putExtra("COMMAND", "SHOW_CHAT_ROOM_LIST")).setup();
		// The neutral button opens the delete list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();

		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		// Both rooms are checked before confirming.
		shadowOf(delete).clickOnItem(0);
		shadowOf(delete).clickOnItem(1);
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		// All client rooms go; the own room is removed from the server, mom's room only loses Dad
		// and is left with {}, and the list falls back to the no-room dialog.
		assertEquals(0, Helper.getChatRoomList(app).size());
		assertNull(com.zallarix.chat.server.database.Helper.getChatRoom(app, "phone-1-room"));
		assertEquals("{}", com.zallarix.chat.server.database.Helper.getChatRoom(app, "mom-room").member);
		assertEquals(app.getString(R.string.chat_none_room), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
