/*
 * Describes a chat participant by user type, identity and nickname, together with the members,
 * room and messages it holds.
 */
package com.zallarix.chat;

import android.content.Context;

import com.altato.mychildren.R;

import java.util.ArrayList;

public class ChatUser {
	public static enum UserType {
		SELF(new Object[] { "S", R.string.chat_invite_self }),
		PARENT(new Object[] { "P", R.string.chat_invite_parent }),
		CHILD(new Object[] { "C", R.string.chat_invite_children }),
		USER(new Object[] { "U", R.string.chat_invite_user });

		private UserType(Object[] values) {
			this.values = values;
		}

		// values[0]: 코드 문자열, values[1]: 표시 이름 문자열 리소스 ID
		private final Object[] values;

		/**
		 * The cast needs values[1] to be an Integer resource ID; value() returns the code, for
		 * example "P" for PARENT.
		 */
		public String displayName(Context context) {
			return context.getString((Integer) values[1]);
		}

		public String value() {
			return (String) values[0];
		}
	}

	public UserType userType;
	public String userID;
	public String userPushRegistrationID;
	public String userNickName;

	public ArrayList<ChatRoom.Member> member;
	public ChatRoom chatRoom;
	public ArrayList<ChatRoom.Message> message; // 대화방에 참여중인 사용자가 보유하는 대화내용
}
