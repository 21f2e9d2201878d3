package com.zallarix.mychildren;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the phone for a screen a push raised: the CPU, the screen and the keyguard, each held once
 * in a static lock until released. Releasing what is not held does nothing.
 */
public class PushWakeLock {
	private static PowerManager.WakeLock cpuWakeLock;
	private static PowerManager.WakeLock screenWakeLock;
	private static KeyguardManager.KeyguardLock keyguardLock;

	public static synchronized void acquireWakeUp(Context context, boolean cpu, boolean screen, boolean disableKeyguard, boolean causesWakeup) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (cpu && cpuWakeLock == null) {
			cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyChildren:cpu");
			cpuWakeLock.acquire();
		}

		if (screen && screenWakeLock == null) {
			int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
			if (causesWakeup) {
				flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
			}
			screenWakeLock = powerManager.newWakeLock(flags, "MyChildren:screen");
			screenWakeLock.acquire();
		}

		if (disableKeyguard && keyguardLock == null) {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("MyChildren");
			keyguardLock.disableKeyguard();
		}
	}

	public static synchronized void releaseCpuLock() {
		if (cpuWakeLock != null) {
			if (cpuWakeLock.isHeld()) {
				cpuWakeLock.release();
			}
			cpuWakeLock = null;
		}
	}

	public static synchronized void releaseWakeUp(Context context) {
		if (screenWakeLock != null) {
			if (screenWakeLock.isHeld()) {
				screenWakeLock.release();
			}
			screenWakeLock = null;
		}

		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
