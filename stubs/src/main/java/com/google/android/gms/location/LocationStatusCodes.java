// Stand-in for Google Play services' LocationStatusCodes: geofence requests on this machine always succeed.
package com.google.android.gms.location;

public final class LocationStatusCodes {
	public static final int SUCCESS = 0;

	private LocationStatusCodes() {
	}
}
