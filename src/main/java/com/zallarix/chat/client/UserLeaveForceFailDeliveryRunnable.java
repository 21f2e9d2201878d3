/*
 * Shows the fail-delivery string resource as a long toast when run, on the UI thread of the view
 * it is posted to; it does not dismiss the member-list dialog, which stays showing.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was never delivered; UserLeaveForceResponseListener
 * queues it through the root view.
 */
class UserLeaveForceFailDeliveryRunnable implements Runnable {

			final UserLeaveForceResponseListener outer;
			private final CommonActivity commonActivity;

			UserLeaveForceFailDeliveryRunnable(UserLeaveForceResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
			}
		}
