package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a push request that was never delivered; Client$12 queues it through the root view.
 */
class Client$12$1 implements Runnable {

			final Client$12 outer;
			private final CommonActivity commonActivity;

			Client$12$1(Client$12 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				// The message comes from a string resource; the 1 is passed through unchanged.
				this.commonActivity.toasting(R.string.fail_delivery_message, 1);
			}
		}
