/*
 * Handles a widget tap by showing the locally stored chat rooms in a dialog over an empty layout.
 * From that dialog the user opens a room, creates one, or switches to a multi-select delete mode.
 * onCreate acts only on the SHOW_CHAT_ROOM_LIST command, and only once a push registration ID is
 * stored. Every dialog listener captures that ID and passes it back into showChatRoomList, which
 * rebuilds the whole dialog on each call, so switching modes or finishing a delete re-reads the
 * rooms from Helper. updateWidget stands apart: it schedules a one-shot widget refresh broadcast.
 */
package com.zallarix.chat.client.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.client.Client;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;
import com.zallarix.chat.client.WidgetProvider;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetActivity extends CommonActivity implements Constants
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.empty_activity);
		
		// getStringExtra returns null when the extra is absent. Calling equalsIgnoreCase on the
		// literal keeps that case from throwing, and any other or missing command leaves the
		// activity showing only the empty layout.
		String command = this.getIntent().getStringExtra("COMMAND");
		
		if ("SHOW_CHAT_ROOM_LIST".equalsIgnoreCase(command))
		{
			final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			
			// With no ID the list is not shown at all: a long toast explains why and the activity
			// closes.
			if ("".equals(myPushRegistrationID))
			{
				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
				this.finish();
			}
			else
				this.showChatRoomList(false, myPushRegistrationID);
		}
	}
	
	/**
	 * Refreshes the widget by having AlarmManager fire an APPWIDGET_UPDATE broadcast about 500 ms
	 * from now. With request code 0 and flags 0, repeated calls get the same PendingIntent, and
	 * set replaces any pending alarm for it, so rapid calls collapse into one update. RTC does not
	 * wake a sleeping device, so delivery waits until the device is awake.
	 */
	public static void updateWidget(Context context)
	{
		Intent updateIntent = new Intent(context, WidgetProvider.class);
		updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		long triggerAtTime = System.currentTimeMillis() + 500L;
		
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, triggerAtTime, updatePendingIntent);
	}
	
	/**
	 * With delete false, builds a list whose row tap opens that room. With delete true, builds a
	 * checkbox list whose confirm button deletes the checked rooms and then calls this method
	 * again. When there are no rooms, a create-or-close prompt is shown instead, whatever delete
	 * says.
	 */
	public void showChatRoomList(final boolean delete, final String myPushRegistrationID)
	{
		final ArrayList<ChatRoom> chatRoomList = Helper.getChatRoomList(this);
		
		if (chatRoomList.size() != 0)
		{
			Spanned[] roomList = new Spanned[chatRoomList.size()];
			
			// If a row fails to parse, roomList[i] shows the room's title alone. The index still
			// lines up with chatRoomList, which the click handlers rely on.
			for (int i = 0; i < chatRoomList.size(); i++)
			{
				try
				{
					// registTime must match yyyy-MM-dd HH:mm:ss or the row falls to the title-only
					// catch; the seconds are dropped for display.
					Date openTime = DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", chatRoomList.get(i).registTime);
					String dispOpenTime = DateFormatUtil.format("yyyy-MM-dd HH:mm", openTime);
					String member = "";
					// member is a JSON object whose values each hold a USER_NICK_NAME. Helper
					// defaults a missing value to {}, and names() returns null for an empty
					// object, which the loop condition guards against.
					JSONObject memberJSONObject = new JSONObject(chatRoomList.get(i).member);
					JSONArray jsonArray = memberJSONObject.names();
					
					for (int memberIndex = 0; jsonArray != null && memberIndex < jsonArray.length(); memberIndex++)
					{
						JSONObject userJSONObject = memberJSONObject.getJSONObject(jsonArray.getString(memberIndex));
						String userNickName = userJSONObject.getString("USER_NICK_NAME");
						
						// The separator is left off after the last key, so members A and B give
						// "A, B" with no trailing comma.
						member += userNickName + ((memberIndex == jsonArray.length() - 1) ? "" : ", ");
					}
					
					// An empty member object leaves member empty, so the no-member text is shown
					// instead.
					if ("".equals(member))
						member = getString(R.string.chat_room_no_member);
					
					// Four small lines: the title, the open time, the opener nick name and the
					// members. The open time gets a closed marker when status equals the name of
					// ChatRoom.Status.CLOSE. A null Locale makes String.format apply no
					// localization.
					roomList[i] = Html.fromHtml(
							  String.format((java.util.Locale) null, "<small><br/><b>[%s]</b> %s<br/></small>", getString(R.string.chat_room_title), chatRoomList.get(i).roomTitle)
							+ String.format((java.util.Locale) null, "<small><b>[%s]</b> %s%s<br/></small>", getString(R.string.chat_room_open_time), dispOpenTime, (ChatRoom.Status.CLOSE.name().equals(chatRoomList.get(i).status)) ? " - " + getString(R.string.chat_room_is_close) : "")
							+ String.format((java.util.Locale) null, "<small><b>[%s]</b> %s<br/></small>", getString(R.string.chat_room_opener), chatRoomList.get(i).openerNickName)
							+ String.format((java.util.Locale) null, "<small><b>[%s]</b> %s<br/></small>", getString(R.string.chat_room_member), member));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					roomList[i] = Html.fromHtml(String.format((java.util.Locale) null, "<small><br/><b>[%s]</b> %s<br/></small>", getString(R.string.chat_room_title), chatRoomList.get(i).roomTitle));
				}
			}
			
			// Because the dialog is not cancelable, back does not dismiss the list; only row taps
			// and buttons close it.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setCancelable(false);
			
			if (delete == false)
			{
				alertDialog.setTitle(R.string.chat_title);
				alertDialog.setItems(roomList, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The chat screen's identity is read at tap time: the device ID as user
						// ID, the current push registration ID, and the saved nick name, or the
						// no-name string when none is saved.
						SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
				        String userID = Util.getDeviceID(WidgetActivity.this);
				        String userPushRegistrationID = GCMIntentService.getRegistrationID(WidgetActivity.this);
				        String userNickName = pref.getString("CHAT_NICK_NAME", getString(R.string.chat_no_name));
						Intent chatActivityIntent = new Intent(WidgetActivity.this, ChatActivity.class);
				        
				        // NEW_TASK is needed to start from here. CLEAR_TOP with SINGLE_TOP brings
				        // an existing ChatActivity forward instead of stacking a second copy.
				        chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        chatActivityIntent.putExtra("ALREADY_CHAT_ROOM", true);
				        // which is the row index, and it maps straight into chatRoomList because
				        // roomList was filled in the same order.
				        chatActivityIntent.putExtra("ROOM_ID", chatRoomList.get(which).roomID);
				        chatActivityIntent.putExtra("USER_ID", userID);
				        chatActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
				        chatActivityIntent.putExtra("USER_NICK_NAME", userNickName);
				        chatActivityIntent.putExtra("INVITE_TEXT", "");
				        chatActivityIntent.putExtra("INVITE_USER_LIST", "{}");
				        WidgetActivity.this.startActivity(chatActivityIntent);
				        
				    	WidgetActivity.this.finish();
					}
				});
				alertDialog.setPositiveButton(R.string.chat_create_room, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Room creation is handed to Client, with the stored registration ID
						// passed for both ID arguments. The button dismisses this dialog, but the
						// activity is not finished here.
						Client.createRoom(true, WidgetActivity.this, myPushRegistrationID, myPushRegistrationID);
					}
				});
				alertDialog.setNeutralButton(R.string.chat_delete_room, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Rebuilds the dialog over the same rooms as a checkbox list.
						WidgetActivity.this.showChatRoomList(true, myPushRegistrationID);
					}
				});
				alertDialog.setNegativeButton(R.string.chat_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						WidgetActivity.this.finish();
					}
				});
				alertDialog.show();
			}
			else
			{
				// All rooms start unchecked, and the delete button reads this array after the user
				// has toggled items.
				final boolean[] checkedItems = new boolean[roomList.length];
				
				alertDialog.setTitle(String.format((java.util.Locale) null, "%s - %s", getString(R.string.chat_delete_room), getString(R.string.chat_title)));
				alertDialog.setMultiChoiceItems(roomList, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// the dialog keeps the checked state in checkedItems
					}
				});
				alertDialog.setPositiveButton(R.string.chat_delete_room, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Collects the checked rooms by position, so checkedItems and chatRoomList
						// must keep the same length and order. Nothing checked yields an empty
						// list, which is still passed to Client.
						final ArrayList<ChatRoom> deleteRoomList = new ArrayList<ChatRoom>();
						
						for (int i = 0; i < checkedItems.length; i++)
							if (checkedItems[i])
								deleteRoomList.add(chatRoomList.get(i));
						
						SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
						String userID = Util.getDeviceID(WidgetActivity.this);
						String userPushRegistrationID = GCMIntentService.getRegistrationID(WidgetActivity.this);
						String userNickName = pref.getString("CHAT_NICK_NAME", getString(R.string.chat_no_name));
						
						// Whatever the push outcome, the list is rebuilt from the database. delete
						// is still true here, so the checkbox list reappears with the remaining
						// rooms, or the no-room prompt if none are left.
						Client.deleteRoom(WidgetActivity.this, deleteRoomList, userID, userPushRegistrationID, userNickName, new PushRequester.OnPushResponseListener()
						{
							@Override
							public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString)
							{
								WidgetActivity.this.showChatRoomList(delete, myPushRegistrationID);
							}
						});
					}
				});
				alertDialog.setNegativeButton(R.string.chat_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Close in delete mode returns to the normal list rather than finishing
						// the activity.
						WidgetActivity.this.showChatRoomList(false, myPushRegistrationID);
					}
				});
				alertDialog.show();
			}
		}
		else
			new AlertDialog.Builder(this)
				.setTitle(R.string.chat_title)
				.setMessage(R.string.chat_none_room)
				.setPositiveButton(R.string.chat_create_room, new DialogInterface.OnClickListener()
				{
					// With no rooms, only creating a room or closing is offered; delete mode also
					// ends up here once its last room is gone.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Client.createRoom(true, WidgetActivity.this, myPushRegistrationID, myPushRegistrationID);
					}
				})
				.setNegativeButton(R.string.chat_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						WidgetActivity.this.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						WidgetActivity.this.finish();
					}
				})
				.setCancelable(false)
				.show();
	}
}
