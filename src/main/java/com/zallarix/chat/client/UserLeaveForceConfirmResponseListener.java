/*
 * Handles the reply to the single-member forced leave. Delivery failure and timeout each post a
 * toast runnable to the root view; a delivered reply is parsed for RESULT and RESULT_MESSAGE.
 * NO_ROOM sends the local close-room broadcast, any non-OK result toasts the server's message, and
 * OK dismisses the dialog and finishes the activity.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Result handler for the single-member forced leave; it has no silent mode, so every failure is
 * shown.
 */
class UserLeaveForceConfirmResponseListener implements PushRequester.OnPushResponseListener {

			final UserLeaveForceConfirmClickListener outer;
			private final CommonActivity commonActivity;
			private final String roomID;
			/**
			 * Dismissed only on OK; every other outcome leaves it showing.
			 */
			private final AlertDialog alertDialog;

			UserLeaveForceConfirmResponseListener(UserLeaveForceConfirmClickListener outer, CommonActivity commonActivity, String roomID, AlertDialog alertDialog) {
				this.outer = outer;
				this.commonActivity = commonActivity;
				this.roomID = roomID;
				this.alertDialog = alertDialog;
			}

			@Override
			public void onPushResponse(boolean isDelivery, boolean isTimeOut, String value) {
				JSONObject jsonObject = null;
				// Delivery failure is tested first, so only one toast is queued even if both flags
				// are set.
				if (!isDelivery) {
					this.commonActivity.getRootView().post(new UserLeaveForceConfirmFailDeliveryRunnable(this, this.commonActivity));
				} else if (isTimeOut) {
					this.commonActivity.getRootView().post(new UserLeaveForceConfirmNoResponseRunnable(this, this.commonActivity));
				} else {
					try {
						// A null or malformed value throws here into the catch.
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
							this.commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
						} else {
							// The dialog is dismissed before the activity finishes so its window
							// does not outlive the activity.
							this.alertDialog.dismiss();
							// finish ends the whole activity, so on OK the user leaves the screen
							// that hosted the dialog.
							this.commonActivity.finish();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

			}
		}
