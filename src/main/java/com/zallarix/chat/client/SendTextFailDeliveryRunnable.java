package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was never delivered; Client$18 queues it through the root view.
 */
class Client$18$1 implements Runnable {

			final Client$18 outer;
			private final CommonActivity commonActivity;

			Client$18$1(Client$18 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.fail_delivery_message, 1);
			}
		}
