package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was never delivered; Client$14$1 queues it through the
 * root view.
 */
class Client$14$1$1 implements Runnable {

			final Client$14$1 outer;
			private final CommonActivity commonActivity;

			Client$14$1$1(Client$14$1 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.fail_delivery_message, 1);
			}
		}
