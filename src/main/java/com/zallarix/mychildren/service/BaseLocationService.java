package com.zallarix.mychildren.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.UserLanguage;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.activity.MyChildrenActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;

/**
 * Base for the location services. Holds the static helpers the subclasses call per fix: alarm
 * delivery, zone ENTER/LEAVE detection and the fused-provider staleness guard. Static fields are
 * shared by every instance in the process.
 */
public class BaseLocationService extends Service implements Constants {
	
	public static enum ServiceType {
		UNKNOWN, BASIC, FUSED, GEOFENCING;
	}
	
	/**
	 * 현재 존재하는 ServiceType 이다.
	 */
	public static ServiceType serviceType = ServiceType.UNKNOWN;
	
	
	
	/**
	 * 선택적 VALUE 이다.
	 * LocationManager 를 사용하는 모드일 때 TRUE, Location Services 의 FusedProvider 를 사용하는 모드일 때 FALSE 값을 가진다.
	 * TEST 목적의 값으로, 기능과는 무관하다.
	 */
	private static boolean testValue_StartLocationManagerValue_Used = false;
	
	
	
	/**
	 * FusedProvider 를 사용할 때 Wifi 와 GPS 가 모두 OFF 된 상태를 감지하기 위한 용도의 값이다.
	 * 기존 FusedProvider 위치성보의 TIME 값이 변경되지 있지만 실제 위치정보의 Latitude, Longitude 등 의 값들이 이상하리만치 변경되지 않는 경우
	 * 와 같은 상황에 사용된다.
	 * 기본 값은 NULL 이다.
	 */
	private static Location latestFusedLocation = null;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		UserLanguage.loadUserLanguage(this);
	};
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY: 서비스가 종료되면 시스템이 다시 시작시킨다.
		return START_STICKY;
	}
	
	
	
	/**
	 * 해당 서비스를 Foreground 로 실행시킨다.
	 */
	public void startForeground(boolean notify) {
		Intent notiIntent = new Intent(this, MyChildrenActivity.class);
		notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_default).setTicker(getString(R.string.mychildren_service_started)).setWhen(System.currentTimeMillis())
			.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.mychildren_service_driving))
			.setContentIntent(pendingIntent).getNotification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(FOREGROUND_NOTIFICATION_ID, notification);
	}
	
	
	
	/**
	 * Returns the time to pass back in on the next call. It returns currentTime when the check
	 * ran, or the unchanged latestAlarmCheckTime when it was skipped. Pass 0 to make the first
	 * call run at once.
	 */
	public static long alarmCheck(Context context, long latestAlarmCheckTime) {
		final long currentTime = System.currentTimeMillis();
		// 알람 확인 루틴을 최소한 10분의 간격을 두고 실행시킨다.
		if (Math.abs(currentTime - latestAlarmCheckTime) >= ALARM_CHECK_TIME) {
			ArrayList<MyChildren.Alarm> alarmList = Helper.getAlarmList(context);
			for(MyChildren.Alarm alarm : alarmList) {
				// 이 루틴에서 유효기간이 유효기간이 만료된다거나, 기간을 업데이트 하는 일은 지양하는게 좋지만...
				// 근데 어차피 구현대로라면 해당 단말의 현재시간이 그렇게 정확하지 않을 수 있으므로 이 방법을 사용한다.
				if (currentTime > Long.parseLong(alarm.alarmTimeMillis) + MAX_ALARM_PRESERVE_TIME ) {
					Helper.delAlarm(context, alarm.childrenID, alarm.alarmID, alarm.parentID);		
					continue;
				}
				GCMIntentService.deliveryMessage(context, System.currentTimeMillis() + "", "REQUEST_MESSAGE"/* type */, alarm.message, alarm.pushRegistrationID);
			}
			return currentTime;
		}
		return latestAlarmCheckTime;
	}
	

	
	/**
	 * 주기적으로 저장된 Zone 의 검색을 통해 ENTER, LEAVE 를 감지하여 ALARM 을 수행해야 할 경우 broadcast 로 처리를 던지기 위한 루틴
	 */
	public static void checkGpsZone(Context context, final Location location) {
		
		//
		// float accuracy, 정확도(미터 단위) 1500이하인 정보만 필터링해서 사용.
		//
		if (location.getAccuracy() > LEAST_LOCATION_ACCURACY) {
			return;	
		}
		
		
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// -1 is the default before any fix has been stored.
		float lastLatitude = pref.getFloat("LATITUDE", -1);
		float lastLongitude = pref.getFloat("LONGITUDE", -1);
		float currLatitude = (float) location.getLatitude();
		float currLongitude = (float) location.getLongitude();
		float currAltitude = (float) location.getAltitude();
		long registTimeMillis = location.getTime();
		float currAccuracy = location.getAccuracy();
		
		// -1 marks the invalid location built by checkFusedProviderLocation. Its accuracy of -1
		// passes the 1500 filter, so this check is what rejects it.
		if (registTimeMillis == -1 || currLatitude == -1 || currLongitude == -1) {
			// 유효한지 확인.
			return;
		}
	
		String childrenID = Util.getDeviceID(context);
		MyChildren.Zone lastZone = null;
		MyChildren.Zone currZone = null;
		//
		// Zone 정보 가져오기.
		//
		ArrayList<MyChildren.Zone> zoneList = Helper.getZoneList(context, childrenID, "%%");
		// Zones with a wifiID are skipped here. When several zones contain a point, the last one
		// in the list wins.
		for(MyChildren.Zone zone : zoneList) {
			if (zone.wifiID != null && !zone.wifiID.equals("")) {
				continue;
			}
			// RectF is used with latitude as x and longitude as y. min/max tolerate swapped
			// bounds. contains() excludes the right and bottom edges and matches nothing when a
			// side has zero length.
			RectF zoneRect = new RectF(Math.min(zone.minLatitude, zone.maxLatitude), Math.min(zone.minLongitude, zone.maxLongitude), Math.max(zone.minLatitude, zone.maxLatitude), Math.max(zone.minLongitude, zone.maxLongitude));
			if (zoneRect.contains(lastLatitude, lastLongitude)) {
				lastZone = zone;
			}
			
			if (zoneRect.contains(currLatitude, currLongitude)) {
				currZone = zone;
			}
		}

		String zoneID = null;
		String zoneDescription = null;
		boolean doZoneAlarm = false;
		MyChildren.AlarmType alarmType = MyChildren.AlarmType.NONE;
		
		//
		// AlarmType 설정.
		//
		if (lastZone != null) {
			if (lastZone != currZone) {
				// 지점1에서 LEAVE됨.
				zoneID = lastZone.zoneID;
				// A null Locale in String.format applies no localization.
				zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{lastZone.name, context.getString(R.string.zone_leave)});
				doZoneAlarm = true;
				alarmType = MyChildren.AlarmType.LEAVE;
			}
			
		}
		
		if (currZone != null) {
			if (currZone != lastZone) {
				// 지점2에서 Enter됨.
				zoneID = currZone.zoneID;
				zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{currZone.name, context.getString(R.string.zone_enter)});
				doZoneAlarm = true;
				alarmType = MyChildren.AlarmType.ENTER;
			}
		}
		
		// Staying in one zone resets the type to NONE and only labels the stored description with
		// the safe-zone text.
		if (lastZone != null && currZone != null) {
			if (lastZone == currZone) {
				// 같은 지점에서 계속 있음.
				zoneID = currZone.zoneID;
				zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{context.getString(R.string.safe_zone), currZone.name});
				doZoneAlarm = false;
				alarmType = MyChildren.AlarmType.NONE;
			}
		}
		
		
		//
		// local -> local 까지 하고 보내기, 확인 필요함.
		//
		editor.putString("ALARM_TYPE", alarmType.name());
		editor.putString("ZONE_ID", Util.IsNull(zoneID, "").toString());
		editor.putLong("REGIST_TIME_MILLIS", registTimeMillis);
		editor.putFloat("LATITUDE", currLatitude);
		editor.putFloat("LONGITUDE", currLongitude);
		editor.putFloat("ALTITUDE", currAltitude);
		editor.putFloat("ACCURACY", currAccuracy);
		editor.putString("ADDRESS", "");
		editor.putString("ZONE_DESCRIPTION", zoneDescription == null ? context.getString(R.string.random_location) : zoneDescription);
		editor.putString("LOCATION_TYPE", "GPS");
		editor.commit();
		
		
		//
		// Enter, Leave 인 경우 Zone Broadcast Send.
		//
		if (doZoneAlarm && zoneDescription != null) {
			if (zoneDescription == null) {
				// zoneDescription이 있으므로 항상 null아니라서 불필요한 코드임.
				zoneDescription = context.getString(R.string.random_location) ;
			}
			
			// setPackage limits delivery to this app's receivers. The ordered broadcast reaches
			// them one at a time by priority.
			Intent broadcastIntent = new Intent("android.intent.action.mychildren.zonealarm");
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra("ALARM_TYPE", 		alarmType.name());
			broadcastIntent.putExtra("ZONE_ID", 			Util.IsNull(zoneID, "").toString());
			broadcastIntent.putExtra("REGIST_TIME_MILLIS", 	registTimeMillis);
			broadcastIntent.putExtra("LATITUDE", 			currLatitude);
			broadcastIntent.putExtra("LONGITUDE", 			currLongitude);
			broadcastIntent.putExtra("ALTITUDE", 			currAltitude);
			broadcastIntent.putExtra("ACCURACY", 			currAccuracy);
			broadcastIntent.putExtra("ADDRESS", 			"");
			broadcastIntent.putExtra("ZONE_DESCRIPTION", 	zoneDescription);
			broadcastIntent.putExtra("LOCATION_TYPE", 		"GPS");
			
			context.sendOrderedBroadcast(broadcastIntent, null);
		} 
		
	}
	
	
	
	/**
	 * Unlike checkGpsZone, this ignores the previous position and keeps its own state in
	 * GEOFENCE_ALARM_TYPE and GEOFENCE_ZONE_ID. That state changes only when an alarm is sent, so
	 * repeated fixes in the same situation send nothing.
	 */
	public static void checkGpsZoneGeofencingMode(Context context, final Location location) {
		
		//
		// float accuracy, 정확도(미터 단위) 1500이하인 정보만 필터링해서 사용.
		//
		if (location.getAccuracy() > LEAST_LOCATION_ACCURACY) {
			return;	
		}
		
		
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String prevGeofenceAlarmType = pref.getString("GEOFENCE_ALARM_TYPE", MyChildren.AlarmType.NONE.name());
		String prevGeofenceZoneID = pref.getString("GEOFENCE_ZONE_ID", "");
		
		float currLatitude = (float) location.getLatitude();
		float currLongitude = (float) location.getLongitude();
		float currAltitude = (float) location.getAltitude();
		long registTimeMillis = location.getTime();
		float currAccuracy = location.getAccuracy();
		
		if (registTimeMillis == -1 || currLatitude == -1 || currLongitude == -1) {
			// 유효한지 확인.
			return;
		}

		
		//
		// 체크해야될 Zone이 있는지 확인.
		//
		MyChildren.Zone prevZone = null;
		// An empty stored ID means no previous zone.
		if(!"".equals(prevGeofenceZoneID)) {
			prevZone = Helper.getZone(context, prevGeofenceZoneID);
		}
		
		
		//
		// 주어진 위치가 Zone안에있는지 확인.
		//
		String childrenID = Util.getDeviceID(context);
		MyChildren.Zone currZone = null;
		
		ArrayList<MyChildren.Zone> zoneList = Helper.getZoneList(context, childrenID, "%%");
		for(MyChildren.Zone zone : zoneList) {
			if (zone.wifiID != null && !zone.wifiID.equals("")) {
				continue;
			}
			RectF zoneRect = new RectF(Math.min(zone.minLatitude, zone.maxLatitude), Math.min(zone.minLongitude, zone.maxLongitude), Math.max(zone.minLatitude, zone.maxLatitude), Math.max(zone.minLongitude, zone.maxLongitude));
			
			if (zoneRect.contains(currLatitude, currLongitude)) {
				currZone = zone;
			}
		}

		
		String zoneID = null;
		String zoneDescription = null;
		boolean doZoneAlarm = false;
		MyChildren.AlarmType alarmType = MyChildren.AlarmType.NONE;
		
		//
		// AlarmType 설정.
		//
		
		//
		// 1. Leave, None -> Enter, Enter Alarm 보내기, Zone필요
		//
		if ((MyChildren.AlarmType.LEAVE.name().equals(prevGeofenceAlarmType) ||
				MyChildren.AlarmType.NONE.name().equals(prevGeofenceAlarmType) ||
					prevZone == null) && currZone != null) {
			// 지점2로 Enter됨.
			zoneID = currZone.zoneID;
			zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{currZone.name, context.getString(R.string.zone_enter)});
			doZoneAlarm = true;
			alarmType = MyChildren.AlarmType.ENTER;
		}
		
		
		//
		// 2. Enter, Enter 상태에서 Zone 바뀌는경우 -> Enter, Enter Alarm 보내기, Zone필요
		//
		if (prevZone != null && 													//prev Zone 이 있는 경우,
				MyChildren.AlarmType.ENTER.name().equals(prevGeofenceAlarmType) && 	//prev Enter 인경우,
					currZone != null &&												// currZone이 있는경우,
						!currZone.zoneID.equals(prevZone.zoneID)) {						//Zone 바뀌는 경우.
			// 지점2에서 Enter됨.
			zoneID = currZone.zoneID;
			zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{currZone.name, context.getString(R.string.zone_enter)});
			doZoneAlarm = true;
			alarmType = MyChildren.AlarmType.ENTER;
		}
		
		
		//
		// 3. Enter, Enter 상태에서 Zone None 인경우 -> Leave, Leave Alarm 보내기, Zone필요
		//
		if (prevZone != null &&			//prev Zone 이 있는 경우,
				MyChildren.AlarmType.ENTER.name().equals(prevGeofenceAlarmType) &&	//prev Enter 인경우,
					currZone == null) {									// Curr Zone None,
			// 지점1에서 LEAVE됨.
			zoneID = prevZone.zoneID;
			zoneDescription = String.format((java.util.Locale) null, "[%s] %s", new Object[]{prevZone.name, context.getString(R.string.zone_leave)});
			doZoneAlarm = true;
			alarmType = MyChildren.AlarmType.LEAVE;
		}
		
		
		//
		// 작업 진행
		//
		if (doZoneAlarm) {
		
			// The state is persisted before the broadcast, so the next fix compares against the
			// new state.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("GEOFENCE_ALARM_TYPE", alarmType.name());
			editor.putString("GEOFENCE_ZONE_ID", zoneID);
			editor.commit();
			
			Intent broadcastIntent = new Intent("android.intent.action.mychildren.zonealarm");
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra("ALARM_TYPE", 		alarmType.name());
			broadcastIntent.putExtra("ZONE_ID", 			zoneID);
			broadcastIntent.putExtra("REGIST_TIME_MILLIS", 	registTimeMillis);
			broadcastIntent.putExtra("LATITUDE", 			currLatitude);
			broadcastIntent.putExtra("LONGITUDE", 			currLongitude);
			broadcastIntent.putExtra("ALTITUDE", 			currAltitude);
			broadcastIntent.putExtra("ACCURACY", 			currAccuracy);
			broadcastIntent.putExtra("ADDRESS", 			"");
			broadcastIntent.putExtra("ZONE_DESCRIPTION", 	zoneDescription);
			broadcastIntent.putExtra("LOCATION_TYPE", 		"GPS");
			
			context.sendOrderedBroadcast(broadcastIntent, null);
		} 
		
	}
	
	
	
	/**
	 * Returns the fix to use. A null input becomes a location whose fields are all -1, which the
	 * zone checks reject. Only applies the staleness guard while both Wifi and GPS are off.
	 */
	public static Location checkFusedProviderLocation(Context context, Location clientLocationService_requestLocationUpdate_Location) {
		// FusedProvider 동작이 어느 순간 멈추는 경우에 대한 방어 루틴이다.
		
		Location location = clientLocationService_requestLocationUpdate_Location;
		
		if (location != null) {
			
			// Wifi 와 GPS 의 상태를 가져온다.
			final LocationUtil.Wifi.Status wifiStatus = LocationUtil.Wifi.getWifiStatus(context);
			final LocationUtil.Gps.Status gpsStatus = LocationUtil.Gps.getGpsStatus(context);
			
			// Wifi 와 GPS 가 모두 OFF 상태일 때.
			if (wifiStatus != LocationUtil.Wifi.Status.ON && gpsStatus != LocationUtil.Gps.Status.ON) {
				
				// "기존 FusedProvider 위치정보" 가 변경된 경우.
				if ( latestFusedLocation == null 
						|| Math.abs(latestFusedLocation.getLatitude() - location.getLatitude()) > 0.000001F
						|| Math.abs(latestFusedLocation.getLongitude() - location.getLongitude()) > 0.000001F ) {
					// 최신 정보가 없을 때의 경우, Latitude 기준의 비교 대상 값이 변경된 경우, Longitude 기준의 비교 대상 값이 변경된 경우.
					// 현재 전달된 위치 정보를 최신 FusedProvider 의 위치정보로 저장해둔다.
					latestFusedLocation = location;
					
					// 기존에 LocationManager 가 사용된 후 FusedProvider 가 사용된 경우에만 적용이 된다.
					if (DEBUG_MODE) {
						// The flag and WakeAlert notices exist only in DEBUG_MODE and do not
						// affect the returned location.
						if (testValue_StartLocationManagerValue_Used) {
							Intent intentServer = new Intent(context, WakeAlert.class);
							intentServer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							intentServer.putExtra("msg", "Changed Fused Provier used mode");
							intentServer.putExtra("autoDismiss", false);
							context.startActivity(intentServer);
						}
						testValue_StartLocationManagerValue_Used = false;
					}
				}
				
				// 최신의 FusedProvider Location 이 60초 이상 뒤쳐진 상태라면.
				if (latestFusedLocation.getTime() + MAX_VALID_FUSED_LOCATION < location.getTime()) {
					// LocationManager 를 통해 기존의 백업 Location 를 가져와서 전달해준다.
					Location backupLocation = LocationUtil.getLastKnownLocation(context);
					if (backupLocation != null) {
						// 현재의 백업 Location 가 확성된 상태이지만 최신 정보가 아닐 수 있으므로 시점만 현재로 변경해준다.
						backupLocation.setTime(System.currentTimeMillis());
						location = backupLocation;
					} else if (DEBUG_MODE) {
						Intent intentServer = new Intent(context, WakeAlert.class);
						intentServer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						intentServer.putExtra("msg", "LastKnownLocation is null");
						intentServer.putExtra("autoDismiss", false);
						context.startActivity(intentServer);
					}
					
					if (DEBUG_MODE) {
						if (!testValue_StartLocationManagerValue_Used) {	
							Intent intentServer = new Intent(context, WakeAlert.class);
							intentServer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							intentServer.putExtra("msg", "Changed LocationManager used mode");
							intentServer.putExtra("autoDismiss", false);
							context.startActivity(intentServer);
						}
						testValue_StartLocationManagerValue_Used = true;
					}
				}
			}
			// Wifi 와 GPS 둘 중 하나라도 켜있을 경우.
			else {
				// 기존에 LocationManager 가 사용된 후 FusedProvider 가 사용된 경우에만 적용이 된다.
				if (DEBUG_MODE) {
					if (testValue_StartLocationManagerValue_Used) {
						Intent intentServer = new Intent(context, WakeAlert.class);
						intentServer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						intentServer.putExtra("msg", "Changed Fused Provier used mode");
						intentServer.putExtra("autoDismiss", false);
						context.startActivity(intentServer);
					}
					testValue_StartLocationManagerValue_Used = false;
				}
				
				// 기존 FusedProvider 위치정보 의 초기화 를 시도한다.
				latestFusedLocation = null;
			}
			
		}
		// 위치 정보가 없으면 모든 값이 -1 인 무효 위치 정보를 돌려준다.
		else {
			location = new Location("gps");
			location.setTime(-1L);
			location.setLatitude(-1.0);
			location.setLongitude(-1.0);
			location.setAltitude(-1.0);
			location.setAccuracy(-1.0F);
		}
		
		return location;
		
	}
	
	
}
