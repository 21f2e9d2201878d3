package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a forced-leave request that was delivered but timed out; queued by Client$16$1.
 */
class Client$16$1$2 implements Runnable {

			final Client$16$1 outer;
			private final CommonActivity commonActivity;

			Client$16$1$2(Client$16$1 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
