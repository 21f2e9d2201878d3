package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was delivered but timed out; queued by Client$18.
 */
class Client$18$2 implements Runnable {

			final Client$18 outer;
			private final CommonActivity commonActivity;

			Client$18$2(Client$18 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
