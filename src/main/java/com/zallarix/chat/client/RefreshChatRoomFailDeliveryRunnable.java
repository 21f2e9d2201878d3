package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was never delivered; Client$17 queues it through the root view.
 */
class Client$17$1 implements Runnable {

			final Client$17 outer;
			private final CommonActivity commonActivity;

			Client$17$1(Client$17 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.fail_delivery_message, 1);
			}
		}
