/*
 * Ensures one location service is started. The running check comes first, then a static flag from
 * Constants and a Google Play services check pick the class to start.
 */
package com.zallarix.mychildren;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zallarix.mychildren.service.BasicLocationService;
import com.zallarix.mychildren.service.FusedLocationService;
import com.zallarix.mychildren.service.GeofenceLocationService;

/**
 * Starts the location service of this phone: GeofenceLocationService with the geofencing API,
 * else FusedLocationService when Google Play services is there, else BasicLocationService.
 */
public class LocationServiceManager implements Constants {

	/**
	 * Does nothing while one of the three services runs (its singletonInstance is set).
	 */
	public static void startLocationServiceIfNotRunning(Context context) {
		if (BasicLocationService.singletonInstance != null || FusedLocationService.singletonInstance != null
				|| GeofenceLocationService.singletonInstance != null) {
			return;
		}

		Class<?> serviceClass;
		// GEOFENCING_API, inherited from Constants, overrides the availability check: when true,
		// the geofence service starts without asking about Play services.
		if (GEOFENCING_API) {
			serviceClass = GeofenceLocationService.class;
		} else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			serviceClass = FusedLocationService.class;
		} else {
			serviceClass = BasicLocationService.class;
		}
		context.startService(new Intent(context, serviceClass));
	}
}
