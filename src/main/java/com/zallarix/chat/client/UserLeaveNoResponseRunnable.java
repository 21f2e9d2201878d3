/*
 * Shows the no-response string resource as a long toast when run, on the UI thread of the view it
 * is posted to; UserLeaveResponseListener posts it only when not silent and when delivery
 * succeeded.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a delivered request that timed out without an answer; queued by
 * UserLeaveResponseListener.
 */
class UserLeaveNoResponseRunnable implements Runnable {

			final UserLeaveResponseListener outer;
			private final CommonActivity commonActivity;

			UserLeaveNoResponseRunnable(UserLeaveResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
			}
		}
