/*
 * Renders chat messages as list rows, with a day separator whenever a message falls on a different
 * calendar day from the one before it. Each row is styled by who sent it: messages from the local
 * user are right-aligned in green with the time on the right. Other users' messages are prefixed
 * with the sender's nickname, left-aligned in yellow, with the time on the left. System messages
 * are cyan with no time shown.
 */
package com.zallarix.chat.client;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.ChatRoom.Message.Type;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class ChatMessageAdapter extends ArrayAdapter<ChatRoom.Message>
{
	private Context context;
	private ArrayList<ChatRoom.Message> items;
	/**
	 * Compared with each message's userID to decide whether a row is the local user's own; it must
	 * be non-null, or getView throws.
	 */
	private String myUserID;

	/**
	 * Returns the same list passed to the constructor, which getView indexes by position.
	 */
	public ArrayList<ChatRoom.Message> getItems()
	{
		return items;
	}

	public ChatMessageAdapter(Context context, String myUserID, ArrayList<ChatRoom.Message> items)
	{
		super(context, 0, items);
		this.context = context;
		this.myUserID = myUserID;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row may carry an earlier message's state, so every visibility, text, color
		// and gravity below is set on each call.
		View view = convertView;

		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.chat_message_item, null);
		}

		ChatRoom.Message message = items.get(position);

		Object dateFormatDay = DateFormatUtil.getInstance("yyyy-MM-dd");
		Object dateFormatTime = DateFormatUtil.getInstance("HH:mm:ss");

		LinearLayout layoutSeparator = (LinearLayout) view.findViewById(R.id.layoutSeparator);
		TextView txtDay = (TextView) view.findViewById(R.id.txtDay);

		LinearLayout layoutMessage = (LinearLayout) view.findViewById(R.id.layoutMessage);
		TextView txtLeftTime = (TextView) view.findViewById(R.id.txtLeftTime);
		TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
		TextView txtRightTime = (TextView) view.findViewById(R.id.txtRightTime);

		// The first item always gets a day separator
		Date lastDate = position == 0 ? new Date(0) : items.get(position - 1).registTime;
		Date currentDate = message.registTime;

		// Formatting both dates as yyyyMMdd and parsing them as integers makes two messages on the
		// same day equal, whatever their times, so the separator is hidden between them.
		String format = "yyyyMMdd";
		int lastDay = Integer.parseInt(DateFormatUtil.format(format, lastDate).toString());
		int currentDay = Integer.parseInt(DateFormatUtil.format(format, currentDate).toString());

		layoutSeparator.setVisibility(lastDay != currentDay ? View.VISIBLE : View.GONE);
		txtDay.setText(DateFormatUtil.format(dateFormatDay, message.registTime));

		// Attaches the message to its row so code holding the view can recover it.
		layoutMessage.setTag(message);
		txtLeftTime.setText(DateFormatUtil.format(dateFormatTime, message.registTime));
		txtLeftTime.setVisibility(Type.SYSTEM == message.type || myUserID.equals(message.userID) ? View.GONE : View.VISIBLE);

		String chatMessage = null;

		if (Type.SYSTEM == message.type)
		{
			chatMessage = String.format((java.util.Locale) null, "%s", new Object[] { message.text });
		}
		else
		{
			if (myUserID.equals(message.userID))
			{
				chatMessage = String.format((java.util.Locale) null, "%s", new Object[] { message.text });
			}
			else
			{
				chatMessage = String.format((java.util.Locale) null, "[%s] %s", new Object[] { message.userNickName, message.text });
			}
		}

		txtMessage.setText(chatMessage);
		// Right alignment requires a USER-type message from the local user; every other case
		// aligns left.
		txtMessage.setGravity(Gravity.CENTER_VERTICAL | (Type.USER == message.type && myUserID.equals(message.userID) ? Gravity.RIGHT : Gravity.LEFT));

		// Yellow is the default and stays for messages from other users.
		int textColor = Color.YELLOW;

		if (Type.SYSTEM == message.type)
		{
			textColor = Color.CYAN;
		}
		else
		{
			if (myUserID.equals(message.userID))
			{
				textColor = Color.GREEN;
			}
		}

		txtMessage.setTextColor(textColor);
		txtRightTime.setText(DateFormatUtil.format(dateFormatTime, message.registTime));
		// The right-hand time is shown only for the local user's own USER messages, the left-hand
		// one only for other users' non-system messages.
		txtRightTime.setVisibility(Type.USER != message.type || !myUserID.equals(message.userID) ? View.GONE : View.VISIBLE);

		return view;
	}
}
