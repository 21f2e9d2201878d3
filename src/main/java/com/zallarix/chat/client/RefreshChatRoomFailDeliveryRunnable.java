/*
 * Shows the fail-delivery string resource as a long toast when run, which happens later on the
 * root view's UI thread rather than inside the response callback that created it.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was never delivered; RefreshChatRoomResponseListener queues it through
 * the root view.
 */
class RefreshChatRoomFailDeliveryRunnable implements Runnable {

			final RefreshChatRoomResponseListener outer;
			private final CommonActivity commonActivity;

			RefreshChatRoomFailDeliveryRunnable(RefreshChatRoomResponseListener outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
			}
		}
