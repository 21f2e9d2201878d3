/*
 * Links a progress dialog's dismissal back to CommonHandler: it calls hide on the SimpleProgress
 * so the handler clears its dialog, then forwards to any caller-supplied dismiss listener.
 */
package com.zallarix.mychildren.activity;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnDismissListener {
	final CommonActivity.CommonHandler handler;
	private final CommonActivity.SimpleProgress simpleProgress;
	ProgressDismissListener(CommonActivity.CommonHandler handler, CommonActivity.SimpleProgress simpleProgress) {
		this.handler = handler;
		this.simpleProgress = simpleProgress;
	}
	public void onDismiss(DialogInterface dialog) {
		this.simpleProgress.hide();
		if (this.simpleProgress.getDismissListener() != null)
			this.simpleProgress.getDismissListener().onDismiss(dialog);
	}
}
