/*
 * Shows the no-response string resource as a long toast when run, on the UI thread of the view it
 * is posted to; the member-list dialog is left as it is.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was delivered but timed out; queued by
 * UserLeaveForceResponseListener.
 */
class UserLeaveForceNoResponseRunnable implements Runnable {

			final UserLeaveForceResponseListener outer;
			private final CommonActivity commonActivity;

			UserLeaveForceNoResponseRunnable(UserLeaveForceResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
			}
		}
