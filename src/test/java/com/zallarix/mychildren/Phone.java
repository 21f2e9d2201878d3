/*
 * Makes Robolectric's app look like an installed phone and then plays Android's part in delivering
 * service starts. install fixes the device ID, creates both databases from their assets, registers
 * for push and runs every service the registration triggers, so the push ID is ready when it
 * returns. runStartedServices keeps looping until a full second passes with no started service,
 * and run executes each service's work on the test thread.
 */
package com.zallarix.mychildren;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.zallarix.mychildren.database.Helper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test's phone: runs the services Android would start (a push arrives as GCMIntentService
 * started by the manifest's GCMBroadcastReceiver) until nothing more happens.
 */
public class Phone {
	public static final String DEVICE_ID = "phone-1";

	/**
	 * A new install with its databases and its push registration; returns the push ID.
	 */
	public static String install() {
		Application app = RuntimeEnvironment.getApplication();
		// ANDROID_ID is set to DEVICE_ID, so code that reads the device ID sees the same value the
		// tests use for child and parent rows.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Helper.createFromAsset(app, false);
		com.zallarix.chat.client.database.Helper.createFromAsset(app, false);
		GCMRegistrar.register(app);
		// Registration completes through started services, so they must run before
		// getRegistrationId can return the ID that came back.
		runStartedServices();
		return GCMRegistrar.getRegistrationId(app);
	}

	/**
	 * A new install registered as its own child (parent and child on this one phone, in tbchildren
	 * and tbparent); returns the push ID.
	 */
	public static String installAsOwnChild() {
		Application app = RuntimeEnvironment.getApplication();
		String pushID = install();
		// The same DEVICE_ID and push ID go into both the children and the parent tables, so a
		// message sent to the child reaches this same phone.
		Helper.addChildren(app, DEVICE_ID, "", "Me", "", pushID);
		Helper.addParent(app, DEVICE_ID, pushID);
		return pushID;
	}

	/**
	 * Idles the main looper and runs each started service, until a second passes with nothing to do
	 * (work handed to other threads gets that long to come back).
	 */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// quietSince is reset after every run, so the loop ends only after 1000 ms without a
		// started service; services that start other services keep it going.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1000) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				// The 20 ms sleep gives other threads time to post work back before the looper is
				// idled again.
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				continue;
			}
			run(intent);
			quietSince = System.currentTimeMillis();
		}
	}

	private static void run(Intent intent) {
		try {
			// A service asked for by its action is found through the manifest's intent-filters.
			String className = intent.getComponent() != null ? intent.getComponent().getClassName()
					: RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
			// create runs onCreate only; which entry point runs next depends on the kind of
			// service.
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			if (controller.get() instanceof IntentService) {
				// An IntentService's work, on this thread instead of its worker thread.
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				// onHandleIntent is protected, so it is made accessible and invoked directly,
				// which finishes the work before run returns.
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(controller.get(), intent);
			} else {
				// A plain service gets one onStartCommand call with flags 0 and start ID 1.
				controller.startCommand(0, 1);
			}
		} catch (Exception e) {
			// Wrapping every exception makes a missing class or a failing service fail the test at
			// once.
			throw new RuntimeException(e);
		}
	}
}
