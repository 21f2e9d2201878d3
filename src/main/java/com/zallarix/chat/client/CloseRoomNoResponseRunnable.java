package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a request that was delivered but timed out; queued by Client$19.
 */
class Client$19$2 implements Runnable {

			final Client$19 outer;
			private final CommonActivity commonActivity;

			Client$19$2(Client$19 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
