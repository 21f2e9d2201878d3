/*
 * Holds a chat room's data as plain public fields: the room record with its opener and server
 * registration IDs, plus nested types for status, messages and members. Member equality uses only
 * userID, so a member list can be searched with Member.valueOf(id).
 */
package com.zallarix.chat;

import java.util.Date;

/**
 * 채팅방
 **/
public class ChatRoom {
	public static enum Status {
		CLOSE
	}
	
	/**
	 * 채팅방 메시지
	 **/
	public static class Message {
		public static enum Type{
			SYSTEM, USER
		}
		
		public String roomID;
		public String userID;
		public String userNickName;
		public String text;
		public Type type;
		public Date registTime;
	}

	/**
	 * 채팅방 참여자 (userID 로 비교한다)
	 **/
	public static class Member {
		public String userID;
		public String userPushRegistrationID;
		public String userNickName;

		public Member() {
		}

		public Member(String userID) {
			this();
			this.userID = userID;
		}

		@Override
		public boolean equals(Object object) {
			// A member with a null userID equals nothing, not even itself.
			return (object instanceof Member) && equals((Member) object);
		}

		public boolean equals(Member member) {
			return this.userID != null
					&& this.userID.equals(member.userID);
		}

		public static Member valueOf(String userID) {
			return new Member(userID);
		}
	}

	public String roomID;
	public String serverPushRegistrationID;
	public String roomTitle;
	public String status;
	public String member;
	public String registTime;
	
	public String openerUserID;
	public String openerNickName;
	public String openerPushRegistrationID;
}
