package com.zallarix.chat.client;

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
				// The message comes from a string resource; the 1 is passed through unchanged.
				this.commonActivity.toasting(R.string.fail_delivery_message, 1);
			}
		}
