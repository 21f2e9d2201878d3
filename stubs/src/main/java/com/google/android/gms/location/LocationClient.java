// Stand-in for Google Play services' LocationClient (the old fused location client): it hands on to Android's
// LocationManager. connect() always succeeds and reports onConnected on the main looper (posted);
// getLastLocation is the newest last-known location of the providers; location updates are LocationManager
// updates of every provider but "passive", delivered on the caller's looper (the main one if it has none).
// Mock mode works at the fused level as in Play services: while it is on, the clients' listeners get only
// the locations given to setMockLocation and getLastLocation answers the latest of them; each is also set on
// a LocationManager test provider of its provider ("gps" unless "network") for code that asks LocationManager
// directly (best effort: where test providers are not allowed, or do nothing, only the fused level sees it).
// Geofences are kept and every add/remove succeeds with LocationStatusCodes.SUCCESS (posted); no transition is
// detected here: a geofence intent carries the extras "geofence_transition" (int) and
// "geofence_request_ids" (String[]), an error intent the extra "geofence_error_code" (int).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocationClient {
	private static final String EXTRA_ERROR_CODE = "geofence_error_code";
	private static final String EXTRA_TRANSITION = "geofence_transition";
	private static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

	/** The fences of this phone, by request id. */
	private static final Map<String, Geofence> FENCES = new LinkedHashMap<String, Geofence>();
	/** The location updates of all clients of this process (the fused provider's listeners). */
	private static final Set<Forward> UPDATES = new CopyOnWriteArraySet<Forward>();
	private static final Set<String> TEST_PROVIDERS = new HashSet<String>();
	private static volatile boolean mockMode;
	private static volatile Location mockLocation;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<GooglePlayServicesClient.ConnectionCallbacks> connectionCallbacks =
			new CopyOnWriteArrayList<GooglePlayServicesClient.ConnectionCallbacks>();
	private final Map<LocationListener, Forward> updates = new HashMap<LocationListener, Forward>();
	private volatile boolean connecting;
	private volatile boolean connected;

	/**
	 * The failure listener is dropped here; Play services reports a failed connection to it.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		if (connectionCallbacks != null) {
			this.connectionCallbacks.add(connectionCallbacks);
		}
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (GooglePlayServicesClient.ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		List<LocationListener> listeners;
		synchronized (updates) {
			listeners = new ArrayList<LocationListener>(updates.keySet());
		}
		for (LocationListener listener : listeners) {
			removeLocationUpdates(listener);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		connectionCallbacks.remove(callbacks);
	}

	/** Connecting never fails here, so the listener is never called anyway. */
	public void unregisterConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener) {
	}

	/**
	 * No connect() is needed here; Play services throws IllegalStateException when this or an
	 * update request is made while the client is not connected.
	 */
	public Location getLastLocation() {
		Location mock = mockLocation;
		if (mockMode && mock != null) {
			return new Location(mock);
		}
		LocationManager manager = locationManager();
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (RuntimeException e) {
				// a provider this app may not read
			}
		}
		return newest;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		removeLocationUpdates(listener);
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		Forward forward = new Forward(listener, request.numUpdates, new Handler(looper));
		synchronized (updates) {
			updates.put(listener, forward);
		}
		UPDATES.add(forward);
		LocationManager manager = locationManager();
		for (String provider : manager.getAllProviders()) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			try {
				// Of the request only its interval and number of updates are read here; the fused
				// provider also honours its priority, fastest interval and smallest displacement.
				manager.requestLocationUpdates(provider, request.interval, 0f, forward, looper);
			} catch (RuntimeException e) {
				// a provider this app may not use
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		Forward forward;
		synchronized (updates) {
			forward = updates.remove(listener);
		}
		if (forward != null) {
			UPDATES.remove(forward);
			locationManager().removeUpdates(forward);
		}
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
			final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[geofences.size()];
		synchronized (FENCES) {
			for (int i = 0; i < ids.length; i++) {
				Geofence geofence = geofences.get(i);
				ids[i] = geofence.getRequestId();
				FENCES.put(ids[i], geofence);
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
			}
		});
	}

	public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		final String[] ids = geofenceRequestIds.toArray(new String[0]);
		synchronized (FENCES) {
			for (String id : ids) {
				FENCES.remove(id);
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids);
			}
		});
	}

	/** Mock mode off forgets the mock location and removes the test providers it added. */
	public void setMockMode(boolean isMockMode) {
		mockMode = isMockMode;
		if (!isMockMode) {
			mockLocation = null;
			LocationManager manager = locationManager();
			synchronized (TEST_PROVIDERS) {
				for (String provider : TEST_PROVIDERS) {
					try {
						manager.removeTestProvider(provider);
					} catch (RuntimeException e) {
						// already gone
					}
				}
				TEST_PROVIDERS.clear();
			}
		}
	}

	/** Does nothing unless mock mode is on. */
	public void setMockLocation(Location location) {
		if (!mockMode) {
			return;
		}
		final Location mock = new Location(location);
		mockLocation = mock;
		for (Forward forward : UPDATES) {
			forward.post(mock);
		}
		String provider = location.getProvider();
		if (!LocationManager.NETWORK_PROVIDER.equals(provider)) {
			provider = LocationManager.GPS_PROVIDER;
		}
		LocationManager manager = locationManager();
		try {
			synchronized (TEST_PROVIDERS) {
				if (TEST_PROVIDERS.add(provider)) {
					manager.addTestProvider(provider, false, false, false, false, true, true, true, 1, 1);
					manager.setTestProviderEnabled(provider, true);
				}
			}
			Location test = new Location(location);
			test.setProvider(provider);
			manager.setTestProviderLocation(provider, test);
		} catch (RuntimeException e) {
			// test providers not allowed for this app: the fused level has it already
		}
	}

	public static boolean hasError(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent == null ? -1 : intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent == null ? -1 : intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent == null ? null : intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> fences = new ArrayList<Geofence>();
		synchronized (FENCES) {
			for (String id : ids) {
				Geofence fence = FENCES.get(id);
				fences.add(fence != null ? fence : new Geofence.Builder().setRequestId(id).build());
			}
		}
		return fences;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	/**
	 * One listener's updates: LocationManager fixes (ignored in mock mode) and mock locations, handed on on the
	 * listener's looper until its number of updates is reached.
	 */
	private final class Forward implements android.location.LocationListener {
		private final LocationListener listener;
		private final int numUpdates;
		private final Handler handler;
		private int delivered;

		Forward(LocationListener listener, int numUpdates, Handler handler) {
			this.listener = listener;
			this.numUpdates = numUpdates;
			this.handler = handler;
		}

		void post(final Location location) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(location);
				}
			});
		}

		private void deliver(Location location) {
			if (!UPDATES.contains(this) || delivered >= numUpdates) {
				return;
			}
			delivered++;
			if (delivered >= numUpdates) {
				removeLocationUpdates(listener);
			}
			listener.onLocationChanged(location);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (!mockMode) {
				deliver(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
