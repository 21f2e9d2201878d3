/*
 * Shows the fail-delivery message as a long toast when run; UserLeaveResponseListener posts one
 * only when it is not silent, so silent requests never create it.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a push request that was never delivered; UserLeaveResponseListener queues it through
 * the root view.
 */
class UserLeaveFailDeliveryRunnable implements Runnable {

			final UserLeaveResponseListener outer;
			private final CommonActivity commonActivity;

			UserLeaveFailDeliveryRunnable(UserLeaveResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				// The message comes from a string resource.
				this.commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
			}
		}
