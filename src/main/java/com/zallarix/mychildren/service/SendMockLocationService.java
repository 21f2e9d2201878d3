/*
 * Feeds a list of fake positions to the Play services location client in mock mode. Start starts
 * the service, binds through the AIDL action, replaces the service's list entry by entry and calls
 * startMockLocation, then unbinds; the service keeps running because it was also started. The
 * client's onConnected copies the list into a HandlerThread whose single message plays the entries
 * in a loop, and puts the service in the foreground with a notification that opens WidgetActivity.
 * Stop, or a later start, interrupts that thread and disconnects its client, which ends the loop.
 */
package com.zallarix.mychildren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.altato.mychildren.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.zallarix.mychildren.UserLanguage;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SendMockLocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Serializable so a whole list can be written by setMockLocation and read back by
	 * getMockLocation; name and address are stored too, but getLocation copies only provider,
	 * position, accuracy and time.
	 */
	public static class MockLocation implements Serializable {
		public String provider;
		public double latitude;
		public double longitude;
		public float accuracy;
		public long time;
		public int intervalTimeMillis;
		public String name;
		public String address;
		
		public MockLocation(String provider) {
			this.provider = provider;
		}
		
		public Location getLocation() {
			Location result = new Location( this.provider);
			result.setLatitude( this.latitude);
			result.setLongitude( this.longitude);
			result.setAccuracy( this.accuracy);
			result.setTime( this.time);
			return result;
		}
		
		/**
		 * Returns an empty list when nothing is stored or when decoding or deserializing fails, so
		 * callers never get null; a failure is only printed.
		 */
		public static List<MockLocation> getMockLocation(Context context) {
			List<MockLocation> result = new ArrayList<MockLocation>();
			
	    	SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
	    	String data = pref.getString("MOCK_LOCATION_LIST", null);
	    	if( data != null ) {
	    		try {
	    			byte[] datas = Base64.decode(data);
	    			ByteArrayInputStream bais = new ByteArrayInputStream(datas);
	    			ObjectInputStream ois = new ObjectInputStream(bais);
	    			// The stored object must be a List written by setMockLocation; anything else
	    			// throws here and leaves the result empty.
	    			result.addAll((List<MockLocation>)ois.readObject());
	    			ois.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
			
			return result;
		}
		
		/**
		 * Replaces the stored list in the "pref" preferences with the Base64 text of its Java
		 * serialization; on any error the stored value stays as it was.
		 */
		public static void setMockLocation(Context context, List<MockLocation> list) {
	    	SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
	    	SharedPreferences.Editor e = pref.edit();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(list);
				oos.close();
				
				byte[] datas = baos.toByteArray();
				String data = Base64.encodeBytes(datas);
				e.putString("MOCK_LOCATION_LIST", data);
				e.commit();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Each remote call goes straight to the matching private method; a stop through the binder
	 * also ends the service.
	 */
	private final ISendMockLocationService.Stub serviceBinder = new ISendMockLocationService.Stub() {
		@Override
		public void startMockLocation() throws RemoteException {
			SendMockLocationService.this.startMockLocation();
		}
		
		@Override
		public void stopMockLocation() throws RemoteException {
			SendMockLocationService.this.stopMockLocation(true);
		}
		
		@Override
		public void clearMockLocation() throws RemoteException {
			SendMockLocationService.this.clearMockLocation();
		}
		
		@Override
		public void addMockLocation(String provider, double latitude,
				double longitude, float accuracy, long time, int intervalTimeMillis) throws RemoteException {
			
			SendMockLocationService.this.addMockLocation(provider, latitude, longitude, accuracy, time, intervalTimeMillis);
		}
	};
	
	/**
	 * Built up by the binder's clear and add calls; a start copies it, so later changes don't
	 * reach a running feed.
	 */
	private List<MockLocation> mockLocationList;
	private LocationClient locationClient;
	private HandlerThread handlerThread;
	/**
	 * Shared by the foreground notification and the stopped notice, which is posted under the
	 * app-name tag.
	 */
	public final static int MOCK_LOCATION_SERVICE_NOTIFICATION_ID = 538182145;
	/**
	 * The interval WidgetActivity gives each entry: 1000 ms gives one fix per second.
	 */
	public final static int MOCK_LOCATION_INTERVAL	= 1000;	// msec
	
    public void onCreate() {
        super.onCreate();
    	mockLocationList = new ArrayList<MockLocation>();
    	
    	UserLanguage.loadUserLanguage(this);
    };

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is the AIDL interface name gets the binder; any other bind
		// gets null and never connects.
		if( ISendMockLocationService.class.getName().equals( intent.getAction()))
			return this.serviceBinder;
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system restart the service after it is killed; a restarted instance
        // has an empty list and no client until Start runs again.
        return START_STICKY;
    }

    @Override
	public void onDestroy() {
		// Destroying the service also ends any running feed.
		this.stopMockLocation(true);
		super.onDestroy();
	}
	
	private void clearMockLocation() {
		this.mockLocationList.clear();
	}
	
	private void addMockLocation(String provider, double latitude, double longitude, float accuracy, long time, int intervalTimeMillis) {
		MockLocation e = new MockLocation(provider);
		e.latitude 	= latitude;
		e.longitude = longitude;
		e.accuracy 	= accuracy;
		e.time		= time;
		e.intervalTimeMillis = intervalTimeMillis;
		mockLocationList.add(e);
	}
	
	private void startMockLocation() {
		// Ends any earlier feed first but keeps the service running; the new client's onConnected
		// then starts the new feed.
		this.stopMockLocation(false);
		this.locationClient = new LocationClient(this, this, this);
		this.locationClient.connect();
	}

	private void stopMockLocation(boolean stopService) {
		if( handlerThread != null ) {
			handlerThread.interrupt();
		}
		if( locationClient != null ) {
			locationClient.disconnect();
		}
	
		if( stopService ) {
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			Notification note = new NotificationCompat.Builder(this)
	                                    .setSmallIcon(R.drawable.ic_mock_location)
	                                    .setTicker(getString(R.string.mock_location_service_stopped))
	                                    .setWhen(System.currentTimeMillis())
	                                    .setContentTitle(getString(R.string.app_name))
	                                    .setContentText(getString(R.string.mock_location_service_stopped))
	                                    .setContentIntent(pi).getNotification();
			note.flags |= Notification.FLAG_ONGOING_EVENT;
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The stopped notice is posted and cancelled at once under the same tag and id;
			// stopSelf then ends the service, and with it the foreground notification.
			nm.notify(getString(R.string.app_name), MOCK_LOCATION_SERVICE_NOTIFICATION_ID, note);
            nm.cancel(getString(R.string.app_name), MOCK_LOCATION_SERVICE_NOTIFICATION_ID);
            
	        stopSelf();
		}
	}

	public static void Start(final Context context, final List<MockLocation> mockLocationList) {
        // The actions name the service in the manifest; the package keeps the intents within this app.
        Intent serviceIntent = new Intent(SendMockLocationService.class.getName()).setPackage(context.getPackageName());
        context.startService(serviceIntent);
        
        // The binding serves one round of calls: the list is cleared and refilled, the feed
        // started and the connection released. A remote error ends the round quietly after the
        // calls already made, and a null list starts a feed with no entries, which stops at once.
        context.bindService(new Intent(ISendMockLocationService.class.getName()).setPackage(context.getPackageName()), new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
			}
			
			public void onServiceConnected(ComponentName name, IBinder service) {
				ISendMockLocationService i = ISendMockLocationService.Stub.asInterface(service);
		        try {
		        	i.clearMockLocation();
					if( mockLocationList != null ) {
						for( MockLocation e : mockLocationList ) {
							i.addMockLocation(e.provider, e.latitude, e.longitude, e.accuracy, e.time, e.intervalTimeMillis);
						}
					}
			        i.startMockLocation();
		        } catch (Exception e) {
		        }
		        context.unbindService(this);
			}
		}, BIND_AUTO_CREATE);
	}
	
	/**
	 * stopService leads to onDestroy, which ends the feed.
	 */
	public static void Stop(Context context) {
        Intent serviceIntent = new Intent(SendMockLocationService.class.getName()).setPackage(context.getPackageName());
        context.stopService(serviceIntent);
	}
	
	@Override
	public void onDisconnected() {
	}

	/**
	 * A failed connection is ignored: no feed starts and no notification is shown.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {

		// Each connection gets a fresh thread whose looper runs the feed, so the blocking loop
		// stays off the thread that runs the service's callbacks.
		handlerThread = new HandlerThread("UpdateThread");
		handlerThread.start();
		final UpdateHandler updateHandler = new UpdateHandler(handlerThread.getLooper(), locationClient, new ArrayList<MockLocation>(mockLocationList));
		Message msg = updateHandler.obtainMessage();
		updateHandler.sendMessage(msg);
		
		Intent i = new Intent(getApplicationContext(), WidgetActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	              |Intent.FLAG_ACTIVITY_SINGLE_TOP
	              |Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.putExtra("COMMAND", "MOCK_LOCATION");
		// Tapping the ongoing notification brings WidgetActivity forward with COMMAND
		// MOCK_LOCATION; startForeground keeps the service in the foreground while it feeds.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification note = new NotificationCompat.Builder(this)
		                            .setSmallIcon(R.drawable.ic_mock_location)
		                            .setTicker(getString(R.string.mock_location_service_started))
		                            .setWhen(System.currentTimeMillis())
		                            .setContentTitle(getString(R.string.app_name))
		                            .setContentText(getString(R.string.mock_location_service_driving))
		                            .setContentIntent(pi).getNotification();
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(MOCK_LOCATION_SERVICE_NOTIFICATION_ID, note);
	}
	
	private class UpdateHandler extends Handler {
		// The feed keeps its own client and a copy of the list, so a later start, which clears the
		// list and replaces the client, leaves this feed's loop and cleanup alone.
		private final LocationClient locationClient;
		private final List<MockLocation> mockLocationList;
		
		public UpdateHandler(Looper looper, LocationClient locationClient, List<MockLocation> mockLocationList) {
			super(looper);
			this.locationClient = locationClient;
			this.mockLocationList = mockLocationList;
		}

		public void handleMessage(Message msg) {
			// An empty list skips mock mode and goes straight to cleanup.
			if( mockLocationList.size() > 0 ) {
				locationClient.setMockMode(true);
				// Repeats until the thread is interrupted.
				int index = 0;
				while (true) {
					// The entries are fed one after another, each for its own interval, and the last
					// one stays. Its time is refreshed every round so each fix looks current.
					MockLocation mockLocation = mockLocationList.get(index);
					// With three entries the order is 0, 1, 2, 2, 2 and so on; with one entry the
					// index stays 0.
					index = Math.min(index + 1, mockLocationList.size() - 1);
					Location fakeLocation = mockLocation.getLocation();
					fakeLocation.setTime(System.currentTimeMillis());

					try {
	  					// Where Location has a public makeComplete method, it is called to fill in
	  					// the fields a complete fix needs; where it is absent, the exception is
	  					// ignored.
	  					Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
	  					if (locationJellyBeanFixMethod != null) {
	  						locationJellyBeanFixMethod.invoke(fakeLocation);
	  					}
	  				} catch (Exception ex) {
	  				}

					try {
						// A stop disconnects the client: setMockLocation then throws, which also
						// ends the loop.
						locationClient.setMockLocation(fakeLocation);
						// Interrupting the thread wakes this sleep with an exception and ends the
						// loop; an interval of zero feeds without a pause, and a negative one
						// throws and ends the loop.
						Thread.sleep(mockLocation.intervalTimeMillis);
					} catch (Exception ex) {
						break;
					}
				}
			}
			try {
				// Errors here are ignored because a stop may already have disconnected the client.
				locationClient.setMockMode(false);
				locationClient.disconnect();
			} catch ( Exception ex ) {
			}
			// This thread handles only this one message, so its looper ends here.
			getLooper().quit();
		}
	};
	
}
