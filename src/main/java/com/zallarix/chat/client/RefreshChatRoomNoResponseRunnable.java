package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was delivered but timed out; queued by Client$17.
 */
class Client$17$2 implements Runnable {

			final Client$17 outer;
			private final CommonActivity commonActivity;

			Client$17$2(Client$17 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
