/*
 * Captures every argument of one Client.deleteRoom call and makes that call only when run, so
 * whoever holds the runnable chooses the thread and the moment of the deletion. Nothing is checked
 * here: whatever values were captured, including nulls, reach deleteRoom unchanged.
 */
package com.zallarix.chat.client;

import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

/**
 * Defers Client.deleteRoom until the runnable runs, using the values given at construction.
 */
class DeleteNextRoomAfterCloseRunnable implements Runnable {

						final CloseRoomResponseListener outer;
						private final CommonActivity commonActivity;
						/**
						 * The list is held by reference, so changes made to it before run are what
						 * deleteRoom receives.
						 */
						private final ArrayList deleteRoomList;
						private final String userID;
						private final String userPushRegistrationID;
						private final String userNickName;
						/**
						 * Passed on to deleteRoom as its callback; this class never invokes it
						 * itself.
						 */
						private final PushRequester.OnPushResponseListener onPushResponseListener;

						DeleteNextRoomAfterCloseRunnable(CloseRoomResponseListener outer, CommonActivity commonActivity, ArrayList deleteRoomList, String userID, String userPushRegistrationID, String userNickName, PushRequester.OnPushResponseListener onPushResponseListener) {
							this.outer = outer;
							this.commonActivity = commonActivity;
							this.deleteRoomList = deleteRoomList;
							this.userID = userID;
							this.userPushRegistrationID = userPushRegistrationID;
							this.userNickName = userNickName;
							this.onPushResponseListener = onPushResponseListener;
						}

						@Override
						public void run() {
							// Each run repeats the full call, so running this runnable twice asks
							// deleteRoom twice.
							Client.deleteRoom(this.commonActivity, this.deleteRoomList, this.userID, this.userPushRegistrationID, this.userNickName, this.onPushResponseListener);
						}
					}
