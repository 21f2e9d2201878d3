/*
 * Shows an alert over the device's wake state, built entirely from the launching intent's extras:
 * a toast that ends the activity at once, or a dialog with a title, a message, up to two buttons
 * and optional extras. The extras are a ringtone, a map centred on a passed location, a banner ad
 * and an auto-dismiss timer. The map and ad are built in the dialog's show callback, after the
 * window exists, because their sizing and view lookups need it. Every exit path (buttons, cancel,
 * screen off, timer) goes through finish(), which tears down whatever was created.
 */
package com.zallarix.mychildren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMapOptions;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.Util;
import com.zallarix.mychildren.util.ViewUtil;

public class WakeAlert extends Activity implements Constants {
	/**
	 * Set only when the ringtonePlay extra is true; finish() stops it if non-null.
	 */
	private Ringtone	ringtone	= null;
	private AlertDialog alertDialog = null;

	/**
	 * Created in the show callback only when a location extra is present; finish() checks it for
	 * null before tearing the map down.
	 */
	private MapManager	mapManager	= null;
	
	/**
	 * Ends the alert as soon as the screen turns off, so it never stays behind a locked screen;
	 * unregistered in finish().
	 */
	private CustomBroadcastReceiver	
						screenOffReceiver	= new CustomBroadcastReceiver() {
		@Override
		public void	onReceive(Context context, Intent intent) {
			if( Intent.ACTION_SCREEN_OFF.equals( intent.getAction() )) {
				WakeAlert.this.finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// Keeps the display lit while the alert is up and removes the dimming behind the activity
		// window.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		
		//-- Set SCREEN_OFF Intent receiver
		IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_OFF );
		// Registered before any early finish() so that the unregister in finish() always has a
		// matching registration.
		screenOffReceiver.registerReceiver(this, filter);
		
		// Allows network calls on the main thread; guarded by a version check and catch-alls
		// because StrictMode is absent on older platforms.
		try {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
				StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
			}
		} catch( Exception x ) {
		} catch( Error x ) {
		}
		
		//-- Push waking
		PushWakeLock.acquireWakeUp(this, true, true, true, true);
	
	//	-- Get a set of arguments --
		final Bundle bundle = getIntent().getExtras();
		
		final String title = bundle.getString("title");				//  Alert title
		final String msg = bundle.getString("msg");					//  Alert message
		String negativeButton = bundle.getString("negativeButton");	//  Negative button
		String positiveButton = bundle.getString("positiveButton");	//  Positive button
		// Defaults: no ringtone, auto-dismiss on after 10000 ms, no ad, plain-text message.
		boolean ringtonePlay = bundle.getBoolean("ringtonePlay",false);
		boolean autoDismiss = bundle.getBoolean("autoDismiss", true);
		int	autoDismissTimeout = bundle.getInt("autoDismissTimeout",10000);
		// Opened with ACTION_VIEW when the positive button is pressed; null means that button only
		// closes.
		final Uri dataUri = getIntent().getData();
		final boolean showADMOB = bundle.getBoolean("showADMOB",false);
		boolean htmlMessage = bundle.getBoolean("htmlMessage",false);

		final Location showLocation = bundle.getParcelable("showLocation");
		final String markerTitle = bundle.getString("markerTitle");
		final String markerMessage = bundle.getString("markerMessage");
		if( ringtonePlay == true ) {
			ringtone = NotificationCenter.NotifyMode.notify(getApplicationContext());
		}
		
		String toastingMessage = bundle.getString("toastingMessage");
		// Toast mode: shows the text and finishes at once; no dialog is built, so alertDialog
		// stays null.
		if( toastingMessage != null ) {
			Toast.makeText(this, toastingMessage , Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			final LinearLayout	layoutMapView = new LinearLayout( this );
			final LinearLayout	layoutContentsView = new LinearLayout( this );
			// The inflated item holds the layoutADMOB container that the ad code later finds
			// through alertDialog.findViewById; it sits below the map container.
			final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.admob_item, null);
	
			layoutContentsView.setGravity(Gravity.CENTER);
			layoutContentsView.setOrientation(LinearLayout.VERTICAL);
			layoutContentsView.addView(layoutMapView);
			layoutContentsView.addView(view);
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			
			// Only the negative label gets a default (the platform's Cancel text); the positive
			// label is passed as given.
			if( negativeButton == null ) {
				negativeButton = getString(android.R.string.cancel);
			}
			
			alertDialog = builder
				.setNegativeButton( negativeButton , new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Negative, cancel and positive all call finish(), so one method owns
						// cleanup.
						finish();
					}
				})
				
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				
				.setPositiveButton( positiveButton , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if( dataUri != null ) {
		            		Intent browse = new Intent( Intent.ACTION_VIEW );
		            		browse.setData( dataUri );
		            		startActivity( browse );					
		            	}
						finish();
					}
				})
				.setTitle( title )
				.setMessage( htmlMessage == true ? Html.fromHtml(msg) : msg )
				.setView( layoutContentsView )
				.create()
				;
			
			// Runs after show(), when the dialog window and its buttons exist; the window resize,
			// map and ad all depend on that.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Rect paddingRect = new Rect(); 
					
					try {
						ViewUtil.FollowParentWidth fpw = new ViewUtil.FollowParentWidth(layoutContentsView);
						// paddingRect is handed to following(); its left and right values are
						// later subtracted from the screen width to size the map.
						fpw.makeFullscreenWindow(alertDialog.getWindow()).following(paddingRect);
					} catch( Exception x ) {
						x.printStackTrace();
					} catch( Error x ) {
						x.printStackTrace();
					}
					
					// showMap also drops to false when the map service check fails, which later
					// affects the ad size choice.
					boolean showMap = (showLocation != null) ? true : false;
					
					if( showMap ) {
						mapManager = new GoogleMapManager();
			
						if( mapManager.checkAvailable(WakeAlert.this) != true ) {
							showMap = false;
						} else {
							alertDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
							
							// Posted so it runs after layout, when the decor view height and
							// visible frame are known.
							layoutContentsView.post( new Runnable() {
								@Override
								public void run() {
									try {
										int statusHeight;
										
										View contentView = alertDialog.getWindow().getDecorView();
										Rect contentArea = new Rect();
										contentView.getWindowVisibleDisplayFrame(contentArea);
										statusHeight = contentArea.top;
										
										ViewGroup.LayoutParams llp = layoutMapView.getLayoutParams();
										// Map fills the space the dialog leaves free, e.g. width
										// 1080 - (24 + 24) = 1032 and height 1920 - 1200 decor -
										// 60 status = 660.
										llp.width = getResources().getDisplayMetrics().widthPixels - (paddingRect.left + paddingRect.right);
										llp.height = getResources().getDisplayMetrics().heightPixels - contentView.getHeight() - statusHeight;
										layoutMapView.setLayoutParams(llp);

										GoogleMapOptions options = new GoogleMapOptions();
										options.compassEnabled(false);
										options.rotateGesturesEnabled(false);
										View mapView = mapManager.initialize( WakeAlert.this, options );
										mapManager.setID( GOOGLE_MAPVIEW_ID1 );
										layoutMapView.addView(mapView);
										
										// The map's lifecycle is driven by hand here; finish()
										// later calls onPause and onDestroy.
										mapManager.onCreate( null );
										mapManager.onResume();
										mapManager.setMyLocationEnabled(true);
										
										mapManager.addCircle(
												showLocation.getLatitude(), 
												showLocation.getLongitude(), 
												showLocation.getAccuracy(),
												0x2000B3FE, 
												0x8000B3FE,
												1.0f
										);
										
										Object ref = mapManager.addMarker(
												Util.IsNull(markerTitle, title).toString(), 
												Util.IsNull(markerMessage, msg).toString(),
												showLocation.getLatitude(), 
												showLocation.getLongitude(), 
												0.0f
										);
										mapManager.showInfoWindow( ref );

										// Deferred to a later UI-thread pass on the map view
										// itself.
										mapManager.getMapView().post( new Runnable() {
											@Override
											public void run() {
												Location lastLoc = Util.getLastKnownLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE), GPS_WAIT_TIME);
												// With no last known fix, the camera centres on the
												// alert location at a fraction of the maximum zoom.
												if( lastLoc == null ) {
													mapManager.animateCamera(
															showLocation.getLatitude(), 
															showLocation.getLongitude(),
															mapManager.getMaxZoomLevel() * MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL
													);
												} else {
													// Min and max of both points give a box holding
													// both, e.g. (37.5,127.0) and (37.6,126.9) give
													// corners (37.5,126.9) and (37.6,127.0); the last
													// argument is a tenth of the map width, e.g. 1032 /
													// 10 = 103.
													mapManager.animateCamera(
														Math.min(showLocation.getLatitude(), lastLoc.getLatitude()),
														Math.min(showLocation.getLongitude(),lastLoc.getLongitude()),
														Math.max(showLocation.getLatitude(), lastLoc.getLatitude()),
														Math.max(showLocation.getLongitude(),lastLoc.getLongitude()),
														llp.width / 10
													);
												}
											}
										});
									} catch( Exception x ) {
										x.printStackTrace();
									}
								}
							});
							
						}					
					}

					if( showADMOB == true ) {
						// Missing or unknown size names stay at BANNER.
						String psize = Util.IsNull( bundle.getString("bannerSize"), "BANNER" ).toString();
						AdSize	size = AdSize.BANNER;
			        	
						//    	SMART_BANNER, BANNER, MEDIUM_RECTANGLE, FULL_BANNER, LEADERBOARD, WIDE_SKYSCRAPER
						if( psize.equals("BANNER") == true ) {
							size = AdSize.BANNER;
						} else if( psize.equals("FULL_BANNER" ) == true ) {
							size = AdSize.FULL_BANNER;
						} else if( psize.equals("LEADERBOARD" ) == true ) {
							size = AdSize.LEADERBOARD;
						} else if( psize.equals("MEDIUM_RECTANGLE" ) == true ) {
							size = AdSize.MEDIUM_RECTANGLE;
						} else if( psize.equals("SMART_BANNER" ) == true ) {
							size = AdSize.SMART_BANNER;
						} else if( psize.equals("WIDE_SKYSCRAPER" ) == true ) {
							size = AdSize.WIDE_SKYSCRAPER;
						}
						
						WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
						Display display = windowManager.getDefaultDisplay();
						// Rotated displays and dialogs showing a map both force the smallest
						// banner, overriding the requested size.
						if( display.getOrientation() == Surface.ROTATION_90 || display.getOrientation() == Surface.ROTATION_270 ) {
							size = AdSize.BANNER;
						}
				    
						if( showMap == true ) {
							size = AdSize.BANNER;
						}
						AdView adView = new AdView( WakeAlert.this );
						adView.setAdSize( size );
						adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
						
						LinearLayout layoutADMOB = (LinearLayout) alertDialog.findViewById(R.id.layoutADMOB);
						layoutADMOB.addView(adView);
						
						AdRequest adRequest = null;
						// Below this version no listener is set, no ad is requested and the
						// buttons are never disabled.
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
							adView.setAdListener(new AdListener() {
								@Override
								public void onAdClosed() {
									super.onAdClosed();
									enableButton();
								}
								@Override
								public void onAdFailedToLoad(int errorCode) {
									super.onAdFailedToLoad(errorCode);
									enableButton();
								}
								@Override
								public void onAdLeftApplication() {
									super.onAdLeftApplication();
									enableButton();
								}
								@Override
								public void onAdLoaded() {
									super.onAdLoaded();
									enableButton();
								}
								@Override
								public void onAdOpened() {
									super.onAdOpened();
									enableButton();
								}
								
								private void enableButton() {
									// Each call is wrapped on its own so a missing button does not
									// stop the rest from being re-enabled.
									try { alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
									try { alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
									try { alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
									try { alertDialog.setCancelable(true); } catch( Exception x ) {} catch( Error x ) {}
								}
							});
						
							adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);

							// The dialog is locked (buttons disabled, not cancelable) until an ad
							// event fires or the five-second thread below runs, whichever comes
							// first.
							try { alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); } catch( Exception x ) {} catch( Error x ) {}
							try { alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false); } catch( Exception x ) {} catch( Error x ) {}
							try { alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false); } catch( Exception x ) {} catch( Error x ) {}
							try { alertDialog.setCancelable(false); } catch( Exception x ) {} catch( Error x ) {}

							(new Thread(new Runnable() {
								@Override
								public void run() {
									try { Thread.sleep(5000); } catch( Exception x ) {}
									runOnUiThread( new Runnable() {
										@Override
										public void run() {
											try { alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
											try { alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
											try { alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true); } catch( Exception x ) {} catch( Error x ) {}
											try { alertDialog.setCancelable(true); } catch( Exception x ) {} catch( Error x ) {}
										}
									});
								}
							})).start();
						}
					}
				}
			});
			
			alertDialog.show();
			
			// Closes the alert after autoDismissTimeout ms (10000 by default); sleeping happens
			// off the UI thread and finish() is posted back to it.
			if( autoDismiss == true ) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						try { Thread.sleep(autoDismissTimeout);	} catch( Exception x ) {}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may already be finishing by the time this runs, so
								// any exception from finish() is swallowed.
								try { finish(); } catch( Exception x ) {}
							}
						});
					}
				})).start();
			}
		}
	}

	@Override
	public void finish() {
		screenOffReceiver.unregisterReceiver(this);
		
		// Releases the locks taken by acquireWakeUp in onCreate.
		PushWakeLock.releaseCpuLock();
		PushWakeLock.releaseWakeUp( WakeAlert.this );
		
		try {
			// Reverses the manual map lifecycle started in the show callback, only when a map view
			// was actually built.
			if( mapManager != null && mapManager.getMapView() != null ) {
				mapManager.setMyLocationEnabled(false);
				mapManager.clear();
				mapManager.onPause();
				mapManager.onDestroy();
			}
		} catch( Exception x ) {}

		try {
			
			// The ad view is the first child of layoutADMOB; any failure, including no ad or no
			// dialog, is ignored.
			LinearLayout layout = (LinearLayout) alertDialog.findViewById(R.id.layoutADMOB);
			AdView adView = (AdView) layout.getChildAt(0);
			adView.destroy();
		} catch( Exception x ) {}

		if( ringtone != null ) {
			try { ringtone.stop(); } catch( Exception x ) {}
		}
		
		// Null in toast mode, where no dialog was built.
		if( alertDialog != null ) {
			alertDialog.dismiss();
		}

		super.finish();
	}

}
