/*
 * Runs a sticky service that keeps one fused location client connected and hands each fix to the
 * inherited zone checks on a single background thread. Only the first start command does setup: it
 * stores the instance in singletonInstance, arms the reservation alarm, goes foreground and calls
 * startTracking. startTracking builds a fresh listener and client, and the connection callback
 * requests balanced-power updates. A disconnect or connection failure calls stopTracking, which
 * tears everything down and leaves tracking off. onDestroy schedules a restart broadcast, stops
 * tracking and clears the singleton so that a later start sets up again.
 */
package com.zallarix.mychildren.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.receiver.ReservationCheckReceiver;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FusedLocationService extends BaseLocationService implements Constants{
	private LocationClient locationClient;
	/**
	 * Non-null from the first start command until onDestroy; it is the guard that makes repeated
	 * start commands no-ops.
	 */
	public static FusedLocationService singletonInstance = null;
	protected BaseLocationListener baseLocationListener;
	/**
	 * Both callback fields hold the exact objects passed to the LocationClient constructor, so
	 * teardown can unregister those same instances.
	 */
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands skip setup but still return START_STICKY, so the system may
		// recreate the service after killing it.
		if(singletonInstance == null){
			singletonInstance = this;
			serviceType = BaseLocationService.ServiceType.FUSED;
			
			ReservationCheckReceiver.setAlarm(FusedLocationService.this,1000);
			
			startForeground(true);
			startTracking();
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// schedule a restart broadcast shortly after the service is destroyed
		try{
			// RTC is wall-clock time and does not wake the device, so the broadcast fires one
			// second from now or at the next wake-up after that.
			long triggetAtTime = System.currentTimeMillis() + 1000;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("android.intent.action.serviceRestart"), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			manager.set(AlarmManager.RTC, triggetAtTime, pendingIntent);
		}catch (Exception e){}
		
		// Any exception from scheduling the alarm is swallowed, so tracking is still stopped.
		stopTracking();
		singletonInstance = null;
		super.onDestroy();
	}
	
	public void startTracking() {
		// A repeated call first releases the previous client and shuts down the old listener's
		// thread, so only one client and one worker exist at a time; the listener is replaced just
		// below rather than nulled here.
		if (baseLocationListener != null){
			try{locationClient.unregisterConnectionCallbacks(connectionCallbacks);}catch (Exception e) {}
			try{locationClient.unregisterConnectionFailedListener(onConnectionFailedListener);}catch (Exception e) {}
			try{locationClient.removeLocationUpdates(baseLocationListener);}catch (Exception e) {}
			try{locationClient.disconnect();}catch (Exception e) {}
			baseLocationListener.channel.shutdown();
			
			locationClient = null;
			connectionCallbacks = null;
			onConnectionFailedListener = null;
		}
		
		baseLocationListener = new BaseLocationListener();
		
		// Updates are requested only after onConnected fires; connect() at the end of this method
		// starts the connection asynchronously.
		locationClient = new LocationClient(FusedLocationService.this, connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
				locationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);		
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				locationClient.requestLocationUpdates(locationRequest, baseLocationListener);
				if(DEBUG_MODE){
					Intent intent = new Intent(FusedLocationService.this, WakeAlert.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("msg", "Location Client onConnected");
					intent.putExtra("autoDismiss", false);
					startActivity(intent);
				}
			}
			
			@Override
			public void onDisconnected() {
				// A disconnect ends tracking entirely; nothing here reconnects.
				stopTracking();
				if(DEBUG_MODE){
					Intent intent = new Intent(FusedLocationService.this, WakeAlert.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("msg", "Location Client onDisconnected");
					intent.putExtra("autoDismiss", false);
					startActivity(intent);
				}
			}
		}, onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				stopTracking();
				if(DEBUG_MODE){
					Intent intent = new Intent(FusedLocationService.this, WakeAlert.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("msg", "Location Client onConnectionFailed - " + result.toString());
					intent.putExtra("autoDismiss", false);
					startActivity(intent);
				}
			}
		});
		
		locationClient.connect();
	}

	public void stopTracking() {
		if (baseLocationListener != null){
			try{locationClient.unregisterConnectionCallbacks(connectionCallbacks);}catch (Exception e) {}
			try{locationClient.unregisterConnectionFailedListener(onConnectionFailedListener);}catch (Exception e) {}
			try{locationClient.removeLocationUpdates(baseLocationListener);}catch (Exception e) {}
			try{locationClient.disconnect();}catch (Exception e) {}
			// Fixes already queued still run; then the worker thread ends.
			baseLocationListener.channel.shutdown();
			
			locationClient = null;
			connectionCallbacks = null;
			onConnectionFailedListener = null;
			// With the listener null, a second stopTracking does nothing and startTracking skips
			// its teardown.
			baseLocationListener = null;
		}
	}	

	private class BaseLocationListener implements LocationListener {
		private long latestAlarmCheckTime = 0;
		/**
		 * One worker thread runs fixes one at a time in arrival order, so latestAlarmCheckTime is
		 * only touched from that thread.
		 */
		private ExecutorService channel = Executors.newFixedThreadPool(1);
		
		@Override
		public void onLocationChanged(final Location location) {
			if(DEBUG_MODE){
				System.out.println("onLocationChanged = " + location);
				if(location != null){
					String message = DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.getTime()));
					System.out.println("message = " + message);
				}
			}			
			// Null fixes are dropped, and after stopTracking has shut the executor down no new
			// work is submitted, since execute on a shut-down executor throws.
			if(location == null || channel.isShutdown()) return;
			
			channel.execute(new Runnable() {
				@Override
				public void run() {
					// alarmCheck receives the previous check time, and its return value replaces
					// it for the next fix.
					latestAlarmCheckTime = alarmCheck(FusedLocationService.this, latestAlarmCheckTime);
					
					// The zone check uses the location returned by checkFusedProviderLocation
					// rather than the raw fix.
					Location myLastLocation = checkFusedProviderLocation(FusedLocationService.this, location);
					
					checkGpsZone(FusedLocationService.this, myLastLocation);
				}
			});
		}
	}
}
