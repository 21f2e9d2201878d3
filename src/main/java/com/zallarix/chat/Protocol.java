/*
 * Defines the chat command names and the result codes, with each result tied to a message string
 * resource.
 */
package com.zallarix.chat;

import android.content.Context;

import com.altato.mychildren.R;

public class Protocol {
	public static enum Command {
		// [CHAT_ROOM]
		CREATE_ROOM, // 채팅방 생성명령
		USER_ENTRANCE, // 채팅방 입장명령
		USER_ENTRANCE_FINISH, // 채팅방 입장명령 완료
		CHAT_ROOM, // 채팅방 정보수신 명령
		INVITE_USER, // 채팅방 참여자 초대 명령
		INVITATION_USER, // 채팅방 참여 초대 명령
		SEND_TEXT, // 채팅방 메시지 전송 명령
		USER_LEAVE, // 채팅방 자진퇴장 명령
		USER_LEAVE_FORCE, // 채팅방 강제퇴장 명령
		USER_LEAVED_FORCE, // 채팅방 강퇴명령수신 명령
		CLOSE_ROOM, // 채팅방 종료명령
	}

	public static enum Result {
		OK(R.string.chat_result_ok),
		NO_ROOM(R.string.chat_result_no_room),
		NO_ENTRANCE_USER(R.string.chat_result_no_entrance_user),
		NO_OPENER_USER(R.string.chat_result_no_opener_user),
		UNKNOWN_ERROR(R.string.chat_result_unknown_error);

		private Result(int resourceID) {
			this.resourceID = resourceID;
		}

		private final int resourceID;

		/**
		 * Returns the string resource ID, not an ordinal or a code.
		 */
		public int value() {
			return resourceID;
		}

		public String message(Context context) {
			return context.getString(this.resourceID);
		}

		/**
		 * Looks up a result by its exact enum name and, unlike valueOf, never throws.
		 * valOf("NO_ROOM") gives NO_ROOM, while valOf("ok") or null gives UNKNOWN_ERROR.
		 */
		public static Result valOf(String name) {
			Result[] values = Result.values();
			for (Result result : values) {
				if (result.name().equals(name)) {
					return result;
				}
			}
			return UNKNOWN_ERROR;
		}
	}

}
