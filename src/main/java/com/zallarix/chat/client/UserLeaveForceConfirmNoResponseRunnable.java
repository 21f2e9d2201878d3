package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was delivered but timed out; queued by Client$14$1.
 */
class Client$14$1$2 implements Runnable {

			final Client$14$1 outer;
			private final CommonActivity commonActivity;

			Client$14$1$2(Client$14$1 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
