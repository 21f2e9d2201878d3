// Stand-in for Google Play services' Geofence: a circular region with a request id, built by its Builder and
// kept by LocationClient.addGeofences.
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration;

		public Builder() {
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		/**
		 * Nothing is checked here, not even a null request id; Play services' build throws
		 * IllegalArgumentException when a setting is missing.
		 */
		public Geofence build() {
			final String id = requestId;
			final String text = "Geofence[" + id + " " + latitude + "," + longitude + " r=" + radius
					+ " transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
			return new Geofence() {
				@Override
				public String getRequestId() {
					return id;
				}

				@Override
				public String toString() {
					return text;
				}
			};
		}
	}
}
