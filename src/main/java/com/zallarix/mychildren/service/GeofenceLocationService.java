/*
 * Rebuilds this device's zone geofences through a Google Play services location client and then
 * stops the service. The first start command arms the reservation alarm, shows or cancels an
 * ongoing status notification according to a stored preference, posts a one-time service-started
 * notice, and calls startTracking. startTracking re-arms the alarm check and calls
 * unRegistGeofence. That method removes the geofences for every non-wifi zone and then, depending
 * on a preference, chains into registGeofence to add them back or stops the service. Each step
 * connects a new client and does its work in onConnected. On a result, a disconnect or a failure,
 * it calls locationClientDisconnect before moving on.
 */
package com.zallarix.mychildren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.altato.mychildren.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.receiver.AlarmCheckReceiver;
import com.zallarix.mychildren.receiver.ReservationCheckReceiver;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that rebuilds the geofences for this device's zones and then stops itself. The client
 * and callbacks are static so the static helpers and their callbacks share one connection. It is
 * stopped by its action, limited to this package (an intent with neither package nor component is
 * refused from API 21).
 */
public class GeofenceLocationService extends BaseLocationService implements Constants{
	/**
	 * Set on the first start command and cleared in onDestroy; while it is set, further start
	 * commands skip setup.
	 */
	public static GeofenceLocationService singletonInstance = null;
	/**
	 * Each helper overwrites these fields with its own client and callbacks, and
	 * locationClientDisconnect nulls them before the next helper creates new ones.
	 */
	public static LocationClient locationClient;
	public static GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	public static GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(singletonInstance == null){
			singletonInstance = this;
			serviceType = BaseLocationService.ServiceType.GEOFENCING;
						
			ReservationCheckReceiver.setAlarm(GeofenceLocationService.this,1000);
			
			final SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
			// Defaults to true, so the ongoing notification shows unless the preference was stored
			// as false.
			boolean noti = pref.getBoolean("NOTIFICATION_CENTER_NOTIFY", true);
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if(noti) {
				Intent intentCenter = new Intent(this, MyChildrenActivity.class);
				intentCenter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent ContentIntent = PendingIntent.getActivity(this, 0, intentCenter, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_default)
				.setTicker(getString(R.string.mychildren_service_started))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.mychildren_service_driving))
				.setContentIntent(ContentIntent)
				.getNotification();
				// The ongoing flag keeps the user from clearing it. It is posted with notify, not
				// startForeground, under the app-name tag and FOREGROUND_NOTIFICATION_ID, the same
				// pair that cancel uses below.
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
				mNotificationManager.notify(getString(R.string.app_name), FOREGROUND_NOTIFICATION_ID, notification);
			}else {
				mNotificationManager.cancel(getString(R.string.app_name), FOREGROUND_NOTIFICATION_ID);
			}
			
			// The started notice appears only while this flag is true. It defaults to true, and
			// commit writes false synchronously before the notice is posted, so later starts stay
			// quiet until the flag is set back to true.
			final boolean b = pref.getBoolean("ACTION_BOOT_COMPLETED", true);
			if(b) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("ACTION_BOOT_COMPLETED", false);
				editor.commit();

				NotificationCenter.notify(this
					, NotificationCenter.TYPE.LOCATION_SERVICE_START
					, getString(R.string.mychildren_service_started)
					, getString(R.string.mychildren_service_started)
					, false );
			}
			startTracking();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The static client is not released here; each helper path releases it itself before
		// stopping the service.
		singletonInstance = null;
		super.onDestroy();
	}

	public void startTracking() {
		// The alarm check is unset before being set with 1000, so each tracking start re-arms it
		// from this point.
		AlarmCheckReceiver.unSetAlarm(GeofenceLocationService.this);
		AlarmCheckReceiver.setAlarm(GeofenceLocationService.this,1000);

		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
		boolean inactiveCheck = pref.getBoolean("INACTIVE_ZONE_CHECK", false);
		
		// With INACTIVE_ZONE_CHECK false (the default), geofences are removed and then re-added;
		// with it true, they are only removed and the service then stops.
		if(inactiveCheck == false){
			unRegistGeofence(GeofenceLocationService.this, true);
		}else{
			unRegistGeofence(GeofenceLocationService.this, false);
		}
	}
	
	public static void registGeofence(final Context context){
		String deviceID = Util.getDeviceID(context);
		// Zones are read with the same arguments and filtered by the same wifiID test as in
		// unRegistGeofence, so the ids added here match the ids removed there.
		final ArrayList<MyChildren.Zone> zones = Helper.getZoneList(context, deviceID, "%%");
		
		final List<Geofence> geofences = new ArrayList<Geofence>();
		for(MyChildren.Zone zone : zones){
			// wifi zones are not registered as geofences
			if(zone.wifiID == null || zone.wifiID.equals("")){
				float _minLatitude = zone.minLatitude;
				float _maxLatitude = zone.maxLatitude;
				float _minLongitude = zone.minLongitude;
				float _maxLongitude = zone.maxLongitude;
				
				// The stored bounds may be in either order, so they are normalized; the centre
				// below uses the raw fields, whose average is the same either way.
				float minLatitude = Math.min(_minLatitude, _maxLatitude);
				float maxLatitude = Math.max(_minLatitude, _maxLatitude);
				float minLongitude = Math.min(_minLongitude, _maxLongitude);
				float maxLongitude = Math.max(_minLongitude, _maxLongitude);
				
				Location locationLeftTop = new Location(LocationManager.GPS_PROVIDER);
				locationLeftTop.setLatitude(minLatitude);
				locationLeftTop.setLongitude(minLongitude);
				
				Location locationLeftBottom = new Location(LocationManager.GPS_PROVIDER);
				locationLeftBottom.setLatitude(minLatitude);
				locationLeftBottom.setLongitude(maxLongitude);
				
				Location locationRightTop = new Location(LocationManager.GPS_PROVIDER);
				locationRightTop.setLatitude(maxLatitude);
				locationRightTop.setLongitude(minLongitude);
				
				Location locationRightBottom = new Location(LocationManager.GPS_PROVIDER);
				locationRightBottom.setLatitude(maxLatitude);
				locationRightBottom.setLongitude(maxLongitude);
				
				// horizontalDistance is the east-west span along minLatitude and verticalDistance
				// is the north-south span along minLongitude, both in metres.
				float horizontalDistance = locationLeftTop.distanceTo(locationLeftBottom);
				float verticalDistance = locationLeftTop.distanceTo(locationRightTop);
				
				// The radius is half the longer span, with a floor of 1 metre so that a zone whose
				// bounds coincide still gets a valid circle. Example: spans of 222 m and 111 m
				// give max(222, 111) / 2 = 111 m.
				float radius = Math.max(1, Math.max(horizontalDistance, verticalDistance) / 2);
				
				// The request id is the package name, an underscore and the zoneID, formatted with
				// a null Locale so no localization applies; unRegistGeofence builds the same
				// string to remove it.
				Geofence geofence = new Geofence.Builder()
				.setRequestId(String.format((java.util.Locale) null, "%s_%s", new Object[]{context.getPackageName(), zone.zoneID}))
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setCircularRegion((zone.minLatitude + zone.maxLatitude) / 2
						, (zone.minLongitude + zone.maxLongitude) / 2
						, radius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();

				geofences.add(geofence);
			}
		}
		
		// With no location zones, no client is created and the service stops at once.
		if(geofences.size() > 0){
			locationClient = new LocationClient(context, connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks(){
				@Override
				public void onConnected(Bundle bundle) {
					// Enter and exit transitions are delivered to ReceiveGeofenceService;
					// FLAG_UPDATE_CURRENT keeps a single matching PendingIntent across rebuilds.
					PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, ReceiveGeofenceService.class), PendingIntent.FLAG_UPDATE_CURRENT);
					locationClient.addGeofences(geofences, pendingIntent, new LocationClient.OnAddGeofencesResultListener(){
						@Override
						public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
							if(DEBUG_MODE){
								String s = (statusCode==LocationStatusCodes.SUCCESS)?"LocationStatusCodes.SUCCESS":"LocationStatusCodes.FAIL";
								Intent intent = new Intent(context, WakeAlert.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								intent.putExtra("title", "onAddGeofencesResult");
								intent.putExtra("msg", "statusCode = " + s);
								intent.putExtra("autoDismiss", false);
								context.startActivity(intent);
							}
							
							// Whatever the status code, the client is released and the service
							// stops; a failed add is surfaced only in debug mode.
							locationClientDisconnect();
							Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
							context.stopService(stopIntent);
						}
					});
				}

				@Override
				public void onDisconnected() {
					locationClientDisconnect();
					Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
					context.stopService(stopIntent);
				}
			}, onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener(){
				@Override public void onConnectionFailed(ConnectionResult result) {
					locationClientDisconnect();
					Intent intent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
					context.stopService(intent);
				}
			});
			locationClient.connect();
		}else{
			Intent intent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
			context.stopService(intent);
		}
	}
	
	/**
	 * unRegistAfterRegistGeofence chooses what follows removal: true chains into registGeofence,
	 * and false stops the service.
	 */
	public static void unRegistGeofence(final Context context, final boolean unRegistAfterRegistGeofence){
		String deviceID = Util.getDeviceID(context);
		final ArrayList<MyChildren.Zone> zones = Helper.getZoneList(context, deviceID, "%%");
		
		final List<String> geofenceIds = new ArrayList<String>();
		for(MyChildren.Zone zone : zones){
			if(zone.wifiID == null || zone.wifiID.equals("")){
				geofenceIds.add(String.format((java.util.Locale) null, "%s_%s", new Object[]{context.getPackageName(), zone.zoneID}));	
			}
		}
		
		// With nothing to remove, the chosen follow-up runs directly. registGeofence applies the
		// same wifi filter, so unless the zones change in between it also finds nothing and stops
		// the service.
		if(geofenceIds.size() == 0){
			if(unRegistAfterRegistGeofence){
				registGeofence(context);
			}else{
				Intent intent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
				context.stopService(intent);					
			}
		}else{
			locationClient = new LocationClient(context, connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks(){
				@Override
				public void onConnected(Bundle bundle) {
					// Removal is by request id. Both result callbacks, including the
					// by-PendingIntent one, release the client and continue the same way whatever
					// the status code.
					locationClient.removeGeofences(geofenceIds, new LocationClient.OnRemoveGeofencesResultListener() {
						@Override
						public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
							if(DEBUG_MODE){
								String s = (statusCode==LocationStatusCodes.SUCCESS)?"LocationStatusCodes.SUCCESS":"LocationStatusCodes.FAIL";
								Intent intent = new Intent(context, WakeAlert.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								intent.putExtra("title", "onRemoveGeofencesByRequestIdsResult");
								intent.putExtra("msg", "statusCode = " + s);
								intent.putExtra("autoDismiss", false);
								context.startActivity(intent);
							}
							// The client is released before registGeofence runs, because that call
							// replaces the static client and callback fields with new ones.
							locationClientDisconnect();
							if(unRegistAfterRegistGeofence){
								registGeofence(context);
							}else{
								Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
								context.stopService(stopIntent);
							}
						}

						@Override
						public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
							if(DEBUG_MODE){
								String s = (statusCode==LocationStatusCodes.SUCCESS)?"LocationStatusCodes.SUCCESS":"LocationStatusCodes.FAIL";
								Intent intent = new Intent(context, WakeAlert.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								intent.putExtra("title", "onRemoveGeofencesByPendingIntentResult");
								intent.putExtra("msg", "statusCode = " + s);
								intent.putExtra("autoDismiss", false);
								context.startActivity(intent);								
							}
							locationClientDisconnect();
							if(unRegistAfterRegistGeofence){
								registGeofence(context);
							}else{
								Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
								context.stopService(stopIntent);
							}
						}
					});
				}

				@Override
				public void onDisconnected() {
					// A disconnect or a failed connection still continues the chain, so
					// registration is attempted even when removal did not complete.
					locationClientDisconnect();
					if(unRegistAfterRegistGeofence){
						registGeofence(context);
					}else{
						Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
						context.stopService(stopIntent);
					}
				}
			}, onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener(){
				@Override public void onConnectionFailed(ConnectionResult result) {
					locationClientDisconnect();
					if(unRegistAfterRegistGeofence){
						registGeofence(context);
					}else{
						Intent stopIntent = new Intent(GeofenceLocationService.class.getName()).setPackage(context.getPackageName());
						context.stopService(stopIntent);
					}
				}
			});
			locationClient.connect();
		}

	}
	
	public static void locationClientDisconnect(){
		// Each call is wrapped on its own, so an exception from any one, including one thrown on a
		// null client, does not skip the remaining steps or the nulling below.
		try{locationClient.unregisterConnectionCallbacks(connectionCallbacks);}catch ( Exception e) {}
		try{locationClient.unregisterConnectionFailedListener(onConnectionFailedListener);}catch ( Exception e) {}
		try{locationClient.disconnect();}catch ( Exception e) {}
		locationClient = null;
		connectionCallbacks = null;
		onConnectionFailedListener = null;
	}
}
