/*
 * Handles geofence transition intents from Play services location. An error intent only raises an
 * alert activity in debug builds. A transition intent is handed to a one-thread executor, which
 * asks LocationUtil for the best current location and does all further work in that callback. For
 * each triggered fence on an enter or exit, the zone is loaded from Helper and checked against the
 * last alarm stored in the "pref" preferences. If the alarm is new and the fix is accurate enough,
 * it is recorded there and announced as an ordered zone-alarm broadcast kept within this package.
 */
package com.zallarix.mychildren.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;

import com.altato.mychildren.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.LocationUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceiveGeofenceService extends IntentService implements Constants{
	
	/**
	 * One worker thread, so location lookups for successive transitions run one at a time in
	 * arrival order; it belongs to this service instance and is shut down in onDestroy.
	 */
	private ExecutorService channel = Executors.newFixedThreadPool(1);
	
	public ReceiveGeofenceService() {

		// The string only names the IntentService worker thread.
		super("ReceiveGeoFenceService");
	}
	
	@Override
	public void onDestroy() {
		// Lookups already queued still run; then the worker thread ends.
		channel.shutdown();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		// An error intent carries no transition, so it is never processed further; outside debug
		// builds it is dropped without any trace.
		if( LocationClient.hasError(intent)) {
			if( DEBUG_MODE) {
				
				// Maps the Play services error code to its constant name for display; any code not
				// listed becomes UNKNOWN_ERROR.
				int errorCode = LocationClient.getErrorCode(intent);
				String errorMessage;
				switch (errorCode) {
				case ConnectionResult.DEVELOPER_ERROR:
					errorMessage = "ConnectionResult.DEVELOPER_ERROR";
					break;
				case ConnectionResult.INVALID_ACCOUNT:
					errorMessage = "ConnectionResult.INVALID_ACCOUNT";
					break;
				case ConnectionResult.LICENSE_CHECK_FAILED:
					errorMessage = "ConnectionResult.LICENSE_CHECK_FAILED";
					break;
				case ConnectionResult.NETWORK_ERROR:
					errorMessage = "ConnectionResult.NETWORK_ERROR";
					break;
				case ConnectionResult.RESOLUTION_REQUIRED:
					errorMessage = "ConnectionResult.RESOLUTION_REQUIRED";
					break;
				case ConnectionResult.SERVICE_DISABLED:
					errorMessage = "ConnectionResult.SERVICE_DISABLED";
					break;
				case ConnectionResult.SERVICE_INVALID:
					errorMessage = "ConnectionResult.SERVICE_INVALID";
					break;
				case ConnectionResult.SERVICE_MISSING:
					errorMessage = "ConnectionResult.SERVICE_MISSING";
					break;
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					errorMessage = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED";
					break;
				case ConnectionResult.SIGN_IN_REQUIRED:
					errorMessage = "ConnectionResult.SIGN_IN_REQUIRED";
					break;
				default:
					errorMessage = "UNKNOWN_ERROR";
					break;
				}
				// NEW_TASK is required when a service starts an activity, and together with
				// MULTIPLE_TASK each further alert opens in a task of its own instead of reusing
				// an earlier one.
				Intent wakeAlert = new Intent(this, WakeAlert.class);
				wakeAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				wakeAlert.putExtra("msg", errorMessage);
				wakeAlert.putExtra("autoDismiss", false);
				startActivity(wakeAlert);
			}
		} else {
			// onHandleIntent returns as soon as this task is queued, so the transition and fences
			// are read later from the captured final intent, once the location has arrived.
			channel.execute(new Runnable(){
				@Override
				public void run() {

					LocationUtil.LastLocation.getBestLocation(ReceiveGeofenceService.this, new LocationUtil.LastLocation.OnLastLocationListener() {
						
						// With no location the transition is dropped: no alarm, no stored state
						// and no debug alert.
						@Override
						public void onFailLastLocation() {
						}

						@Override
						public void onLastLocation(Location lastLocation) {

							int transition = LocationClient.getGeofenceTransition(intent);
							// Only enter and exit are handled; a dwell transition or a null
							// location skips everything, the debug alert included.
							if( lastLocation != null && (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
								
								SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								MyChildren.AlarmType alarmType = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? MyChildren.AlarmType.ENTER : MyChildren.AlarmType.LEAVE;
								List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);
								if (triggerList != null) {
									for ( Geofence fence : triggerList ) {
										// The fence request id has the package name and an
										// underscore removed to give the zone id, e.g. the package
										// name followed by _42 yields 42.
										String zoneID = fence.getRequestId().replaceAll(getPackageName()+"_", "");
										MyChildren.Zone zone = Helper.getZone(ReceiveGeofenceService.this, zoneID);
										
										// A fence whose zone is not found in the database is
										// skipped without an alarm.
										if( zone != null ) {
											// A null Locale formats without localisation; the text
											// is the zone name in brackets, then the localized
											// enter or leave string.
											String zoneDescription = String.format((Locale) null, "[%s] %s", zone.name, getString( transition == Geofence.GEOFENCE_TRANSITION_ENTER ? R.string.zone_enter : R.string.zone_leave));
											// Only one last alarm is kept for all zones, as a type
											// name and a zone id, defaulting to NONE and an empty
											// id before the first alarm.
											String lastAlarmType = pref.getString("GEOFENCE_ALARM_TYPE", MyChildren.AlarmType.NONE.name());
											String lastZoneID = pref.getString("GEOFENCE_ZONE_ID", "");
											
											// An alarm repeats only if the type or the zone
											// changed: entering zone 42 twice alarms once, while
											// entering 42 and then leaving 42, or then entering 7,
											// alarms again. Fixes less accurate than
											// LEAST_LOCATION_ACCURACY send nothing and leave the
											// stored state as it was, so a later accurate
											// transition can still alarm.
											if( (!lastAlarmType.equals(alarmType.name())) || (!lastZoneID.equals(zone.zoneID)) ) {
												// 영역 진입/이탈 알람 발송.
												if( lastLocation.getAccuracy() <= LEAST_LOCATION_ACCURACY ) {
													if( alarmType == MyChildren.AlarmType.LEAVE ) {

														// The corners are ordered with min and max so the
														// rectangle is valid even if stored reversed;
														// latitude is the x axis and longitude the y axis,
														// matching the contains call. For zone latitudes
														// 37.50 to 37.52 and a fix at 37.53, the fix is
														// outside and the leave alarm goes out; a fix still
														// inside sends and stores nothing.
														RectF rect = new RectF(Math.min(zone.minLatitude, zone.maxLatitude), Math.min(zone.minLongitude, zone.maxLongitude), Math.max(zone.minLatitude, zone.maxLatitude), Math.max(zone.minLongitude, zone.maxLongitude));
														if( ! rect.contains((float)lastLocation.getLatitude(), (float)lastLocation.getLongitude())) {
															// The new state is written with commit, which is
															// synchronous, before the broadcast goes out.
															editor.putString("GEOFENCE_ALARM_TYPE", alarmType.name());
															editor.putString("GEOFENCE_ZONE_ID", zone.zoneID);
															editor.commit();
															
															// setPackage keeps delivery to this app's receivers;
															// as an ordered broadcast with no required
															// permission, they receive it one at a time by
															// priority and can stop it.
															Intent action = new Intent("android.intent.action.mychildren.zonealarm");
													        action.setPackage(getPackageName());
													        action.putExtra("ALARM_TYPE", alarmType.name());
													        action.putExtra("ZONE_ID", zone.zoneID);
													        // The alarm time is the fix's own time, not the
													        // moment the transition intent arrived.
													        action.putExtra("REGIST_TIME_MILLIS", lastLocation.getTime());
													        action.putExtra("LATITUDE", (float) lastLocation.getLatitude());
													        action.putExtra("LONGITUDE", (float) lastLocation.getLongitude());
													        action.putExtra("ALTITUDE", (float) lastLocation.getAltitude());
													        action.putExtra("ACCURACY", lastLocation.getAccuracy());
													        action.putExtra("ADDRESS", "");
													        action.putExtra("ZONE_DESCRIPTION", zoneDescription);
													        action.putExtra("LOCATION_TYPE", "GPS");
													        sendOrderedBroadcast(action, null);
														}
													} else {
														// An enter alarm needs no position check beyond the
														// accuracy test.
														editor.putString("GEOFENCE_ALARM_TYPE", alarmType.name());
														editor.putString("GEOFENCE_ZONE_ID", zone.zoneID);
														editor.commit();
														Intent action = new Intent("android.intent.action.mychildren.zonealarm");
												        action.setPackage(getPackageName());
												        action.putExtra("ALARM_TYPE", alarmType.name());
												        action.putExtra("ZONE_ID", zone.zoneID);
												        action.putExtra("REGIST_TIME_MILLIS", lastLocation.getTime());
												        action.putExtra("LATITUDE", (float) lastLocation.getLatitude());
												        action.putExtra("LONGITUDE", (float) lastLocation.getLongitude());
												        action.putExtra("ALTITUDE", (float) lastLocation.getAltitude());
												        action.putExtra("ACCURACY", lastLocation.getAccuracy());
												        action.putExtra("ADDRESS", "");
												        action.putExtra("ZONE_DESCRIPTION", zoneDescription);
												        action.putExtra("LOCATION_TYPE", "GPS");
												        sendOrderedBroadcast(action, null);
													}
												}
											}
										}
									}

									// Debug builds show every triggering request id, with its
									// prefix, whether or not an alarm was sent.
									if( DEBUG_MODE ) {
										String[] ids = new String[triggerList.size()];
										for( int i = 0; i < triggerList.size(); i++) {
											ids[i] = triggerList.get(i).getRequestId();
										}
										String idsString = TextUtils.join(",", ids);
										String strTransition = "UNKNOWN";
										if( transition == Geofence.GEOFENCE_TRANSITION_ENTER)
											strTransition = "Geofence.GEOFENCE_TRANSITION_ENTER";
										else if( transition == Geofence.GEOFENCE_TRANSITION_EXIT)
											strTransition = "Geofence.GEOFENCE_TRANSITION_EXIT";
										else if( transition == Geofence.GEOFENCE_TRANSITION_DWELL)
											strTransition = "Geofence.GEOFENCE_TRANSITION_DWELL";
										Intent wakeAlert = new Intent(ReceiveGeofenceService.this, WakeAlert.class);
										wakeAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										wakeAlert.putExtra("title", strTransition);
										wakeAlert.putExtra("msg", idsString );
										wakeAlert.putExtra("autoDismiss", false);
										startActivity(wakeAlert);
									}

								}
								
							}
						}
					});
				}
			});
		}
	}
}
