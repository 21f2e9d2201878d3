/*
 * Wraps BroadcastReceiver registration so callers can query isRegister(); registration errors are
 * only printed, and unregistering a receiver that was never registered is silently ignored.
 */
package com.zallarix.mychildren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class CustomBroadcastReceiver extends BroadcastReceiver {
	
	private boolean isRegister = false;
	
	public boolean isRegister() {
		return isRegister;
	}
	
	public void registerReceiver(Context context, IntentFilter filter) {
		try {
			context.registerReceiver(this, filter);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Set even when registration threw, so the flag records the attempt rather than its
		// success.
		isRegister = true;
	}
	
	public void unregisterReceiver(Context context) {
		try {
			context.unregisterReceiver(this);
		} catch(IllegalArgumentException e) {
			// receiver was not registered
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		isRegister = false;
	}
}
