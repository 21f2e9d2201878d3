/*
 * Opens the web page for this app's own package when the update dialog's confirm button is
 * clicked.
 */
package com.zallarix.mychildren.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	final UpdateCheckCallback callback;

	private final Context context;

	UpdateDialogClickListener(UpdateCheckCallback callback, Context context) {
		this.callback = callback;
		
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        // The package name comes from the stored context, so the link always names the running
        // app; the which argument is not checked.
        final String marketURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)); 
        marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(marketIntent);
	}
}
