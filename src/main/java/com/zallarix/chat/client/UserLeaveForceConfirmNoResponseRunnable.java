/*
 * Shows the no-response string resource as a long toast when run, on the UI thread of the view it
 * is posted to; it does not dismiss the dialog or finish the activity, so both remain.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was delivered but timed out; queued by
 * UserLeaveForceConfirmResponseListener.
 */
class UserLeaveForceConfirmNoResponseRunnable implements Runnable {

			final UserLeaveForceConfirmResponseListener outer;
			private final CommonActivity commonActivity;

			UserLeaveForceConfirmNoResponseRunnable(UserLeaveForceConfirmResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
			}
		}
