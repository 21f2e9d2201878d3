/*
 * Shows the no-response string resource as a long toast when run; because it is posted, the toast
 * appears on the UI thread rather than inside the callback that created it.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was delivered but timed out; queued by RefreshChatRoomResponseListener.
 */
class RefreshChatRoomNoResponseRunnable implements Runnable {

			final RefreshChatRoomResponseListener outer;
			private final CommonActivity commonActivity;

			RefreshChatRoomNoResponseRunnable(RefreshChatRoomResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
			}
		}
