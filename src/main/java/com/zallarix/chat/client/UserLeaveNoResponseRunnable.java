package com.zallarix.chat.client;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

/**
 * Toast for a delivered request that timed out without an answer; queued by Client$12.
 */
class Client$12$2 implements Runnable {

			final Client$12 outer;
			private final CommonActivity commonActivity;

			Client$12$2(Client$12 outer, CommonActivity commonActivity) {
				this.outer = outer;
				this.commonActivity = commonActivity;
			}

			@Override
			public void run() {
				this.commonActivity.toasting(R.string.no_response, 1);
			}
		}
