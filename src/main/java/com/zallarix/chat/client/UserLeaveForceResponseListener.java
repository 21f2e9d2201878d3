/*
 * Handles the reply to a forced leave picked from the member-list dialog. Failed delivery and
 * timeout each post a toast runnable to the root view; a delivered reply is parsed for RESULT and
 * RESULT_MESSAGE. NO_ROOM broadcasts the local room close, any non-OK result toasts the server's
 * message, and OK dismisses the dialog.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Result handler for the forced leave chosen from the dialog list. Failures are always shown.
 */
class UserLeaveForceResponseListener implements PushRequester.OnPushResponseListener {

			final UserLeaveForceClickListener outer;
			private final CommonActivity commonActivity;
			/**
			 * Used only for the close-room broadcast when the server answers NO_ROOM.
			 */
			private final String roomID;
			private final AlertDialog alertDialog;

			UserLeaveForceResponseListener(UserLeaveForceClickListener outer, CommonActivity commonActivity, String roomID, AlertDialog alertDialog) {
				this.outer = outer;
				this.commonActivity = commonActivity;
				this.roomID = roomID;
				this.alertDialog = alertDialog;
			}

			@Override
			public void onPushResponse(boolean isDelivery, boolean isTimeOut, String value) {
				JSONObject jsonObject = null;
				// Checked before the timeout flag, so a reply that is both undelivered and timed
				// out gets one toast.
				if (!isDelivery) {
					this.commonActivity.getRootView().post(new UserLeaveForceFailDeliveryRunnable(this, this.commonActivity));
				} else if (isTimeOut) {
					this.commonActivity.getRootView().post(new UserLeaveForceNoResponseRunnable(this, this.commonActivity));
				} else {
					try {
						// A null or malformed value throws here and is caught below.
						jsonObject = new JSONObject(value);
						// An unknown RESULT name or a missing key throws and is only logged,
						// leaving the dialog open.
						Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
						String resultMessage = jsonObject.getString("RESULT_MESSAGE");
						// NO_ROOM closes the room locally and still toasts, because it is not OK.
						if (result == Protocol.Result.NO_ROOM) {
							Client.sendCloseRoomBroadcast(this.commonActivity, roomID);
						}

						if (result != Protocol.Result.OK) {
							// resultMessage is shown as given, so the toast's text is whatever the
							// server sent.
							this.commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
						} else {
							// Unlike UserLeaveForceConfirmResponseListener, OK only closes the dialog and the activity stays
							// open.
							this.alertDialog.dismiss();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

			}
		}
