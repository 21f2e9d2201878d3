// Stand-in for Google Play services' LocationRequest: how often a LocationClient asks Android's
// LocationManager for fixes, and how many it hands on.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 60 * 60 * 1000L;
	int numUpdates = Integer.MAX_VALUE;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** Updates come as the providers give them; the fastest interval is not enforced. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	/** Every provider of the LocationManager is asked, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}
}
