/*
 * Shows one chat room (a header, the message list and a send box) and keeps them in step with
 * push-driven broadcasts. The room and this device's user live in a single ChatUser object stored
 * as the tag of btnRefreshChatRoom. Every receiver and button handler reads it back from there, so
 * it must be set before any of them runs. initUserEntrance rebuilds the screen, builds that
 * ChatUser, loads stored messages and registers seven receivers, one per chat action. Each
 * receiver acts, and aborts the broadcast, only when its ROOM_ID matches the shown room; member
 * changes flow through updateUser, which edits the member JSON and redraws the header and
 * controls.
 */
package com.zallarix.chat.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.Manifest;
import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.Constants;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.client.ChatMessageAdapter;
import com.zallarix.chat.client.Client;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.chat.server.processor.InviteUserImpl;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the receivers, the class holds no fields; all per-room state is the ChatUser tag,
 * which setContentView in initUserEntrance discards along with the old views.
 */
public class ChatActivity extends CommonActivity implements Constants {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ALREADY_CHAT_ROOM picks re-entry into a room already stored locally (true) or a first
		// entrance that still has to be confirmed with the server (false, also the result when the
		// extra is absent).
		boolean alreadyChatRoom = getIntent().getBooleanExtra("ALREADY_CHAT_ROOM", false);
		initUserEntrance(getIntent(), alreadyChatRoom);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent rebuilds the whole screen for that intent's room, so the same instance can
		// switch rooms; the passed intent is read here, not getIntent().
		boolean alreadyChatRoom = intent.getBooleanExtra("ALREADY_CHAT_ROOM", false);
		initUserEntrance(intent, alreadyChatRoom);
	}
	
	@Override
	protected void onDestroy() {
		// Each unregister is wrapped because unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered, and one such failure must not stop the remaining
		// calls or super.onDestroy.
		try { unregisterReceiver(chatRoomReceiver); } catch(Exception e) {}
		try { unregisterReceiver(sendTextReceiver); } catch(Exception e) {}
		try { unregisterReceiver(invitationUserReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userEntranceReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userLeaveReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userLeavedForceReceiver); } catch(Exception e) {}
		try { unregisterReceiver(closeRoomReceiver); } catch(Exception e) {}
		
		super.onDestroy();
	}
	

	/**
	 * Handles a full room snapshot: ROOM_ID, ROOM_TITLE, MEMBER, STATUS and REGIST_TIME inside a
	 * JSON string under CHAT_ROOM. A missing key or bad JSON lands in the catch, and the broadcast
	 * is then left running.
	 */
	private BroadcastReceiver chatRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each receiver checks the action again even though its filter was built for that
			// single action.
			if ("android.intent.action.chat.chat_room".equals(intent.getAction())) {
				try {
					//--- 메시지를 수신한다.
					String chatRoomJSONString = intent.getStringExtra("CHAT_ROOM");
					JSONObject chatRoomJSONObject = new JSONObject(chatRoomJSONString);
					
					String roomID = chatRoomJSONObject.getString("ROOM_ID");
					String roomTitle = chatRoomJSONObject.getString("ROOM_TITLE");
					String memberJSONString = chatRoomJSONObject.getString("MEMBER");
					String status = chatRoomJSONObject.getString("STATUS");
					String registTime = chatRoomJSONObject.getString("REGIST_TIME");
					
					//--- 채팅방 정보를 업데이트 한다.
					Helper.setChatRoomMember(context, roomID, memberJSONString);
					
					//--- 메시지를 해당 화면에 적용한다.
					Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
					// By this point the member string has already been stored for roomID whatever
					// room is on screen, so snapshots for other rooms still update local storage
					// and go on to lower-priority receivers.
					ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
					// abortBroadcast stops an ordered broadcast from reaching lower-priority
					// receivers, so only broadcasts for the room shown here are consumed.
					if (chatUser.chatRoom.roomID.equals(roomID)) {
						//--- 메시지를 종료한다.
						abortBroadcast();
						
						//--- 채팅방 정보를 업데이트 한다.
						chatUser.chatRoom.roomTitle = roomTitle;
						chatUser.chatRoom.member = memberJSONString;
						chatUser.chatRoom.status = status;
						chatUser.chatRoom.registTime = registTime;
						
						//--- 사용자 목록을 업데이트 한다.
						JSONObject memberJSONObject = new JSONObject(memberJSONString);
						// MEMBER is an object keyed by user ID, each value holding USER_ID,
						// USER_PUSH_REGISTRATION_ID and USER_NICK_NAME; names() returns null for
						// an empty object, which the loop condition guards against.
						JSONArray jsonArray = memberJSONObject.names();
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject userJSONObject = memberJSONObject.getJSONObject(jsonArray.getString(i));
							
							String userID = userJSONObject.getString("USER_ID");
							String userPushRegistrationID = userJSONObject.getString("USER_PUSH_REGISTRATION_ID");
							String userNickName = userJSONObject.getString("USER_NICK_NAME");
							
							// Each call re-puts a member that the new member string already holds,
							// so the net effect is refreshing member history and redrawing the
							// header, once per member.
							updateUser(false, userID, userPushRegistrationID, userNickName);
						}
						// The all-null call redraws the header and controls even when the member
						// object is empty and the loop never ran.
						updateUser(false, null, null, null);
						
						//--- 마지막 메시지로 이동한다.
						ListView lstChatMessage = (ListView)findViewById(R.id.lstChatMessage);
						// The message count is used as the target position so the list lands on
						// the newest entry.
						lstChatMessage.setSelection(chatUser.message.size()); 
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Adds an incoming chat line for the shown room. TYPE must be a ChatRoom.Message.Type name or
	 * the valueOf inside addMessage throws, and this receiver has no catch. The sender is also put
	 * into the member JSON, so a sender missing from it is added back.
	 */
	private BroadcastReceiver sendTextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.send_text".equals(intent.getAction())) {
				//--- 메시지를 수신한다.
				String roomID = intent.getStringExtra("ROOM_ID");
				String userID = intent.getStringExtra("USER_ID");
				String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
				String userNickName = intent.getStringExtra("USER_NICK_NAME");
				String text = intent.getStringExtra("TEXT");
				String type = intent.getStringExtra("TYPE");
				
				//--- 메시지를 해당 화면에 적용한다.
				Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
				ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
				if (chatUser.chatRoom.roomID.equals(roomID)) {
					//--- 메시지를 종료한다.
					abortBroadcast();

					//--- 새로운 메시지를 추가한다.
					addMessage(roomID, userID, userNickName, text, type, true);
					
					//--- 사용자 목록을 업데이트 한다.
					updateUser(false, userID, userPushRegistrationID, userNickName);
				}
			}
		}
	};
	
	/**
	 * Announces invitees as a system message. INVITE_USER_LIST is a JSON array of objects with
	 * INVITE_USER_ID, INVITE_PUSH_REGISTRATION_ID and INVITE_NICK_NAME, while the USER_* extras
	 * describe the inviter.
	 */
	private BroadcastReceiver invitationUserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.invitation_user".equals(intent.getAction())) {
				try {
					//--- 메시지를 수신한다.
					String roomID = intent.getStringExtra("ROOM_ID");
					String userID = intent.getStringExtra("USER_ID");
					String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
					String userNickName = intent.getStringExtra("USER_NICK_NAME");
					JSONArray inviteUserListJSONArray = new JSONArray(intent.getStringExtra("INVITE_USER_LIST"));
					
					//--- 메시지를 해당 화면에 적용한다.
					Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
					ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
					if (chatUser.chatRoom.roomID.equals(roomID)) {
						//--- 메시지를 종료한다.
						abortBroadcast();
						
						String inviteNickName = "";
						for (int i = 0; i < inviteUserListJSONArray.length(); i++) {
							String invitedUserID = inviteUserListJSONArray.getJSONObject(i).getString("INVITE_USER_ID");
							String invitedPushRegistrationID = inviteUserListJSONArray.getJSONObject(i).getString("INVITE_PUSH_REGISTRATION_ID");
							String invitedNickName = inviteUserListJSONArray.getJSONObject(i).getString("INVITE_NICK_NAME");
							
							// Builds a quoted, comma-separated list: for invitees A then B, pass
							// one gives 'A', and pass two gives 'A', 'B' with no trailing comma,
							// because the last index adds an empty suffix.
							inviteNickName = String.format("%s'%s'%s", inviteNickName, invitedNickName, (i == inviteUserListJSONArray.length() - 1) ? "" : ", ");
							
							//--- 초대된 사람의 회원 정보를 업데이트 한다.
							Client.updateChatMemberHistory(ChatActivity.this, invitedUserID, invitedPushRegistrationID, invitedNickName);
						}
						// A null locale makes String.format apply no localization; the format
						// takes the invitee list first and the inviter nickname second. The
						// message is attributed to the room opener, and invitees go only to member
						// history here, not to the on-screen member list.
						String text = String.format((java.util.Locale) null, context.getString(R.string.chat_room_invitation_user_list_format), inviteNickName, userNickName);

						//--- 새로운 메시지를 추가한다.
						addMessage(roomID, chatUser.chatRoom.openerUserID, chatUser.chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name(), true);
						
						//--- 채팅방에 초대한 사람의 회원 정보를 업데이트 한다.
						Client.updateChatMemberHistory(ChatActivity.this, userID, userPushRegistrationID, userNickName);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Posts a system message attributed to the room opener and adds the entering user to the
	 * member JSON, overwriting any entry with the same user ID.
	 */
	private BroadcastReceiver userEntranceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.user_entrance".equals(intent.getAction())) {
				//--- 메시지를 수신한다.
				String roomID = intent.getStringExtra("ROOM_ID");
				String userID = intent.getStringExtra("USER_ID");
				String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
				String userNickName = intent.getStringExtra("USER_NICK_NAME");
				
				//--- 메시지를 해당 화면에 적용한다.
				Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
				ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
				if (chatUser.chatRoom.roomID.equals(roomID)) {
					//--- 메시지를 종료한다.
					abortBroadcast();
					
					String text = String.format((java.util.Locale) null, context.getString(R.string.chat_room_entrance_user_format), userNickName);

					//--- 새로운 메시지를 추가한다.
					addMessage(roomID, chatUser.chatRoom.openerUserID, chatUser.chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name(), true);
					
					//--- 사용자 목록을 업데이트 한다.
					updateUser(false, userID, userPushRegistrationID, userNickName);
				}
			}
		}
	};
	
	/**
	 * Same flow as entrance but with delete set, so updateUser removes the user's key; if that
	 * user is the one on this device, updateUser then hides every room control.
	 */
	private BroadcastReceiver userLeaveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.user_leave".equals(intent.getAction())) {
				//--- 메시지를 수신한다.
				String roomID = intent.getStringExtra("ROOM_ID");
				String userID = intent.getStringExtra("USER_ID");
				String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
				String userNickName = intent.getStringExtra("USER_NICK_NAME");
				
				//--- 메시지를 해당 화면에 적용한다.
				Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
				ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
				if (chatUser.chatRoom.roomID.equals(roomID)) {
					//--- 메시지를 종료한다.
					abortBroadcast();
					
					String text = String.format((java.util.Locale) null, context.getString(R.string.chat_room_leave_user_format), userNickName);

					//--- 새로운 메시지를 추가한다.
					addMessage(roomID, chatUser.chatRoom.openerUserID, chatUser.chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name(), true);
					
					//--- 사용자 목록을 업데이트 한다.
					updateUser(true, userID, userPushRegistrationID, userNickName);
				}
			}
		}
	};
	
	/**
	 * Forced removal differs from userLeaveReceiver only in the format string; the member is
	 * removed from the JSON the same way.
	 */
	private BroadcastReceiver userLeavedForceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.user_leaved_force".equals(intent.getAction())) {
				//--- 메시지를 수신한다.
				String roomID = intent.getStringExtra("ROOM_ID");
				String userID = intent.getStringExtra("USER_ID");
				String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
				String userNickName = intent.getStringExtra("USER_NICK_NAME");
				
				//--- 메시지를 해당 화면에 적용한다.
				Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
				ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
				if (chatUser.chatRoom.roomID.equals(roomID)) {
					//--- 메시지를 종료한다.
					abortBroadcast();
					
					String text = String.format((java.util.Locale) null, context.getString(R.string.chat_room_leaved_user_force_format), userNickName);

					//--- 새로운 메시지를 추가한다.
					addMessage(roomID, chatUser.chatRoom.openerUserID, chatUser.chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name(), true);
					
					//--- 사용자 목록을 업데이트 한다.
					updateUser(true, userID, userPushRegistrationID, userNickName);
				}
			}
		}
	};
	
	/**
	 * Marks the shown room closed in memory before redrawing, so updateUser appends the closed
	 * label to the open time and hides every room control.
	 */
	private BroadcastReceiver closeRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.chat.close_room".equals(intent.getAction())) {
				//--- 메시지를 수신한다.
				String roomID = intent.getStringExtra("ROOM_ID");
				
				//--- 메시지를 해당 화면에 적용한다.
				Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
				ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
				if (chatUser.chatRoom.roomID.equals(roomID)) {
					//--- 메시지를 종료한다.
					abortBroadcast();
					
					//--- 채팅방이 종료되었음을 처리한다.
					chatUser.chatRoom.status = ChatRoom.Status.CLOSE.name();
					
					// The string is formatted with no arguments, so only its format escapes are
					// processed.
					String text = String.format((java.util.Locale) null, context.getString(R.string.chat_room_is_closed));
					
					//--- 새로운 메시지를 추가한다.
					addMessage(roomID, chatUser.chatRoom.openerUserID, chatUser.chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name(), true);
					
					//--- 사용자 목록을 업데이트 한다.
					updateUser(false, null, null, null);
				}
			}
		}
	};

	/**
	 * Runs the full entry sequence, and its order matters. setContentView replaces all views and
	 * drops the old tag. initChatUser must set the new tag before initChatMessage reads it.
	 * Receivers are registered only after the tag exists, because each one dereferences it.
	 */
	public void initUserEntrance(Intent intent, boolean alreadyChatRoom) {
		setContentView(R.layout.chat_activity);
		
		//--- 화면 컴포넌트를 초기화한다.
		findViewById(R.id.btnRefreshChatRoom).setVisibility(View.GONE);
		// Everything starts hidden; initChatUser shows the room controls again once the ChatUser
		// is built.
		findViewById(R.id.btnCloseRoom).setVisibility(View.GONE);
		findViewById(R.id.btnUserLeave).setVisibility(View.GONE);
		findViewById(R.id.btnUserLeaveForce).setVisibility(View.GONE);
		findViewById(R.id.btnInviteUser).setVisibility(View.GONE);
		findViewById(R.id.btnSendText).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressSendText).setVisibility(View.GONE);
		findViewById(R.id.layoutSendText).setVisibility(View.GONE);
		((TextView)findViewById(R.id.txtChatRoom)).setText("");
		
		//--- 입장하려는 사용자 정보를 초기화한다.
		initChatUser(intent, alreadyChatRoom);
		
		//--- 채팅 메시지를 초기화한다.
		initChatMessage(alreadyChatRoom);
		
		//--- 이벤트 리시버를 재정의한다.
		try { unregisterReceiver(chatRoomReceiver); } catch(Exception e) {}
		try { unregisterReceiver(sendTextReceiver); } catch(Exception e) {}
		try { unregisterReceiver(invitationUserReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userEntranceReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userLeaveReceiver); } catch(Exception e) {}
		try { unregisterReceiver(userLeavedForceReceiver); } catch(Exception e) {}
		try { unregisterReceiver(closeRoomReceiver); } catch(Exception e) {}

		// The unregister calls above leave each receiver registered once when onNewIntent reruns
		// this method. Each filter is built by Client.getIntentFilter from Integer.MAX_VALUE and
		// one action. Senders must hold the app's C2D_MESSAGE permission, and the null scheduler
		// makes onReceive run on the main thread, where touching views is allowed.
		registerReceiver(chatRoomReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.chat_room"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(sendTextReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.send_text"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(invitationUserReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.invitation_user"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(userEntranceReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.user_entrance"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(userLeaveReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.user_leave"), Manifest.permission.C2D_MESSAGE, null);		
		registerReceiver(userLeavedForceReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.user_leaved_force"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(closeRoomReceiver, Client.getIntentFilter(Integer.MAX_VALUE, "android.intent.action.chat.close_room"), Manifest.permission.C2D_MESSAGE, null);
		
		// A first entrance stores the room and confirms entry with the server. A re-entry calls
		// updateUser again, which re-hides the controls initChatUser made visible if the stored
		// room is closed or no longer lists this user.
		if (!alreadyChatRoom) {
			//--- 채팅방에 첫 입장시라면 채팅방 입장 완료 처리를 요청한다.
			entranceFinishRoom(intent);
		} else {
			//--- 채팅방에 재입장시라면 채팅방 정보 및 사용자 목록을 업데이트 한다.
			updateUser(false, null, null, null);
		}	
	}
	
	/**
	 * These click handlers read the ChatUser tag and pass its room and user fields to Client; they
	 * change no screen state themselves.
	 */
	public void onCloseRoom(View view) {
		//--- 채팅방을 종료한다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		Client.closeRoom(this, chatUser.chatRoom.roomID, chatUser.chatRoom.serverPushRegistrationID, chatUser.userID, chatUser.userPushRegistrationID, false, null);
	}

	public void onUserLeave(View view) {
		//--- 사용자가 채팅방을 퇴장한다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		Client.userLeave(this, chatUser.chatRoom.roomID, chatUser.chatRoom.serverPushRegistrationID, chatUser.userID, chatUser.userPushRegistrationID, chatUser.userNickName, false, null);
	}

	/**
	 * Sends the forced-leave request with this device's own user fields, the same ones onUserLeave
	 * passes.
	 */
	public void onUserLeaveForce(View view) {
		//--- 사용자를 해당 채팅방에서 강퇴한다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		Client.userLeaveForce(this, chatUser.chatRoom.roomID, chatUser.chatRoom.serverPushRegistrationID, chatUser.userID, chatUser.userPushRegistrationID, chatUser.userNickName);
	}
	
	public void onRefreshChatRoom(View view) {
		//--- 채팅방 정보 갱신을 요청한다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		Client.refreshChatRoom(this, chatUser.chatRoom.roomID, chatUser.chatRoom.serverPushRegistrationID, chatUser.userID, chatUser.userPushRegistrationID);
	}
	
	/**
	 * Unlike the other handlers, this one takes no room data from the tag.
	 */
	public void onInviteUser(View view) {
		//--- 다른 사용자를 채팅방에 초대한다.
		Client.inviteUser(this);
	}

	/**
	 * The typed text is not added to the list here; in this class the list grows only through
	 * addMessage, which the receivers call.
	 */
	public void onSendText(View view) {
		//--- 채팅 메시지를 전송한다.
		final EditText edtChatMessage = (EditText)findViewById(R.id.edtChatMessage);
		String text = edtChatMessage.getText().toString();

		// Only an exactly empty string is rejected; text of only spaces is sent.
		if ("".equals(text)) {
			//--- 메시지를 입력하지 않았다.
			toasting(R.string.chat_room_input_text, Toast.LENGTH_LONG);

			//--- 채팅 메시지 입력창에 포커스를 둔다.
			edtChatMessage.requestFocus();
			
			//--- 채팅 메시지 입력창을 활성화 한다.
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Both calls force the soft keyboard open on the input box so the user can type right
			// away.
			inputMethodManager.showSoftInput(edtChatMessage, InputMethodManager.SHOW_FORCED);
			inputMethodManager.showSoftInputFromInputMethod(edtChatMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);

			return;
		}

		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		
		// The send button and spinner swap places for the length of the request, and the callback
		// swaps them back whatever the outcome.
		findViewById(R.id.btnSendText).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressSendText).setVisibility(View.VISIBLE);
		
		Client.sendText(this, chatUser.chatRoom.roomID, chatUser.chatRoom.serverPushRegistrationID, chatUser.userID, chatUser.userPushRegistrationID, chatUser.userNickName, text, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
				// The input is cleared only when the message was both delivered and answered, so
				// after a failure the text stays for another try. Any exception here is swallowed,
				// leaving the visibility as it stood.
				try {
					//--- 전송하기를 요청한 메시지의 결과 처리를 한다.
					if (deliveryMessage && !noResponse) {
						//--- 입력한 메시지를 지운다.
						edtChatMessage.setText("");
					}
					
					findViewById(R.id.btnSendText).setVisibility(View.VISIBLE);
					findViewById(R.id.progressSendText).setVisibility(View.INVISIBLE);
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	/**
	 * Loads the room's stored messages through Helper into chatUser.message, binds a fresh
	 * ChatMessageAdapter over that list with this user's ID, and scrolls to the end. With no tag
	 * set it does nothing, so the list is left without an adapter; alreadyChatRoom is not read.
	 */
	public void initChatMessage(boolean alreadyChatRoom) {
		//--- 크럼에 저장된 이전 메시지들을 가져온다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		if (chatUser != null) {
			ArrayList<ChatRoom.Message> messageList = Helper.getMessageList(this, chatUser.chatRoom.roomID);
			// Clearing and refilling keeps the same list object that chatUser.message already
			// refers to.
			chatUser.message.clear();
			chatUser.message.addAll(messageList);
			
			ListView lstChatMessage = (ListView)findViewById(R.id.lstChatMessage);
			ChatMessageAdapter chatMessageAdapter = new ChatMessageAdapter(this, chatUser.userID, chatUser.message);
			lstChatMessage.setAdapter(chatMessageAdapter);
			
			lstChatMessage.setSelection(chatUser.message.size());
		}
	}
	
	/**
	 * Builds the ChatUser from intent extras (room fields, opener fields and this device's user
	 * fields), stores it as the tag, redraws through updateUser, then shows the room controls.
	 */
	public void initChatUser(Intent intent, boolean alreadyChatRoom) {
		findViewById(R.id.btnCloseRoom).setVisibility(View.GONE);
		findViewById(R.id.btnUserLeave).setVisibility(View.GONE);
		findViewById(R.id.btnUserLeaveForce).setVisibility(View.GONE);
		findViewById(R.id.btnRefreshChatRoom).setVisibility(View.GONE);
		findViewById(R.id.btnInviteUser).setVisibility(View.GONE);
		findViewById(R.id.btnSendText).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressSendText).setVisibility(View.GONE);
		findViewById(R.id.layoutSendText).setVisibility(View.GONE);
		
		String roomID = intent.getStringExtra("ROOM_ID");
		String roomTitle = intent.getStringExtra("ROOM_TITLE");
		String serverPushRegistrationID = intent.getStringExtra("SERVER_PUSH_REGISTRATION_ID");			
		String openerUserID = intent.getStringExtra("OPENER_USER_ID");
		String openerPushRegistrationID = intent.getStringExtra("OPENER_PUSH_REGISTRATION_ID");
		String openerNickName = intent.getStringExtra("OPENER_NICK_NAME");
		String member = intent.getStringExtra("MEMBER");
		String status = intent.getStringExtra("STATUS");
		String registTime = intent.getStringExtra("REGIST_TIME");
		String userID = intent.getStringExtra("USER_ID");
		String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
		String userNickName = intent.getStringExtra("USER_NICK_NAME");
		
		ChatUser chatUser = new ChatUser();
		chatUser.chatRoom = new ChatRoom();
		chatUser.chatRoom.roomID = roomID;
		chatUser.chatRoom.roomTitle = roomTitle;
		chatUser.chatRoom.serverPushRegistrationID = serverPushRegistrationID;
		chatUser.chatRoom.openerUserID = openerUserID;
		chatUser.chatRoom.openerPushRegistrationID = openerPushRegistrationID;
		chatUser.chatRoom.openerNickName = openerNickName;
		chatUser.chatRoom.member = member;
		chatUser.chatRoom.status = status;
		chatUser.chatRoom.registTime = registTime;
		chatUser.member = new ArrayList<ChatRoom.Member>();
		chatUser.userID = userID;
		chatUser.userPushRegistrationID = userPushRegistrationID;
		chatUser.userNickName = userNickName;
		chatUser.message = new ArrayList<ChatRoom.Message>();
		
		// On re-entry the room is replaced by the locally stored copy for roomID, and only the
		// user fields come from the intent; the member and message lists restart empty and are
		// filled later by updateUser and initChatMessage.
		if (alreadyChatRoom) {
			//--- 채팅방 정보를 가져온다.
			ChatRoom chatRoom = Helper.getChatRoom(this, roomID);
			chatUser.chatRoom = chatRoom;
			chatUser.member = new ArrayList<ChatRoom.Member>();
			chatUser.userID = userID;
			chatUser.userPushRegistrationID = userPushRegistrationID;
			chatUser.userNickName = userNickName;
			chatUser.message = new ArrayList<ChatRoom.Message>();
		}
		
		// Every other method finds the ChatUser only through this tag.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		btnRefreshChatRoom.setTag(chatUser);
		
		// The visibility calls below run after updateUser and override any hiding it did; on
		// re-entry initUserEntrance calls updateUser again afterwards.
		updateUser(false, null, null, null);
		
		//--- 화면 컴포넌트를 초기화한다.
		btnRefreshChatRoom.setVisibility(View.VISIBLE);
		findViewById(R.id.btnInviteUser).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSendText).setVisibility(View.VISIBLE);
		findViewById(R.id.progressSendText).setVisibility(View.GONE);
		findViewById(R.id.layoutSendText).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the room through Helper, then asks Client to confirm this user's entrance. Only when
	 * that request is delivered and answered does it send an INVITE_USER request for the users
	 * listed in INVITE_USER_LIST.
	 */
	public void entranceFinishRoom(Intent intent) {
		String roomID = intent.getStringExtra("ROOM_ID");
		String roomTitle = intent.getStringExtra("ROOM_TITLE");
		String serverPushRegistrationID = intent.getStringExtra("SERVER_PUSH_REGISTRATION_ID");			
		String openerUserID = intent.getStringExtra("OPENER_USER_ID");
		String openerPushRegistrationID = intent.getStringExtra("OPENER_PUSH_REGISTRATION_ID");
		String openerNickName = intent.getStringExtra("OPENER_NICK_NAME");			
		String userID = intent.getStringExtra("USER_ID");
		String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
		String userNickName = intent.getStringExtra("USER_NICK_NAME");
		
		String inviteText = intent.getStringExtra("INVITE_TEXT");
		final String inviteUserListString = intent.getStringExtra("INVITE_USER_LIST");
		
		//--- 채팅방 정보를 크럼에 저장해둔다.
		Helper.addChatRoom(this, roomID, roomTitle, serverPushRegistrationID, openerUserID, openerPushRegistrationID, openerNickName);
		
		Client.entranceFinishRoom(this, roomID, serverPushRegistrationID, userID, userPushRegistrationID, userNickName, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
				//--- 채팅방 입장 완료 요청의 결과 처리를 한다.
				if (deliveryMessage && !noResponse) {
					//--- 채팅방 입장 완료 처리가 되었다면 초대할 다른 사용자들에게 채팅방 화면을 열기를 요청한다.
					try {
						// A malformed invite list throws into the outer catch, and an empty array
						// sends nothing.
						JSONArray inviteUserListJSONArray = new JSONArray(inviteUserListString);
						if (inviteUserListJSONArray.length() > 0) {
							//--- 메시지의 아이디를 지정한다.
							long messageID = System.currentTimeMillis();
							
							//--- 다른 사용자들에게 채팅방 화면을 열기를 요청한다.
							JSONObject jsonObject = new JSONObject();
							// MESSAGE_ID is the current time in milliseconds and is also passed to
							// requestWithProgress. PROCESSOR carries InviteUserImpl's canonical
							// class name, COMMAND the INVITE_USER command, and
							// REQUESTER_PUSH_REGISTRATION_ID repeats this user's push ID.
							try {
								jsonObject.put("MESSAGE_ID", messageID);
								jsonObject.put("PROCESSOR", InviteUserImpl.class.getCanonicalName());
								jsonObject.put("COMMAND", Protocol.Command.INVITE_USER);
	
								jsonObject.put("ROOM_ID", roomID);
								jsonObject.put("ROOM_TITLE", roomTitle);
								jsonObject.put("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);		
								jsonObject.put("OPENER_USER_ID", openerUserID);
								jsonObject.put("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
								jsonObject.put("OPENER_NICK_NAME", openerNickName);								
								jsonObject.put("USER_ID", userID);
								jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
								jsonObject.put("USER_NICK_NAME", userNickName);
								
								jsonObject.put("INVITE_TEXT", inviteText);		
								jsonObject.put("INVITE_USER_LIST", inviteUserListJSONArray);
								jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
							} catch(Exception e) {
							}
							String message = jsonObject.toString();
							
							// The request goes to the room server's push ID; the failure toasts
							// are posted to the root view so they run on the UI thread.
							PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, ChatActivity.this, commonHandler, serverPushRegistrationID, new PushRequester.OnPushResponseListener() {
								@Override
								public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
									//--- 다른 사용자들에게 채팅방 화면을 열기를 요청한 결과 처리를 한다.
									if (!deliveryMessage) {
										//--- 전송에 실패했다.
										getRootView().post(new Runnable() {
											@Override
											public void run() {
												//--- 전문 전송에 실패했습니다.
												toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
											}
										});
									} else if (noResponse) {
										//--- 응답이 없으면 응답 없음에 대한 처리를 한다.
										getRootView().post(new Runnable() {
											@Override
											public void run() {
												toasting(R.string.no_response, Toast.LENGTH_LONG);
											}
										});										
									} else {
										// RESULT must name a Protocol.Result constant or valueOf
										// throws into the catch. RESULT_MESSAGE holds a JSON array
										// of invited users on OK and text for the user otherwise.
										try {
											//--- 전문을 해석한다.
											JSONObject jsonObject = new JSONObject(responseString);
											Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
											String resultMessage = jsonObject.getString("RESULT_MESSAGE");
											
											//--- 채팅방을 찾지 못했다면 크럼에 저장된 채팅방을 제거하기 위하여 채팅방이 종료되었음을 전송한다.
											if (result == Protocol.Result.NO_ROOM) {
												// NO_ROOM also falls into the else below, so the
												// close broadcast is sent and RESULT_MESSAGE is
												// shown as well.
												Client.sendCloseRoomBroadcast(ChatActivity.this, roomID);
											}
											if (result == Protocol.Result.OK) {
												//--- 초대된 사용자 목록을 구성한다.
												JSONArray invitedUserListJSONArray = new JSONArray(resultMessage);
												
												// Same quoting as the invitation receiver: invitees
												// A and B give 'A', 'B'.
												String invitedNickName = "";
												for (int i = 0; i < invitedUserListJSONArray.length(); i++) {
													invitedNickName = String.format("%s'%s'%s", invitedNickName, invitedUserListJSONArray.getJSONObject(i).getString("INVITE_NICK_NAME"), (i == invitedUserListJSONArray.length() - 1) ? "" : ", ");
												}
												
												toasting(String.format((java.util.Locale) null, getString(R.string.chat_room_invited_user_list_format), invitedNickName), Toast.LENGTH_LONG);
											} else {
												//--- 사용자에게 오류가 발생하였음을 알려준다.
												toasting(resultMessage, Toast.LENGTH_LONG);
											}
										} catch(Exception e) {
											e.printStackTrace();
										}
									}
								}
							}, null);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	
	/**
	 * Appends one message, built from the arguments and stamped with the device's current time, to
	 * the adapter's item list and notifies the adapter; followUp scrolls to the newest entry.
	 * initChatMessage must have set the adapter first.
	 */
	public void addMessage(String roomID, String userID, String userNickName, String text, String type, boolean followUp) {
		//--- 새로운 메시지를 추가한다.
		ListView lstChatMessage = (ListView)findViewById(R.id.lstChatMessage);
		ChatMessageAdapter chatMessageAdapter = (ChatMessageAdapter)lstChatMessage.getAdapter();
		ArrayList<ChatRoom.Message> messageList = chatMessageAdapter.getItems();
		
		ChatRoom.Message message = new ChatRoom.Message();
		message.roomID = roomID;
		message.userID = userID;
		message.userNickName = userNickName;
		message.text = text;
		// valueOf throws IllegalArgumentException for a type that is not a Message.Type name, and
		// nothing in this method catches it.
		message.type = ChatRoom.Message.Type.valueOf(type);
		message.registTime = new Date();
		
		messageList.add(message);
		
		chatMessageAdapter.notifyDataSetChanged();
		
		if (followUp) {
			//--- 새로운 메시지가 추가되었으므로 마지막 메시지로 이동한다.
			lstChatMessage.setSelection(messageList.size());
		}
	}
	
	/**
	 * Given all three user fields, adds (delete false) or removes (delete true) that user in
	 * chatRoom.member; with any of them null it only rebuilds the member list and redraws. It then
	 * renders the header and hides room controls when the room is closed or this user is not a
	 * member.
	 */
	public void updateUser(boolean delete, String userID, String userPushRegistrationID, String userNickName) {
		//--- 회원 정보를 업데이트 한다.
		Client.updateChatMemberHistory(this, userID, userPushRegistrationID, userNickName);
		
		//--- 사용자 목록을 업데이트 한다.
		Button btnRefreshChatRoom = (Button)findViewById(R.id.btnRefreshChatRoom);
		// Member history was updated above with whatever fields were passed, including all nulls
		// on a redraw-only call.
		ChatUser chatUser = (ChatUser)btnRefreshChatRoom.getTag();
		
		//--- 추가하거나 삭제하려는 사용자 정보가 있으면 처리한다.
		if (userID != null && userPushRegistrationID != null && userNickName != null) {
			if (chatUser != null) {
				try {
					JSONObject userJSONObject = new JSONObject();
					userJSONObject.put("USER_ID", userID);
					userJSONObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
					userJSONObject.put("USER_NICK_NAME", userNickName);
				
					// Keys are user IDs, so adding a user already present overwrites that entry
					// and removing an absent one changes nothing; a JSON error is logged and the
					// list below is rebuilt from the unchanged string.
					JSONObject memberJSONObject = new JSONObject(chatUser.chatRoom.member);
					if (delete) memberJSONObject.remove(userID);
					else memberJSONObject.put(userID, userJSONObject);
					chatUser.chatRoom.member = memberJSONObject.toString();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		//--- JSON 형식의 멤버 리스트를 리스트 형태로 가져온다.
		if (chatUser != null) {
			try {
				JSONObject memberJSONObject = new JSONObject(chatUser.chatRoom.member);
				JSONArray jsonArray = memberJSONObject.names();
				// The list is cleared only after the JSON has parsed, so bad JSON keeps the
				// previous list.
				chatUser.member.clear();
				for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					JSONObject userJSONObject = memberJSONObject.getJSONObject(jsonArray.getString(i));
					
					String userID_ = userJSONObject.getString("USER_ID");
					String userPushRegistrationID_ = userJSONObject.getString("USER_PUSH_REGISTRATION_ID");
					String userNickName_ = userJSONObject.getString("USER_NICK_NAME");
					
					ChatRoom.Member member = new ChatRoom.Member();
					member.userID = userID_;
					member.userPushRegistrationID = userPushRegistrationID_;
					member.userNickName = userNickName_;
					
					// A member is skipped when the list already contains ChatRoom.Member.valueOf
					// of its user ID, so one user ID does not appear twice.
					if (!chatUser.member.contains(ChatRoom.Member.valueOf(member.userID)))
						chatUser.member.add(member);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		//--- 멤버 리스트를 받아와서 화면에 표시한다.
		if (chatUser != null) {
			try {
				//--- 채팅방 오픈 시간을 문자열로 표현한다.
				Date openTime = DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", chatUser.chatRoom.registTime);
				String dispOpenTime = DateFormatUtil.format("yyyy-MM-dd HH:mm", openTime);
		
				//--- 채팅방 멤버 목록을 문자열로 표현한다.
				String member = "";
				// Nicknames are HTML-encoded and joined with a comma and space, unquoted: members
				// A and B give A, B, and an empty list shows the no-member string instead.
				for (int i = 0; i < chatUser.member.size(); i++) {
					member = String.format("%s%s%s", member, htmlEncode(chatUser.member.get(i).userNickName), (i == chatUser.member.size() - 1) ? "" : ", ");
				}
				if ("".equals(member)) member = getString(R.string.chat_room_no_member);
				
				//--- 채팅방 정보를 화면에 세팅한다.
				StringBuffer buffer = new StringBuffer();
				// Title and opener nickname are encoded because the header is parsed as HTML; a
				// null value prints as the text null.
				buffer.append(String.format((java.util.Locale) null, "<b>[%s]</b> %s<br/>", getString(R.string.chat_room_title), htmlEncode(chatUser.chatRoom.roomTitle)));
				// The open-time line gets a dash and the closed label only when status equals the
				// name of CLOSE.
				buffer.append(String.format((java.util.Locale) null, "<b>[%s]</b> %s%s<br/>", getString(R.string.chat_room_open_time), dispOpenTime, (ChatRoom.Status.CLOSE.name().equals(chatUser.chatRoom.status)) ? " - " + getString(R.string.chat_room_is_close) : ""));
				buffer.append(String.format((java.util.Locale) null, "<b>[%s]</b> %s<br/>", getString(R.string.chat_room_opener), htmlEncode(chatUser.chatRoom.openerNickName)));
				buffer.append(String.format((java.util.Locale) null, "<b>[%s]</b> %s", getString(R.string.chat_room_member), member));

				TextView txtChatRoom = (TextView)findViewById(R.id.txtChatRoom);
				txtChatRoom.setText(Html.fromHtml(buffer.toString()));
				
				// When this user's Member is missing, as after their own leave or forced removal,
				// every room control and the input box are hidden, and nothing in this method
				// shows them again.
				if (ChatRoom.Status.CLOSE.name().equals(chatUser.chatRoom.status)
					|| !chatUser.member.contains(ChatRoom.Member.valueOf(chatUser.userID))) {
					//--- 채팅방이 종료되었거나, 사용자가 채팅방에 포함되어 있지 않으면 채팅방 컨트롤을 비활성화한다.
					findViewById(R.id.btnCloseRoom).setVisibility(View.GONE);
					findViewById(R.id.btnUserLeave).setVisibility(View.GONE);
					findViewById(R.id.btnUserLeaveForce).setVisibility(View.GONE);
					findViewById(R.id.btnRefreshChatRoom).setVisibility(View.GONE);
					findViewById(R.id.btnInviteUser).setVisibility(View.GONE);
					findViewById(R.id.edtChatMessage).setVisibility(View.GONE);
					findViewById(R.id.btnSendText).setVisibility(View.INVISIBLE);
					findViewById(R.id.progressSendText).setVisibility(View.GONE);
					findViewById(R.id.layoutSendText).setVisibility(View.GONE);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null for null instead of calling TextUtils.htmlEncode, which escapes characters such
	 * as <, > and & for use inside the HTML header.
	 */
	private static String htmlEncode(String value) {
		return (value == null) ? null : TextUtils.htmlEncode(value);
	}
}
