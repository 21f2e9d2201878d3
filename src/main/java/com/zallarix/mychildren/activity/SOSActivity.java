/*
 * Runs both ends of a family SOS alert, chosen by the "COMMAND" intent extra. On the sending side,
 * a ten-second countdown dialog (or its send-now button) leads to getBestLocation, then to
 * sendSOS(Location). That method texts a map link to every recipient that has a phone number and
 * pushes a JSON message to every recipient. On the receiving side, the phone is forced loud, the
 * notification ringtone plays, the phone vibrates in a loop and a dialog shows the sender on a
 * map; a second SOS that arrives while the screen is open only posts a notification. The ring
 * volume and ringer mode saved in onCreate are put back by each receive-dialog button, and finish
 * stops the sound and vibration and releases the wake locks, whichever path ends the screen.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.client.Client;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Constants lets GOOGLE_MAPVIEW_ID1, SOS_NOTIFICATION_ID and
 * MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL be used unqualified below.
 */
public class SOSActivity extends CommonActivity implements Constants {
	
	// share variables about RECEIVE_SOS
	private MapManager mapManager;
	/**
	 * Resolved from the default notification sound in onCreate; it stays null if onCreate returns
	 * at the map check, which is why finish null-checks it.
	 */
	private Ringtone ringtone = null;
	/**
	 * Ring-stream volume captured before receiveSOS raises it to maximum; every receive-dialog
	 * button writes it back.
	 */
	private int ringtoneVolume = -1;
	/**
	 * Saved alongside ringtoneVolume and restored with it, because receiveSOS forces
	 * RINGER_MODE_NORMAL.
	 */
	private int currentRingerMode = AudioManager.RINGER_MODE_NORMAL;
	/**
	 * Set only on the first-time receive path; onDestroy takes a non-null value as the sign that a
	 * map may have been built.
	 */
	private LinearLayout layoutMapView = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);
        mapManager = new GoogleMapManager();
        // When the map service is unavailable, the method returns before the command is read, so
        // neither sending nor receiving runs.
        if ( !mapManager.checkAvailable(this) )
			return;
        
        // The current sound settings must be read here, before receiveSOS changes them, or the
        // buttons would restore the already-raised values.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		ringtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		currentRingerMode = audioManager.getRingerMode();
        
        String command = getIntent().getStringExtra("COMMAND");
		// Matching is case-insensitive, and the constant is the receiver, so a missing command
		// compares false and falls through to finish.
		if ("SEND_SOS".equalsIgnoreCase(command)) {
			sendSOS(getIntent());
		} else if ("RECEIVE_SOS".equalsIgnoreCase(command)) { 
			receiveSOS(false, getIntent());
		} else {
			finish();
		}
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		String command = intent.getStringExtra("COMMAND");
		// Only RECEIVE_SOS is handled on a repeated intent, with fromOnNewIntent true so that a
		// notification is posted instead of a second dialog; getIntent() keeps the first intent.
		if ("RECEIVE_SOS".equalsIgnoreCase(command)) {
			receiveSOS(true, intent);
		}
	}
	
	@Override
	public void finish() {
		// Every exit runs through here, including the sending path, where receiveSOS never
		// acquired these locks.
		PushWakeLock.releaseCpuLock();
		PushWakeLock.releaseWakeUp(this);
		if (ringtone != null) {
			try {
				ringtone.stop();
			} catch (Exception e) {}
		}
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Cancels the repeating vibration that receiveSOS started with repeat index 0, which would
		// otherwise never end.
		vibrator.cancel();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Only the first-time receive path creates layoutMapView; getMapView() is still null if
		// the posted setup Runnable failed or never ran. The teardown order mirrors the setup, and
		// exceptions are swallowed so super.onDestroy always runs.
		if (layoutMapView != null) {
			try {
				if (mapManager.getMapView() != null) {
					mapManager.setMyLocationEnabled(false);
					mapManager.clear();
					mapManager.onPause();
					mapManager.onDestroy();
				}
			} catch (Exception e) {}
		}
		super.onDestroy();
	}
    
    
    /**
     * Checks that sending is possible before showing the countdown, so the user never waits
     * through ten seconds for a send that cannot happen. The real recipient list is rebuilt later
     * in sendSOS(Location).
     */
    public void sendSOS(Intent intent) {
    	String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
		if ( "".equals(myPushRegistrationID) ) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			finish();
			return;
		}
    	
		ArrayList<DeliveryUser> deliveryUserList = new ArrayList<DeliveryUser>();
		ArrayList<MyChildren.Parent> parentList = Helper.getParentList(this);
		// DeliveryUser equality uses only userID, so the valueOf probe skips IDs already added.
		// Parents are added first, so a person who is both parent and child keeps the parent's
		// push ID and phone number.
		for ( MyChildren.Parent parent : parentList ) {
			if ( deliveryUserList.contains(DeliveryUser.valueOf(parent.parentID)) )
				continue;
			// A parent's phone number comes from a separate lookup; a child's phone number is read
			// straight from its record below.
			String parentPhoneNumber = Helper.getParentPhoneNumber(this, parent.parentID);
			deliveryUserList.add(new DeliveryUser(parent.parentID, parent.pushRegistrationID, parentPhoneNumber));
		}
		ArrayList<MyChildren> myChildrenList = Helper.getChildrenList(this);
		for ( MyChildren myChildren : myChildrenList ) {
			if ( deliveryUserList.contains(DeliveryUser.valueOf(myChildren.childrenID)) )
				continue;
			deliveryUserList.add(new DeliveryUser(myChildren.childrenID, myChildren.pushRegistrationID, myChildren.childrenTel));
		}
		
		// Having no parents and no children stored is the only case that stops here.
		if ( deliveryUserList.size() == 0 ) {
			toasting(R.string.sos_send_sos_no_family, Toast.LENGTH_LONG);
			finish();
			return;
		}
		
		final TextView txtCountDown = new TextView(this);
		txtCountDown.setTextAppearance(this, android.R.style.TextAppearance_Large);
		txtCountDown.setGravity(Gravity.CENTER);
		txtCountDown.setTextSize(80.0f);
		txtCountDown.setTextColor(Color.RED);
		txtCountDown.setPadding(0, 0, 0, 20);
		// The tag is the countdown state that countDown's listener reads and rewrites: it starts
		// at 10 seconds, and -1 means already sent.
		txtCountDown.setTag(new Integer(10));
		// A null Locale means the number is formatted without localization.
		txtCountDown.setText(Html.fromHtml(String.format((Locale)null, "<large><b>%d</b></large> sec", txtCountDown.getTag())));
		
		// The dialog is not cancelable, so only its two buttons close it; the positive button's
		// listener also auto-dismisses it.
		final AlertDialog sosDialog = new AlertDialog.Builder(this)
    		.setTitle(Html.fromHtml(getString(R.string.sos_send_sos_title)))
    		.setPositiveButton(R.string.sos_send_sos_immediately, new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog,	int which) {
    				// stop the countdown and send right away
    				txtCountDown.setTag(new Integer(-1));
    				txtCountDown.clearAnimation();
    				// Sends at once instead of waiting for the countdown's final cycle.
    				getBestLocation();
    			}
    		})
    		.setNegativeButton(R.string.sos_send_sos_cancel, new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
    				// Ends the screen without sending.
    				finish();
    			}
    		})
    		.setView(txtCountDown)
    		.setCancelable(false)
    		.show();
		
		// START WIFI
		if ( LocationUtil.Wifi.getWifiStatus(this) == LocationUtil.Wifi.Status.OFF ) {
			LocationUtil.Wifi.setWifi(this, LocationUtil.Wifi.Status.ON);
			toasting(R.string.wifi_on_setting, Toast.LENGTH_LONG);
		}
		
		// Starts the first one-second cycle; each later cycle is started from the previous cycle's
		// end listener.
		countDown(sosDialog, txtCountDown);
    }
    
    public void receiveSOS(boolean fromOnNewIntent, Intent intent) {
		// The wake lock is acquired on both paths, including the notification-only one, and is
		// released in finish.
		PushWakeLock.acquireWakeUp(this, true, true, true, true);
		final String personID = intent.getStringExtra("PERSON_ID");
		final String personPushRegistrationID = intent.getStringExtra("PERSON_PUSH_REGISTRATION_ID");
		String chatNickName = intent.getStringExtra("CHAT_NICK_NAME");
		// -1 is the "no location" value for latitude, longitude and time; the tracking button
		// tests for it to decide whether to ask the sender's device for a fresh location.
		final float sosLocationLatitude = intent.getFloatExtra("SOS_LOCATION_LATITUDE", -1);
		final float sosLocationLongitude = intent.getFloatExtra("SOS_LOCATION_LONGITUDE", -1);
		float sosLocationAltitude = intent.getFloatExtra("SOS_LOCATION_ALTITUDE", -1);
		float sosLocationAccuracy = intent.getFloatExtra("SOS_LOCATION_ACCURACY", -1);
		final long sosLocationTime = intent.getLongExtra("SOS_LOCATION_TIME", -1);
		final String sosPhoneNumber = intent.getStringExtra("SOS_PHONE_NUMBER");
		long sosTime = intent.getLongExtra("SOS_TIME", -1);
		String sosAddress = intent.getStringExtra("SOS_ADDRESS");
		
		String dispSosTime = DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", sosTime); 
		
		// set personName
		final String personName;
		// A nickname from the local chat user list wins over the one carried in the intent; the
		// intent's nickname is used only when personID is not in that list.
		Map<String, ChatUser> chatUserList = Client.getChatUserList(this);
		ChatUser user = chatUserList.get(personID);
		if ( user != null ) {
			personName = user.userNickName;
		} else {
			personName = chatNickName;
		}
		
		// The message string takes time, name and address, in that order.
		final String sosMessage = String.format((Locale)null, getString(R.string.sos_receive_sos_message), dispSosTime, personName, sosAddress);
		// The dialog, sound and vibration of the SOS already on screen keep running; the newer
		// alert only raises a notification.
		if ( fromOnNewIntent ) {
			String simpleSosMessage = String.format((Locale)null, getString(R.string.sos_receive_sos_title_simple), dispSosTime, personName);
			notifyMessage(simpleSosMessage);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(
						Html.fromHtml(String.format((Locale)null, getString(R.string.sos_receive_sos_title), personName)));
			alertDialogBuilder.setMessage(Html.fromHtml(sosMessage));
			// No listener is set here; a View listener is set on this button after show(), which
			// bypasses the dialog's auto-dismiss so it stays open while a location request is in
			// progress.
			alertDialogBuilder.setPositiveButton(R.string.sos_receive_sos_tracking, null);
			// The call button is offered unless the number is the empty string.
			if ( !"".equals(sosPhoneNumber) ) {
				alertDialogBuilder.setNeutralButton(R.string.sos_receive_sos_call, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// ACTION_CALL dials without user confirmation. If it throws, the error
							// is only logged; the dialog closes anyway, so the sound is set back and
							// the screen ends below either way.
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + sosPhoneNumber));
							startActivity(callIntent);
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						
						// Sound settings are restored before finish, because finish stops the
						// ringtone but does not restore the volume or ringer mode.
						AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(AudioManager.STREAM_RING, ringtoneVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
						audioManager.setRingerMode(currentRingerMode);
						
						finish();
					}
				});
			}
			alertDialogBuilder.setNegativeButton(R.string.sos_send_sos_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same restore-then-finish as the call button, without placing a call.
					AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(AudioManager.STREAM_RING, ringtoneVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
					audioManager.setRingerMode(currentRingerMode);
					
					finish();
				}
			});
			// Starts empty; the map is added in the posted Runnable once the dialog has been laid
			// out.
			layoutMapView = new LinearLayout(this);
			alertDialogBuilder.setView(layoutMapView);
			alertDialogBuilder.setCancelable(false);
			final AlertDialog alertDialog = alertDialogBuilder.show();
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			// Posting defers this until after the dialog's first layout, so decorView.getHeight()
			// and the visible frame hold real values.
			commonHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						View decorView = alertDialog.getWindow().getDecorView();
						Rect rect = new Rect();
						decorView.getWindowVisibleDisplayFrame(rect); 
						int statusBarHeight = rect.top;
						
						ViewGroup.LayoutParams lp = layoutMapView.getLayoutParams();
						// Gives the map whatever screen height is left. For example, with a 1920
						// px screen, a 700 px dialog decor and a 75 px status bar, the map is 1920
						// − 700 − 75 = 1145 px tall.
						lp.height = getResources().getDisplayMetrics().heightPixels - decorView.getHeight() - statusBarHeight;
						layoutMapView.setLayoutParams(lp);
						
						GoogleMapOptions googleMapOptions = new GoogleMapOptions();
						googleMapOptions.compassEnabled(false);
						googleMapOptions.rotateGesturesEnabled(false);
						// The map view's lifecycle is driven by hand: initialize, set the ID,
						// attach, then onCreate and onResume. onDestroy later issues the matching
						// onPause and onDestroy.
						View mapView = mapManager.initialize(SOSActivity.this, googleMapOptions);
						mapManager.setID(GOOGLE_MAPVIEW_ID1);
						layoutMapView.addView(mapView);
						mapManager.onCreate(null);
						mapManager.onResume();
						// In ARGB, the fill uses alpha 0x20 (about 12% opaque) and the stroke uses
						// 0x80 (about 50%), over the same colour.
						int circleFillColor = 0x2000b3fe; 
						int circleStrokeColor = 0x8000b3fe; 
						// The circle's radius is the reported accuracy, so it shows how uncertain
						// the position is.
						mapManager.addCircle(sosLocationLatitude, sosLocationLongitude, sosLocationAccuracy, circleFillColor, circleStrokeColor, 1.0f);
						Object markerObject = mapManager.addMarker(
								String.format((Locale)null, "%s (%s)", personName, dispSosTime), sosAddress, sosLocationLatitude, sosLocationLongitude, 0.0f);
						mapManager.showInfoWindow(markerObject);
						
						// Posted to the map view so the camera moves after the view is laid out;
						// the zoom constant is scaled by the map's maximum zoom level.
						mapManager.getMapView().post(new Runnable() {
							@Override
							public void run() {
								float maxZoomLevel = mapManager.getMaxZoomLevel();
								mapManager.animateCamera(sosLocationLatitude, sosLocationLongitude, MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL*maxZoomLevel);
							}
						});
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			});
			
			// The sound settings are restored at once, but the ringtone and vibration continue
			// until finish.
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(AudioManager.STREAM_RING, ringtoneVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
					audioManager.setRingerMode(currentRingerMode);
					
					// If any of the three SOS values still holds the -1 default, the sender's
					// device is asked for its location by push; otherwise the SOS location is used
					// directly.
					if ( sosLocationLatitude == -1 || sosLocationLongitude == -1 || sosLocationTime == -1 ) {
						String myPushRegistrationID = GCMIntentService.getRegistrationID(SOSActivity.this);
						// The current time serves as the message ID, passed both in the JSON and
						// to requestWithProgress.
						long messageID = System.currentTimeMillis();
						JSONObject locationJSONObject = new JSONObject();
						try {
							locationJSONObject.put("MESSAGE_ID", messageID);
							locationJSONObject.put("PROCESSOR", "SOSLocationImpl");
							// PARENT_ID carries this device's ID.
							locationJSONObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));
							locationJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
						} catch ( JSONException e ) { e.printStackTrace(); }
						PushRequester.getDefault().requestWithProgress(
							messageID, "REQUEST_MESSAGE", locationJSONObject.toString(),
							SOSActivity.this, commonHandler, personPushRegistrationID, new PushRequester.OnPushResponseListener() {
							@Override
							public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseMessage) {
								// There are three outcomes: not delivered, delivered with no
								// answer, or an answer to parse. The first two only toast, leaving
								// the dialog open for another try.
								if ( !deliveryMessage ) {
									// Posting through the root view puts the toast on the UI
									// thread's queue.
									getRootView().post(new Runnable() {
										@Override
										public void run() {
											toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
										}
									});
								} else if ( noResponse ) {
									getRootView().post(new Runnable() {
										@Override
										public void run() {
											toasting(R.string.no_response, Toast.LENGTH_LONG);
										}
									});
								} else {
									try {
										JSONObject responseJSONObject = new JSONObject(responseMessage);
										long locationTimeMillis = responseJSONObject.getLong("REGIST_TIME_MILLIS");
										float latitude = (float)responseJSONObject.getDouble("LATITUDE");
										float longitude = (float)responseJSONObject.getDouble("LONGITUDE");
										float altitude = (float)responseJSONObject.getDouble("ALTITUDE");
										float accuracy = (float)responseJSONObject.getDouble("ACCURACY");
										
										// The reply uses the same -1 convention; if the time,
										// latitude or longitude is -1, the user gets a toast and
										// the dialog stays.
										if ( locationTimeMillis != -1 && latitude != -1 && longitude != -1 ) {
											MyChildren.Person person = new MyChildren.Person();
											person.personID = personID;
											person.name = personName;
											person.tel = sosPhoneNumber;
											person.pushRegistrationID = personPushRegistrationID;
											person.locationHistory = new ArrayList<MyChildren.Person.Location>();
											person.flag = "SOSActivity.receiveSOS";
											MyChildren.Person.Location location = new MyChildren.Person.Location();
											location.personID = personID;
											location.address = sosAddress;
											location.registTimeMillis = locationTimeMillis;
											location.latitude = latitude;
											location.longitude = longitude;
											location.altitude = altitude;
											location.accuracy = accuracy;
											person.locationHistory.add(location);
											
											// RegistZoneActivity receives a Person whose history
											// holds this one location; finish then stops the alert
											// sound and vibration.
											Intent intent = new Intent(SOSActivity.this, RegistZoneActivity.class);
											intent.putExtra("PERSON", person);
											startActivity(intent);
											finish();
										} else {
											toasting(R.string.sos_receive_sos_unknown_person_location, Toast.LENGTH_LONG);
										}
									} catch ( Exception e ) {
										// Any parse failure, such as a missing key, is only
										// logged, and the dialog stays open.
										e.printStackTrace();
									}
								}
							}
						}, null);
					} else {
						// Builds the same Person as the response branch, but from the location
						// carried in the SOS itself.
						MyChildren.Person person = new MyChildren.Person();
						person.personID = personID;
						person.name = personName;
						person.tel = sosPhoneNumber;
						person.pushRegistrationID = personPushRegistrationID;
						person.locationHistory = new ArrayList<MyChildren.Person.Location>();
						person.flag = "SOSActivity.receiveSOS";
						MyChildren.Person.Location location = new MyChildren.Person.Location();
						location.personID = personID;
						location.address = sosAddress;
						location.registTimeMillis = sosLocationTime;
						location.latitude = sosLocationLatitude;
						location.longitude = sosLocationLongitude;
						location.altitude = sosLocationAltitude;
						location.accuracy = sosLocationAccuracy;
						person.locationHistory.add(location);
						
						Intent intent = new Intent(SOSActivity.this, RegistZoneActivity.class);
						intent.putExtra("PERSON", person);
						startActivity(intent);
						finish();
					}
				}
			});
			
			// Raising the ring stream to maximum and forcing normal ringer mode lets the alert
			// sound even on a silenced phone; the originals saved in onCreate are restored by the
			// buttons.
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 
				AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			try {
				// Any exception from play(), including a null ringtone when no default sound is
				// resolved, is swallowed.
				ringtone.play();
			} catch ( Exception e ) {}
			
			// Off and on durations in milliseconds alternate, starting with a zero delay.
			long pattern[] = { 
				0, 200, 200, 200, 200,
				200, 500, 500, 200,
				500, 200, 500, 500, 200, 200, 200,
				200, 200, 1000
			};
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index 0 restarts the pattern from its start until the vibrator is cancelled
			// in finish.
			vibrator.vibrate(pattern, 0);			
		}
		
	}
    
    
    /**
     * One cycle lasts one second: the count text grows to three times its size around its centre
     * and fades to 10% opacity. Fill-after holds the enlarged, faded look until the next cycle's
     * fill-before resets it, and the end listener either starts the next cycle or sends.
     */
    private void countDown(final AlertDialog sosDialog, final TextView txtCountDown) {
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setFillEnabled(true);
    	scaleAnimation.setFillBefore(true);
    	scaleAnimation.setFillAfter(true);
    	scaleAnimation.setDuration(1000);
    	
    	AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.1f);
    	alphaAnim.setFillBefore(true);
    	alphaAnim.setFillEnabled(true);
    	alphaAnim.setFillAfter(true);
    	alphaAnim.setDuration(1000);
    	
    	AnimationSet animationSet = new AnimationSet(true);
    	animationSet.addAnimation(scaleAnimation);
    	animationSet.addAnimation(alphaAnim);
    	animationSet.setFillEnabled(true);
    	animationSet.setFillBefore(true);
    	animationSet.setFillAfter(true);
    	animationSet.setDuration(1000);
    	
    	animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				int cnt = (Integer)txtCountDown.getTag();
				// The tag holds the seconds left. Each one-second animation ends here and
				// decrements it, so starting from 10 the send fires after ten cycles. -1 is set by
				// "send now", which has sent already: its clearAnimation() ends the animation here too.
				if ( cnt < 0 )
					return;
				// Trace: a tag of 1 becomes 0 here, so the text shows "0 sec", the send starts and
				// the dialog closes; a tag of 9 becomes 8 and a new cycle starts.
				if ( --cnt <= 0 ) {
					txtCountDown.setTag(new Integer(0));
					txtCountDown.setText(Html.fromHtml(String.format((Locale)null, "<large><b>%d</b></large> sec", txtCountDown.getTag())));
					txtCountDown.clearAnimation();
					
					// The send is started before the dialog is dismissed; the send-now path needs
					// no dismiss because the positive button closes the dialog itself.
					getBestLocation();
					
					if ( sosDialog != null )
						sosDialog.dismiss();
					return;
				} else {
					txtCountDown.setTag(new Integer(cnt));
					txtCountDown.setText(Html.fromHtml(String.format((Locale)null, "<large><b>%d</b></large> sec", txtCountDown.getTag())));
					countDown(sosDialog, txtCountDown);
				}
			}
		});
    	txtCountDown.startAnimation(animationSet);
    	
    	Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	// A 500 ms pulse every second.
    	vibrator.vibrate(500);
    }
    
    
    private void getBestLocation() {
    	// Both outcomes send; a failed fix sends with a null location, so a missing position never
    	// blocks the SOS.
    	LocationUtil.LastLocation.getBestLocation(this, new LocationUtil.LastLocation.OnLastLocationListener() {
    		@Override
    		public void onLastLocation(Location location) {
    			sendSOS(location);
    		}
    		@Override
    		public void onFailLastLocation() {
    			sendSOS((Location)null);
    		}
    	});
    }

    
    /**
     * Rechecks the registration ID, builds the push payload, and rebuilds the recipient list. It
     * then does the SMS and push work on a background thread once the progress dialog is showing,
     * and finishes the screen at the end.
     */
    private void sendSOS(final Location location) {
    	String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
		if ( "".equals(myPushRegistrationID) ) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			finish();
			return;
		}
	
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Defaults to the empty string when no nickname has been saved.
		final String chatNickName = pref.getString("CHAT_NICK_NAME", "");
		
		String phoneNumber = "";
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Any exception here, for example from a missing permission or a null line number,
			// leaves the number empty.
			phoneNumber = PhoneNumberUtils.formatNumber(manager.getLine1Number());
		} catch ( Exception e ) {}
		// The same timestamp is used as the message ID and as SOS_TIME, which the receiving side
		// formats as the alert time.
		long messageID = System.currentTimeMillis();
		final JSONObject sosJSONObject = new JSONObject();
		try {
			sosJSONObject.put("MESSAGE_ID", messageID);
			sosJSONObject.put("PROCESSOR", "SOSImpl");
			sosJSONObject.put("PERSON_ID", Util.getDeviceID(this));
			sosJSONObject.put("CHAT_NICK_NAME", chatNickName);
			// -1 marks each missing field, matching the defaults and checks in receiveSOS.
			sosJSONObject.put("SOS_LOCATION_LATITUDE", (location == null ? -1 : location.getLatitude()));
			sosJSONObject.put("SOS_LOCATION_LONGITUDE", (location == null ? -1 : location.getLongitude()));
			sosJSONObject.put("SOS_LOCATION_ALTITUDE", (location == null ? -1 : location.getAltitude()));
			sosJSONObject.put("SOS_LOCATION_ACCURACY", (location == null ? -1 : location.getAccuracy()));
			sosJSONObject.put("SOS_LOCATION_TIME", (location == null ? -1 : location.getTime()));
			sosJSONObject.put("SOS_PHONE_NUMBER", phoneNumber);
			sosJSONObject.put("SOS_TIME", messageID);
			sosJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
		} catch ( Exception e ) {}

		// The same parent-first, ID-based deduplication as in sendSOS(Intent).
		ArrayList<DeliveryUser> deliveryUserList = new ArrayList<DeliveryUser>();
		ArrayList<MyChildren.Parent> parentList = Helper.getParentList(this);
		for ( MyChildren.Parent parent : parentList ) {
			if ( deliveryUserList.contains(DeliveryUser.valueOf(parent.parentID)) )
				continue;
			String parentPhoneNumber = Helper.getParentPhoneNumber(this, parent.parentID);
			deliveryUserList.add(new DeliveryUser(parent.parentID, parent.pushRegistrationID, parentPhoneNumber));
		}
		ArrayList<MyChildren> myChildrenList = Helper.getChildrenList(this);
		for ( MyChildren myChildren : myChildrenList ) {
			if ( deliveryUserList.contains(DeliveryUser.valueOf(myChildren.childrenID)) )
				continue;
			deliveryUserList.add(new DeliveryUser(myChildren.childrenID, myChildren.pushRegistrationID, myChildren.childrenTel));
		}
		
		final ArrayList<DeliveryUser> deliveryUserList_final = deliveryUserList; 
		
		final SimpleProgress simpleProgress = new SimpleProgress(
			commonHandler, null, getString(R.string.wait_message), true, true, null);
		// The worker thread starts only from onShow, so the progress dialog is visible before the
		// sleeps and network calls begin.
		simpleProgress.show(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
		    	new Thread(new Runnable() {
					@Override
					public void run() {
						SmsManager smsManager = SmsManager.getDefault();
						if ( smsManager != null ) {
							try {
								String myNickName = chatNickName;
								// Nicknames longer than five characters are cut to five plus "~";
								// for example, "Grandmother" becomes "Grand~".
								if ( chatNickName.length() > 5 ) {
									myNickName = chatNickName.substring(0, 5) + "~";
								}
								String smsMessage;
								if ( location != null ) {
									// A null Locale keeps "." as the decimal separator, so the
									// six-decimal coordinates form a valid map query on any device
									// locale.
									smsMessage = String.format((Locale)null, "SOS[%s] http://maps.google.com/maps?q=%.6f,%.6f", 
											myNickName, location.getLatitude(), location.getLongitude());
								} else {
									smsMessage = String.format((Locale)null, "SOS[%s] %s", myNickName, getString(R.string.sos_send_sos_no_location)); 
								}
			
								// One broadcast PendingIntent serves as both the sent and the
								// delivery intent for every text.
								PendingIntent anythingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, 
						        	new Intent("android.intent.action.mychildren.anything"), 0);
								
								for ( int i=0 ; i<deliveryUserList_final.size() ; i++ ) {
									DeliveryUser deliveryUser = deliveryUserList_final.get(i);
									// Texts are 3 seconds apart, with no wait before the first;
									// three recipients add about 6 s. The wait comes before the
									// phone check, so a recipient without a number still costs a
									// pause.
									if ( i > 0 ) {
										try {
											Thread.sleep(3000);
										} catch ( Exception e ) {}
									}
									
									if ( deliveryUser.phoneNumber != null && !"".equals(deliveryUser.phoneNumber) ) {
										smsManager.sendTextMessage(deliveryUser.phoneNumber, null, 
											smsMessage, anythingIntent, anythingIntent);
									}
								}
							} catch ( Exception e ) {
								// An exception stops the remaining texts, but the push loop below
								// still runs because it sits outside this try.
								e.printStackTrace();
							}
						}
						
						// Every recipient gets the push, with or without a phone number; each call
						// uses a new time-based ID but the same payload and MESSAGE_ID.
						for ( DeliveryUser deliveryUser : deliveryUserList_final ) {
							GCMIntentService.deliveryMessage(SOSActivity.this, 
								"" + System.currentTimeMillis(), 
								"REQUEST_MESSAGE", 
								sosJSONObject, 
								deliveryUser.pushRegistrationID);
						}
					
						simpleProgress.hide();
						// Called only after both loops have finished, so the screen stays up until
						// every text and push has been attempted.
						finish();
						
					}
				}).start();
			}
		});
	
    }
    
	
	/**
	 * Uses a fixed tag (the app name) and a fixed ID, so each new SOS replaces the previous
	 * notification instead of adding another.
	 */
	public void notifyMessage(String notifyMessage) {
		int iconResource = R.drawable.ic_sos;
		long when = System.currentTimeMillis();
		String tickerText = notifyMessage;
		String contentTitle = getString(R.string.app_name);
		String contentText = notifyMessage;
		
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder.setSmallIcon(iconResource).setTicker(tickerText).setWhen(when)
				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pIntent).getNotification();
		// Auto-cancel removes the notification when it is tapped; the LED blinks red, one second
		// on and one second off.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.RED;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(getString(R.string.app_name), SOS_NOTIFICATION_ID, notification);
	}
	
	
	
	/**
	 * A recipient identified only by userID; the phone number and push ID take no part in
	 * equality.
	 */
	public static class DeliveryUser {
        public String userID;
        public String pushRegistrationID;
        public String phoneNumber;
        /**
         * Used only by valueOf to build an ID-only probe for contains lookups.
         */
        public DeliveryUser(String userID) {
        	this.userID = userID;
    	}
        public DeliveryUser(String userID, String pushRegistrationID, String phoneNumber) {
			this.userID = userID;
			this.pushRegistrationID = pushRegistrationID;
			this.phoneNumber = phoneNumber;
		}
		@Override
		public boolean equals(Object o) {
	    	// The instanceof test guards against null and other types before the typed overload is
	    	// called.
	    	return ( o instanceof DeliveryUser && equals((DeliveryUser)o) );
	    }
	    public boolean equals(DeliveryUser r){
	    	// A null userID never matches, so several recipients with null IDs would all be kept.
	    	return ( userID != null && userID.equals(r.userID) );
	    }
	    /**
	     * Creates a throwaway probe; ArrayList.contains calls its equals on each element.
	     */
	    public static DeliveryUser valueOf(String userID) {
	    	return new DeliveryUser(userID);
	    }
    }
}
