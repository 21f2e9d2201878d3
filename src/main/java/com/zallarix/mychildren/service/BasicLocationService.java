package com.zallarix.mychildren.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.receiver.ReservationCheckReceiver;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LocationManager-based service. singletonInstance keeps only the first started instance active.
 */
public class BasicLocationService extends BaseLocationService implements Constants {

	
	/**
	 * 서비스의 싱글통 인스턴스를 가져올 수 있는 구조
	 */
	public static BasicLocationService singletonInstance = null;
	
	
	/**
	 * 공통적으로 사용되는 Location Listener 의 구현체 변수
	 */
	protected BaseLocationListener baseLocationListener;
	
	
	/**
	 * 공통적으로 사용되는 Location Manager 변수.
	 */
	private LocationManager locationManager;
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands are ignored until onDestroy clears singletonInstance.
		if (singletonInstance == null) {
			singletonInstance = this;
			serviceType = ServiceType.BASIC;
			ReservationCheckReceiver.setAlarm(this, 1000L);
			startForeground(true);
			// Updates every 5000 ms and 10 m at most.
			startTracking(LOCATION_CHANGE_MIN_TIME, LOCATION_CHANGE_MIN_DISTANCE);
		}
		return START_STICKY;
	}
	
	
	
	@Override
	public void onDestroy() {
		
		// 서비스가 강제종료될 경우 이를 재시작 시키기 위한 루틴.
        try {
        	
    		// 현재시간에서 1000ms 이 지난 시각에 재시작 broadcast 를 보낸다.
            long triggerAtTime = System.currentTimeMillis() + 1000;	
            // The restart broadcast fires one second later. With RTC it does not wake a sleeping
            // device. Exceptions are swallowed so teardown always continues.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this	//Context
            		, 0	//requestCode
            		, new Intent("android.intent.action.serviceRestart")	//Intent
            		, PendingIntent.FLAG_UPDATE_CURRENT);	//flag
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, triggerAtTime, pendingIntent);
        } catch (Exception e) {
        	
        }
		stopTracking();
		singletonInstance = null;
		super.onDestroy();
	}
	
	
	
	/**
	 * 공통적으로 사용되는 Loation Manager 를 제공해주는 해당 서비스의 동작을 위한 필수 요소 메소드
	 */
	protected LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		return locationManager;
	}
	
	
	
	/**
	 * 해당 서비스의 동작을 위한 기본 요소 메소드
	 * 외부의 서비스를 호출하는 단계에서 이 메소드를 수행해주면 된다.
	 */
	public void startTracking(final long minTime, final float minDistance) {
		// The old listener is removed first so fixes are not delivered twice. A new listener
		// starts latestAlarmCheckTime at 0, so its first fix runs the alarm check.
		if (baseLocationListener != null) {
			getLocationManager().removeUpdates(baseLocationListener);
			baseLocationListener.channel.shutdown();
		}
		baseLocationListener = new BaseLocationListener();
		// Each provider is requested separately, so a failing or absent provider skips only
		// itself. All three feed the same listener.
		try	{ getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, baseLocationListener); } catch (final Exception e) {}
		try	{ getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, baseLocationListener); } catch (final Exception e) {}
		try	{ getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, baseLocationListener); } catch (final Exception e) {}
	}
	
	
	
	/**
	 * 해당 서비스를 사용할 수 없는 단계에서 호출해 주는 메소드
	 */
	public void stopTracking() {
		if (baseLocationListener != null) {
			getLocationManager().removeUpdates(baseLocationListener);
			// Fixes already queued still run; then the worker thread ends.
			baseLocationListener.channel.shutdown();
		}
	}
	
	
	
	/**
	 * 해당 서비스를 사용함에 있어 공통적으로 사용할 수 있는 LocationListener 구현부
	 */
	private class BaseLocationListener implements LocationListener {
		
		/**
		 * 알람 체크 루틴의 가이드를 위한 변수.
		 * 알람은 최조 최초 즉시 수행되어야 한다.
		 */
		private long latestAlarmCheckTime = 0L;
		
		/**
		 * A single thread runs alarmCheck and checkGpsZone one fix at a time, in arrival order.
		 * latestAlarmCheckTime is only touched on this thread.
		 */
		private ExecutorService channel = Executors.newFixedThreadPool(1);
		
		
		@Override
		public void onLocationChanged(final Location location) {
			if (DEBUG_MODE) {
				System.out.println("onLocationChanged(LocationManager) = " + location);
				if (location != null) {
					String message = DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.getTime()));
					System.out.println("message = " + message);					
				}
			}
			if (location != null && !channel.isShutdown())
			channel.execute(new Runnable() {
				@Override
				public void run() {
					latestAlarmCheckTime = alarmCheck(BasicLocationService.this, latestAlarmCheckTime);
					checkGpsZone(BasicLocationService.this, location);
				}
			});
		}
		
		

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}
	
}
