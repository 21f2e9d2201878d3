/*
 * Static helpers for the Android chat client. The request methods put a command into a JSON
 * message with a MESSAGE_ID, the server processor's class name, the COMMAND and room and user
 * fields. They send it through PushRequester to the room server's push registration ID and hand
 * the reply to a listener object built for that command. The dialog methods build AlertDialogs for
 * creating rooms, inviting, accepting invitations, reading new messages and forced leaves, and
 * their buttons lead into the request methods. A chat member history is kept as one JSON object in
 * the "pref" SharedPreferences under CHAT_MEMBER_HISTORY; updateChatMemberHistory writes it and
 * getChatUserList merges it with the parent and child lists.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.Constants;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.client.activity.ChatActivity;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.chat.server.processor.ChatRoomImpl;
import com.zallarix.chat.server.processor.CloseRoomImpl;
import com.zallarix.chat.server.processor.SendTextImpl;
import com.zallarix.chat.server.processor.UserEntranceFinishImpl;
import com.zallarix.chat.server.processor.UserEntranceImpl;
import com.zallarix.chat.server.processor.UserLeaveImpl;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static, and implementing Constants lets its constants be used without
 * qualification.
 */
public class Client implements
		Constants
{

	/**
	 * 인텐트 필터 생성
	 */
	public static IntentFilter getIntentFilter(int priority, String... action)
	{
		// Every name in the varargs array becomes an action; a null array adds no actions but
		// still yields a filter with the given priority.
		IntentFilter intentFilter = new IntentFilter();

		if (action != null)
		{
			for (String actionName : action)
			{
				intentFilter.addAction(actionName);
			}
		}

		// Priority matters for ordered broadcasts such as the close-room one below: receivers with
		// higher priority get the intent first and can stop it.
		intentFilter.setPriority(priority);

		return intentFilter;
	}

	/**
	 * 방 닫힘 브로드 캐스트
	 */
	public static void sendCloseRoomBroadcast(Context context, String roomID)
	{
		// The room comes from the local database; if there is no row for roomID, no broadcast is
		// sent at all.
		ChatRoom chatRoom = Helper.getChatRoom(context, roomID);

		if (chatRoom != null)
		{
			Intent closeRoomIntent = new Intent("android.intent.action.chat.close_room");
			// Limiting the intent to this app's package keeps the room data in the extras from
			// reaching other apps' receivers.
			closeRoomIntent.setPackage(context.getPackageName());
			closeRoomIntent.putExtra("ROOM_ID", roomID);
			closeRoomIntent.putExtra("ROOM_TITLE", chatRoom.roomTitle);
			closeRoomIntent.putExtra("SERVER_PUSH_REGISTRATION_ID", chatRoom.serverPushRegistrationID);
			closeRoomIntent.putExtra("OPENER_USER_ID", chatRoom.openerUserID);
			closeRoomIntent.putExtra("OPENER_PUSH_REGISTRATION_ID", chatRoom.openerPushRegistrationID);
			closeRoomIntent.putExtra("OPENER_NICK_NAME", chatRoom.openerNickName);
			closeRoomIntent.putExtra("MEMBER", chatRoom.member);
			closeRoomIntent.putExtra("STATUS", chatRoom.status);
			closeRoomIntent.putExtra("REGIST_TIME", chatRoom.registTime);

			// Sent as an ordered broadcast, so receivers run one at a time in priority order,
			// matching filters built with getIntentFilter.
			context.sendOrderedBroadcast(closeRoomIntent, null);
		}
	}

	/**
	 * 채팅 대상자 이력 갱신
	 */
	public static void updateChatMemberHistory(Context context, String userID, String userPushRegistrationID, String userNickName)
	{
		// All three values are required; if any is null, the history is left as it is.
		if (userID != null && userPushRegistrationID != null && userNickName != null)
		{
			try
			{
				JSONObject userJSONObject = new JSONObject();
				userJSONObject.put("USER_ID", userID);
				userJSONObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
				userJSONObject.put("USER_NICK_NAME", userNickName);

				SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

				// The history is a single JSON object keyed by user ID, and "{}" stands in when
				// nothing has been stored yet.
				String chatMemberHistory = pref.getString("CHAT_MEMBER_HISTORY", "{}");

				JSONObject chatMemberJSONObject = new JSONObject(chatMemberHistory);

				// put replaces any earlier entry under the same ID, so each user appears once with
				// the latest values; storing user "A" with nickname "x" and then "y" leaves only
				// "y".
				chatMemberJSONObject.put(userID, userJSONObject);

				SharedPreferences.Editor editor = pref.edit();
				editor.putString("CHAT_MEMBER_HISTORY", chatMemberJSONObject.toString());
				// commit writes synchronously, so a getChatUserList call right after this sees the
				// new entry.
				editor.commit();
			}
			catch (Exception e)
			{
				// A stored history that is not valid JSON makes the JSONObject constructor throw;
				// the exception is only printed and nothing is written.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 채팅 대상자 리스트 생성
	 */
	public static Map<String, ChatUser> getChatUserList(Context context)
	{
		// The map is filled in three passes: parents, then children, then the stored history. A
		// later pass overwrites an entry with the same ID, and because the map is a LinkedHashMap,
		// an overwritten key keeps the position of its first insertion.
		ArrayList<MyChildren.Parent> myParentList = com.zallarix.mychildren.database.Helper.getParentList(context);
		ArrayList<MyChildren> myChildrenList = com.zallarix.mychildren.database.Helper.getChildrenList(context);

		Map<String, ChatUser> userList = new LinkedHashMap<String, ChatUser>();

		// The device ID is compared with each ID so that the entry for this device is typed SELF
		// instead of PARENT, CHILD or USER.
		String myUserID = Util.getDeviceID(context);

		for (MyChildren.Parent parent : myParentList)
		{
			ChatUser chatUser = new ChatUser();
			chatUser.userType = myUserID.equals(parent.parentID) ? ChatUser.UserType.SELF : ChatUser.UserType.PARENT;
			chatUser.userID = parent.parentID;
			chatUser.userPushRegistrationID = parent.pushRegistrationID;
			// Parents get a fixed resource string as their nickname, not a stored name; a history
			// entry for the same ID later replaces it.
			chatUser.userNickName = context.getString(R.string.chat_invite_user);

			userList.put(parent.parentID, chatUser);
		}

		for (MyChildren myChildren : myChildrenList)
		{
			ChatUser chatUser = new ChatUser();
			chatUser.userType = myUserID.equals(myChildren.childrenID) ? ChatUser.UserType.SELF : ChatUser.UserType.CHILD;
			chatUser.userID = myChildren.childrenID;
			chatUser.userPushRegistrationID = myChildren.pushRegistrationID;
			chatUser.userNickName = myChildren.childrenName;

			userList.put(myChildren.childrenID, chatUser);
		}

		try
		{
			SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

			String chatMemberHistory = pref.getString("CHAT_MEMBER_HISTORY", "{}");

			JSONObject chatMemberJSONObject = new JSONObject(chatMemberHistory);

			JSONArray jsonArray = chatMemberJSONObject.names();

			// names() returns null for an empty object, so the null check makes the default "{}"
			// produce no iterations.
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
			{
				JSONObject userJSONObject = chatMemberJSONObject.getJSONObject(jsonArray.getString(i));

				ChatUser chatUser = new ChatUser();
				chatUser.userID = userJSONObject.getString("USER_ID");
				chatUser.userPushRegistrationID = userJSONObject.getString("USER_PUSH_REGISTRATION_ID");
				chatUser.userNickName = userJSONObject.getString("USER_NICK_NAME");
				// A history entry keeps the type already given by the parent or child pass;
				// otherwise it is SELF for this device and USER for anyone else. For example,
				// child "C1" found in the history stays CHILD, but its push ID and nickname become
				// the history values.
				chatUser.userType = userList.containsKey(chatUser.userID) ? userList.get(chatUser.userID).userType : (myUserID.equals(chatUser.userID) ? ChatUser.UserType.SELF
						: ChatUser.UserType.USER);

				userList.put(chatUser.userID, chatUser);
			}
		}
		catch (Exception e)
		{
			// A bad entry stops the merge at that point; entries merged before it stay, and the
			// partly merged map is still returned.
			e.printStackTrace();
		}

		return userList;
	}

	/**
	 * 방 생성
	 */
	public static void createRoom(final boolean afterFinish, final CommonActivity commonActivity,
			final String serverPushRegistrationID, final String userPushRegistrationID)
	{
		// The dialog rows, the checkedItems array and userList share the same index order, so row
		// i, checkedItems[i] and userList.get(i) are always the same user.
		Map<String, ChatUser> chatUserList = getChatUserList(commonActivity);

		final List<ChatUser> userList = new ArrayList<ChatUser>();

		for (Map.Entry<String, ChatUser> chatUserEntry : chatUserList.entrySet())
		{
			userList.add(chatUserEntry.getValue());
		}

		Spanned[] items = new Spanned[userList.size()];

		for (int i = 0; i < userList.size(); i++)
		{
			ChatUser chatUser = userList.get(i);

			// A null Locale formats without localization; each row reads "[type] nickname" in
			// small text, with the type text coming from displayName.
			items[i] = Html.fromHtml(String.format((Locale) null, "<small><b>[%s]</b> %s</small>",
					chatUser.userType.displayName(commonActivity),
					chatUser.userNickName));
		}

		SharedPreferences pref = commonActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);

		// The last saved nickname is prefilled into the nickname field, and "" is used when none
		// has been saved.
		String chatNickName = pref.getString("CHAT_NICK_NAME", "");

		LinearLayout layoutInviteAndNickName = new LinearLayout(commonActivity);
		layoutInviteAndNickName.setOrientation(LinearLayout.VERTICAL);

		final EditText edtInviteText = new EditText(commonActivity);
		edtInviteText.setHint(R.string.chat_invite_input_text);
		edtInviteText.setSingleLine(true);
		// The invite text field stays hidden until at least one user is checked in the list.
		edtInviteText.setVisibility(View.GONE);

		final EditText edtRoomTitle = new EditText(commonActivity);
		edtRoomTitle.setHint(R.string.chat_input_room_title);
		edtRoomTitle.setSingleLine(true);

		final EditText edtNickName = new EditText(commonActivity);
		edtNickName.setText(chatNickName);
		edtNickName.setHint(R.string.chat_input_nick_name);
		edtNickName.setSingleLine(true);

		layoutInviteAndNickName.addView(edtInviteText);
		layoutInviteAndNickName.addView(edtRoomTitle);
		layoutInviteAndNickName.addView(edtNickName);

		// The dialog writes each toggle into this array, which is why the listener below can scan
		// it and CreateRoomClickListener can read the final selection.
		final boolean[] checkedItems = new boolean[items.length];

		final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
				.setTitle(Html.fromHtml(commonActivity.getString(R.string.chat_create_room_title)))
				.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// Any checked row shows the invite text field; when the last row is
						// unchecked, the loop finds none and the field is hidden again.
						for (int i = 0; i < checkedItems.length; i++)
						{
							if (checkedItems[i])
							{
								edtInviteText.setVisibility(View.VISIBLE);
								return;
							}
						}

						edtInviteText.setVisibility(View.GONE);
					}
				})
				.setView(layoutInviteAndNickName)
				.setPositiveButton(R.string.chat_entrance_room, null)
				.setNegativeButton(R.string.chat_close, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// With afterFinish set, closing the dialog also finishes the hosting
						// activity, for callers that opened it only to show this dialog.
						if (afterFinish)
						{
							commonActivity.finish();
						}
					}
				})
				.setCancelable(false)
				.show();

		// getButton returns null until show() has run, so the listener is attached afterwards. A
		// listener set on the button this way replaces the builder's handler, so a click no longer
		// dismisses the dialog on its own and CreateRoomClickListener receives the dialog to
		// handle that itself.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CreateRoomClickListener(commonActivity,
				edtRoomTitle, edtNickName, pref, userPushRegistrationID, serverPushRegistrationID, edtInviteText, checkedItems,
				userList, afterFinish, alertDialog));
	}

	/**
	 * 방 입장
	 */
	public static void entranceRoom(final DialogInterface callDialog, final CommonActivity commonActivity, final String roomID,
			String serverPushRegistrationID, String userID, final String userPushRegistrationID, final String userNickName, final String inviteText,
			final String inviteUserListString)
	{
		// 방 입장 요청
		final long messageID = System.currentTimeMillis();
		// The current time in milliseconds serves as the message ID; the same value goes into
		// MESSAGE_ID and is passed to the requester.
		JSONObject jsonObject = new JSONObject();

		try
		{
			// A JSONException from any put is swallowed, and whatever fields were added before it
			// are still sent.
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", UserEntranceImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.USER_ENTRANCE);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			jsonObject.put("USER_NICK_NAME", userNickName);
			// REQUESTER_PUSH_REGISTRATION_ID is set to the user's own push ID.
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// The shared requester is used here, with the activity's commonHandler.
		// EnterRoomResponseListener receives the calling dialog and the invite text and list, so
		// work that depends on the server's reply is done there and not here.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, commonActivity, commonActivity.commonHandler, serverPushRegistrationID,
				new EnterRoomResponseListener(commonActivity, roomID, callDialog, userID, userPushRegistrationID, userNickName,
						inviteText, inviteUserListString), null);
	}

	/**
	 * 방 입장 완료
	 */
	public static void entranceFinishRoom(final CommonActivity commonActivity, String roomID,
			String serverPushRegistrationID, String userID, final String userPushRegistrationID, final String userNickName,
			final PushRequester.OnPushResponseListener onPushResponseListener)
	{
		// 방 입장 완료 요청
		final long messageID = System.currentTimeMillis();
		// The message has the same fields as the entrance request but uses the
		// USER_ENTRANCE_FINISH command and its processor.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", UserEntranceFinishImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.USER_ENTRANCE_FINISH);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			jsonObject.put("USER_NICK_NAME", userNickName);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// This call uses a fresh requester from newInstance() and the request variant with no
		// handler. The caller's listener is wrapped in ChatRoomPushResponseListener together with
		// the room ID.
		PushRequester.newInstance().request(messageID, "REQUEST_MESSAGE", message, commonActivity, serverPushRegistrationID,
				new ChatRoomPushResponseListener(commonActivity, roomID, onPushResponseListener));
	}

	/**
	 * 사용자 초대하기
	 */
	public static void inviteUser(final CommonActivity commonActivity)
	{
		// The candidates come from getChatUserList in its merged order, including the SELF entry
		// if there is one.
		Map<String, ChatUser> chatUserList = Client.getChatUserList(commonActivity);

		final List<ChatUser> userList = new ArrayList<ChatUser>();

		for (Map.Entry<String, ChatUser> chatUserEntry : chatUserList.entrySet())
		{
			userList.add(chatUserEntry.getValue());
		}

		// With no candidates, only an informational dialog is shown and no invite dialog is built.
		if (userList.size() == 0)
		{
			new AlertDialog.Builder(commonActivity)
					.setTitle(R.string.chat_invite_title)
					.setMessage(R.string.chat_invite_no_user_message)
					.setNegativeButton(R.string.chat_invite_cancel, null)
					.show();

			return;
		}

		Spanned[] items = new Spanned[userList.size()];

		for (int i = 0; i < userList.size(); i++)
		{
			ChatUser chatUser = userList.get(i);

			items[i] = Html.fromHtml(String.format((Locale) null, "<small><b>[%s]</b> %s</small>",
					chatUser.userType.displayName(commonActivity),
					chatUser.userNickName));
		}

		// The dialog's only view is this invite text field; it stays visible, unlike the one in
		// createRoom.
		final EditText edtInviteText = new EditText(commonActivity);
		edtInviteText.setHint(R.string.chat_invite_input_text);
		edtInviteText.setSingleLine(true);

		final boolean[] checkedItems = new boolean[items.length];

		final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
				.setTitle(R.string.chat_invite_title)
				.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// The Invite button is enabled only while at least one row is checked,
						// judged from the array the dialog keeps up to date.
						boolean leastOneInvite = false;

						for (int i = 0; i < checkedItems.length; i++)
						{
							if (checkedItems[i])
							{
								leastOneInvite = true;
								break;
							}
						}

						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(leastOneInvite);
					}
				})
				.setView(edtInviteText)
				.setPositiveButton(R.string.chat_invite, null)
				.setNegativeButton(R.string.chat_invite_cancel, null)
				.show();

		// The button starts disabled because no row is checked yet; it must be looked up after
		// show(), and the click listener then replaces the one that would dismiss the dialog.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new InviteClickListener(commonActivity, edtInviteText,
				checkedItems, userList, alertDialog));
	}

	/**
	 * 초대 통보 수신
	 */
	public static AlertDialog invitation(final CommonActivity commonActivity, final String roomID, String roomTitle,
			final String serverPushRegistrationID, String openerUserID, String openerPushRegistrationID, String openerNickName,
			String userID, String userPushRegistrationID, String userNickName,
			final String inviteUserID, final String invitePushRegistrationID, String inviteNickName, String inviteText)
	{
		// 채팅 대상자 이력 갱신
		Client.updateChatMemberHistory(commonActivity, openerUserID, openerPushRegistrationID, openerNickName);
		// Both the opener and the user named in the invitation are recorded, so they appear in
		// later invite lists.
		Client.updateChatMemberHistory(commonActivity, userID, userPushRegistrationID, userNickName);

		// The preferences are held in a final variable because the accept listener saves the
		// nickname into them.
		final SharedPreferences pref = commonActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);

		String chatNickName = pref.getString("CHAT_NICK_NAME", "");

		final EditText edtNickName = new EditText(commonActivity);
		edtNickName.setText(chatNickName);
		edtNickName.setHint(R.string.chat_input_nick_name);
		edtNickName.setSingleLine(true);

		// The message shows the inviting user's nickname, then the room title, the time this
		// device shows the dialog (not a time carried in the invitation), the invite text and a
		// nickname prompt, all as HTML.
		String inviteMessage = new StringBuilder(String.format((Locale) null, commonActivity.getString(R.string.chat_room_invite_user_format), userNickName))
				.append("<br/><br/>")
				.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font><br/></small>",
						commonActivity.getString(R.string.chat_room_title), roomTitle))
				.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font><br/></small>",
						commonActivity.getString(R.string.chat_invite_date), DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date())))
				.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font><br/><br/></small>",
						commonActivity.getString(R.string.chat_invite_text), inviteText))
				.append(commonActivity.getString(R.string.chat_input_nick_name)).toString();

		final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
				.setTitle(R.string.chat_invite_title)
				.setMessage(Html.fromHtml(inviteMessage))
				.setView(edtNickName)
				.setPositiveButton(R.string.chat_invite_accept, null)
				.setNegativeButton(R.string.chat_invite_reject, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Rejecting only finishes the activity; no request is sent.
						commonActivity.finish();
					}
				})
				.setCancelable(false)
				.show();

		// The Accept listener is attached after show() so that a click does not dismiss the dialog
		// automatically; the dialog is passed on to entranceRoom.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				String nickName = edtNickName.getText().toString();

				// An empty nickname falls back to the no-name string, which is used for this
				// entrance but never saved, so the stored nickname stays as it was. Entrance is
				// then requested as inviteUserID with its push ID, an empty invite text and an
				// empty invite list "{}".
				if ("".equals(nickName))
				{
					nickName = commonActivity.getString(R.string.chat_no_name);
				}
				else
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("CHAT_NICK_NAME", nickName);
					editor.commit();
				}

				// 방 입장 요청
				Client.entranceRoom(alertDialog, commonActivity, roomID, serverPushRegistrationID, inviteUserID, invitePushRegistrationID, nickName, "", "{}");
			}
		});

		// The dialog is returned already shown.
		return alertDialog;
	}

	/**
	 * 새 메시지 수신
	 */
	public static AlertDialog receiveText(final CommonActivity commonActivity, String roomID, String userID,
			String userPushRegistrationID, String userNickName, String text, String type)
	{
		// 채팅 대상자 이력 갱신
		Client.updateChatMemberHistory(commonActivity, userID, userPushRegistrationID, userNickName);

		// If the room is not in the local database, the activity is finished and null is returned,
		// with no dialog.
		final ChatRoom chatRoom = Helper.getChatRoom(commonActivity, roomID);

		if (chatRoom == null)
		{
			commonActivity.finish();
			return null;
		}

		try
		{
			// The stored open time is parsed with seconds and shown only to the minute; a parse
			// failure lands in the catch below.
			Date openTime = DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", chatRoom.registTime);
			String dispOpenTime = DateFormatUtil.format("yyyy-MM-dd HH:mm", openTime);

			String member = "";

			// CHAT_ROOM member data is a JSON object whose values each hold USER_NICK_NAME.
			// Nicknames are joined with ", " and no separator after the last one, so members a, b
			// and c give "a, b, c".
			JSONObject memberJSONObject = new JSONObject(chatRoom.member);

			JSONArray jsonArray = memberJSONObject.names();

			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
			{
				JSONObject userJSONObject = memberJSONObject.getJSONObject(jsonArray.getString(i));
				String memberNickName = userJSONObject.getString("USER_NICK_NAME");

				member += memberNickName + (i == jsonArray.length() - 1 ? "" : ", ");
			}

			// An empty or missing member list shows the no-member string instead of a blank field.
			if ("".equals(member))
			{
				member = commonActivity.getString(R.string.chat_room_no_member);
			}

			// When the room status equals CLOSE, a closed note is appended to the open time.
			String receiveTextMessage = new StringBuilder(String.format((Locale) null, "[%s] %s<br/><br/>", userNickName, text))
					.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font><br/></small>",
							commonActivity.getString(R.string.chat_room_title), chatRoom.roomTitle))
					.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s%s</font><br/></small>",
							commonActivity.getString(R.string.chat_room_open_time), dispOpenTime,
							ChatRoom.Status.CLOSE.name().equals(chatRoom.status) ? (" - " + commonActivity.getString(R.string.chat_room_is_close)) : ""))
					.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font><br/></small>",
							commonActivity.getString(R.string.chat_room_opener), chatRoom.openerNickName))
					.append(String.format((Locale) null, "<small><font color='#cccccc'><b>[%s]</b> %s</font></small>",
							commonActivity.getString(R.string.chat_room_member), member))
					.toString();

			final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
					.setTitle(R.string.chat_title)
					.setMessage(Html.fromHtml(receiveTextMessage))
					.setPositiveButton(R.string.chat_receive_text_join, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// When Join is pressed, this device's ID, push ID and saved nickname
							// are read again, with the no-name string as the default.
							SharedPreferences pref = commonActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);

							String userID = Util.getDeviceID(commonActivity);
							String userPushRegistrationID = GCMIntentService.getRegistrationID(commonActivity);
							String userNickName = pref.getString("CHAT_NICK_NAME", commonActivity.getString(R.string.chat_no_name));

							Intent chatActivityIntent = new Intent(commonActivity, ChatActivity.class);
							// NEW_TASK, CLEAR_TOP and SINGLE_TOP together reuse an existing
							// ChatActivity at the top of its task rather than stacking a second
							// one.
							chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// ALREADY_CHAT_ROOM marks the room as one the user already belongs to;
							// the invite extras are empty ("" and "{}").
							chatActivityIntent.putExtra("ALREADY_CHAT_ROOM", true);
							chatActivityIntent.putExtra("ROOM_ID", chatRoom.roomID);
							chatActivityIntent.putExtra("USER_ID", userID);
							chatActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
							chatActivityIntent.putExtra("USER_NICK_NAME", userNickName);
							chatActivityIntent.putExtra("INVITE_TEXT", "");
							chatActivityIntent.putExtra("INVITE_USER_LIST", "{}");

							commonActivity.startActivity(chatActivityIntent);

							// The hosting activity is finished after ChatActivity is started, both
							// on Join and on Cancel.
							commonActivity.finish();
						}
					})
					.setNegativeButton(R.string.chat_receive_text_cancel, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							commonActivity.finish();
						}
					})
					.setCancelable(false)
					.show();

			return alertDialog;
		}
		catch (Exception e)
		{
			// Bad time or member data is only printed; execution falls through to finish the
			// activity and return null, as when the room is missing.
			e.printStackTrace();
		}

		commonActivity.finish();
		return null;
	}

	/**
	 * 방 퇴장 요청
	 */
	public static void userLeave(final CommonActivity commonActivity, String roomID, String serverPushRegistrationID,
			String userID, final String userPushRegistrationID, final String userNickName, final boolean silent,
			final PushRequester.OnPushResponseListener onPushResponseListener)
	{
		// 방 퇴장 요청
		final long messageID = System.currentTimeMillis();
		// The message has the same fields as an entrance request but uses the USER_LEAVE command
		// and processor.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", UserLeaveImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.USER_LEAVE);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			jsonObject.put("USER_NICK_NAME", userNickName);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// silent and the caller's listener go to UserLeaveResponseListener; deleteRoom passes true
		// here.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, commonActivity, commonActivity.commonHandler, serverPushRegistrationID,
				new UserLeaveResponseListener(silent, commonActivity, roomID, onPushResponseListener), null);
	}

	/**
	 * 강제 퇴장 수신
	 */
	public static void userLeaveForceConfirm(final CommonActivity commonActivity, String roomID, String roomTitle,
			String serverPushRegistrationID, String openerUserID, String openerPushRegistrationID, String openerNickName,
			String userID, String userPushRegistrationID, String userNickName,
			String leaveForceUserID, String leaveForcePushRegistrationID, String leaveForceNickName, String leaveForceReason)
	{
		// The user named in the notice and the user being forced out are both added to the member
		// history.
		Client.updateChatMemberHistory(commonActivity, userID, userPushRegistrationID, userNickName);
		Client.updateChatMemberHistory(commonActivity, leaveForceUserID, leaveForcePushRegistrationID, leaveForceNickName);

		// The format string takes the forced user's nickname first and the acting user's nickname
		// second, followed by the leave time as shown on this device and the reason.
		String userLeaveForceMessage = new StringBuilder(String.format((Locale) null, commonActivity.getString(R.string.chat_room_leave_user_force_format), leaveForceNickName,
				userNickName))
				.append("<br/>")
				.append(String.format((Locale) null, "<small><b>[%s]</b> %s<br/></small>",
						commonActivity.getString(R.string.chat_user_leave_date),
						DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date())))
				.append(String.format((Locale) null, "<small><b>[%s]</b> %s</small>", commonActivity.getString(R.string.chat_user_leave_reason), leaveForceReason))
				.toString();

		final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
				.setTitle(R.string.chat_user_leave_force_title)
				.setMessage(Html.fromHtml(userLeaveForceMessage))
				.setPositiveButton(R.string.chat_user_leave_force, null)
				.setNegativeButton(R.string.chat_user_leave_force_cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						commonActivity.finish();
					}
				})
				.setCancelable(false)
				.show();

		// The confirm listener is attached after show() and receives the opener, forced-user and
		// reason values, the server push ID and the dialog.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UserLeaveForceConfirmClickListener(
				roomID, openerUserID, openerPushRegistrationID, openerNickName, leaveForceUserID, leaveForcePushRegistrationID,
				leaveForceNickName, leaveForceReason, commonActivity, serverPushRegistrationID, alertDialog));
	}

	/**
	 * 강제 퇴장 입력
	 */
	public static void userLeaveForce(CommonActivity commonActivity, String roomID, String serverPushRegistrationID,
			String userID, final String userPushRegistrationID, String userNickName)
	{
		// The current room members are read from a ChatUser stored as the tag of the refresh
		// button, so that tag must already hold a ChatUser with a non-null member list.
		final Button btnRefreshChatRoom = (Button) commonActivity.findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser) btnRefreshChatRoom.getTag();

		final ArrayList<ChatRoom.Member> userList = new ArrayList<ChatRoom.Member>();

		for (ChatRoom.Member member : chatUser.member)
		{
			userList.add(member);
		}

		// With no members, only an informational dialog is shown.
		if (userList.size() == 0)
		{
			new AlertDialog.Builder(commonActivity)
					.setTitle(R.string.chat_user_leave_force_title)
					.setMessage(R.string.chat_user_leave_force_no_user_message)
					.setNegativeButton(R.string.chat_user_leave_force_cancel, null)
					.show();

			return;
		}

		Spanned[] items = new Spanned[userList.size()];

		for (int i = 0; i < userList.size(); i++)
		{
			// Rows show only nicknames, and the list index matches userList for
			// UserLeaveForceClickListener.
			items[i] = Html.fromHtml(String.format((Locale) null, "<small>%s</small>", userList.get(i).userNickName));
		}

		final EditText edtUserLeaveForce = new EditText(commonActivity);
		edtUserLeaveForce.setHint(R.string.chat_user_leave_force_reason_text);
		edtUserLeaveForce.setSingleLine(true);

		final AlertDialog alertDialog = new AlertDialog.Builder(commonActivity)
				.setTitle(R.string.chat_user_leave_force_title)
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The button is enabled only while a row is selected, that is, while the
						// checked position is 0 or more.
						int checkedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checkedIndex >= 0);
					}
				})
				.setView(edtUserLeaveForce)
				.setPositiveButton(R.string.chat_user_leave_force, null)
				.setNegativeButton(R.string.chat_user_leave_force_cancel, null)
				.show();

		// The button starts disabled until a member is chosen; the listener replaces the one that
		// would dismiss the dialog.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UserLeaveForceClickListener(alertDialog, roomID, userID,
				userPushRegistrationID, userNickName, userList, edtUserLeaveForce, commonActivity, serverPushRegistrationID));
	}

	/**
	 * 방 정보 갱신
	 */
	public static void refreshChatRoom(final CommonActivity commonActivity, String roomID, String serverPushRegistrationID,
			String userID, final String userPushRegistrationID)
	{
		// 방 정보 갱신 요청
		final long messageID = System.currentTimeMillis();
		// The refresh request carries only the room, user and requester IDs, without a nickname or
		// user push ID.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", ChatRoomImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.CHAT_ROOM);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// RefreshChatRoomResponseListener gets only the activity and room ID; the caller passes no
		// listener here.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, commonActivity, commonActivity.commonHandler, serverPushRegistrationID,
				new RefreshChatRoomResponseListener(commonActivity, roomID), null);
	}

	/**
	 * 메시지 보내기 요청
	 */
	public static void sendText(final CommonActivity commonActivity, final String roomID, String serverPushRegistrationID,
			String userID, final String userPushRegistrationID, final String userNickName, final String text, final PushRequester.OnPushResponseListener onPushResponseListener)
	{
		// 메시지 보내기
		final long messageID = System.currentTimeMillis();
		// The message has the entrance fields plus TEXT and TYPE, with TYPE always USER for text
		// sent from here.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", SendTextImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.SEND_TEXT);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			jsonObject.put("USER_NICK_NAME", userNickName);
			jsonObject.put("TEXT", text);
			jsonObject.put("TYPE", ChatRoom.Message.Type.USER);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// Like entranceFinishRoom, this call uses a fresh requester instance and the request
		// variant with no handler.
		PushRequester.newInstance().request(messageID, "REQUEST_MESSAGE", message, commonActivity, serverPushRegistrationID,
				new SendTextResponseListener(commonActivity, roomID, onPushResponseListener));
	}

	/**
	 * 방 닫기
	 */
	public static void closeRoom(final CommonActivity commonActivity, final String roomID, String serverPushRegistrationID,
			String userID, final String userPushRegistrationID, final boolean silent, final PushRequester.OnPushResponseListener onPushResponseListener)
	{
		// 방 닫기
		final long messageID = System.currentTimeMillis();
		// The close request carries only the room, user and requester IDs.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", CloseRoomImpl.class.getCanonicalName());
			jsonObject.put("COMMAND", Protocol.Command.CLOSE_ROOM);
			jsonObject.put("ROOM_ID", roomID);
			jsonObject.put("USER_ID", userID);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		}
		catch (Exception e)
		{
		}

		String message = jsonObject.toString();

		// silent and the caller's listener are passed to CloseRoomResultListener.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, commonActivity, commonActivity.commonHandler, serverPushRegistrationID,
				new CloseRoomResultListener(silent, commonActivity, roomID, onPushResponseListener), null);
	}

	/**
	 * 방 삭제하기 <br>
	 * 
	 * 목록의 첫 번째 방부터 퇴장을 요청한다.
	 */
	public static void deleteRoom(final CommonActivity commonActivity, final ArrayList<ChatRoom> deleteRoomList,
			final String userID, final String userPushRegistrationID, final String userNickName, final PushRequester.OnPushResponseListener onPushResponseListener)
	{
		// An empty list calls the listener at once with (true, false, null), without any request;
		// a null listener is skipped.
		if (deleteRoomList.size() == 0)
		{
			if (onPushResponseListener != null)
			{
				onPushResponseListener.onPushResponse(true, false, null);
			}

			return;
		}

		// Only the first room is handled here. It is left silently through userLeave, and the
		// list, the user values and the caller's listener go to DeleteRoomListener.
		final ChatRoom chatRoom = deleteRoomList.get(0);

		Client.userLeave(commonActivity, chatRoom.roomID, chatRoom.serverPushRegistrationID, userID, userPushRegistrationID, userNickName, true,
				new DeleteRoomListener(
						commonActivity,
						chatRoom,
						userID,
						userPushRegistrationID,
						deleteRoomList,
						onPushResponseListener, userNickName));
	}

}
