// Stand-in for the GCM client library's GCMBroadcastReceiver (declared in the manifest): hands each push
// intent it receives on to the app's <package>.GCMIntentService as a started service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike the GCM library's receiver, this one takes no wake lock and sets no result code
		// before starting the service.
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
