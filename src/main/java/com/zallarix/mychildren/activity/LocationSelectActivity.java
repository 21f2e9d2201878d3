/*
 * Lets the user pick a place on a map or, in VIEW_LOCATION mode, shows a given place with a
 * marker. onCreate checks that a map is available, then initMapView puts the map view in
 * layoutMapView and forwards lifecycle calls to the shared mapManager, and onPause, onResume and
 * onDestroy keep forwarding them. In select mode, each map view change goes through
 * onLocationChanged, which delays a reverse-geocode of the map center shown in txtCenterAddress.
 * Keyword search geocodes on a worker thread and lets the user jump to a result. onLocationSelect
 * reverse-geocodes the point under the marker view and returns it to the caller as the activity
 * result.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMapOptions;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.MapRegionTouchListener;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;

public class LocationSelectActivity extends CommonActivity implements Constants {
    /**
     * Created in onCreate before the availability check, so later callbacks can call it even when
     * no map was set up; they guard on getMapView returning non-null.
     */
    private MapManager mapManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.location_select_activity); 
		mapManager = new GoogleMapManager();

        // When no map is available the rest of setup is skipped, leaving the title, map and ad
        // banner empty.
        if (mapManager.checkAvailable(this)) {
    		String title = getIntent().getStringExtra("TITLE");
    		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
    		txtTitle.setText(title);

    		// Reads MODE and the location extras from the launching intent; see initMapView.
    		initMapView(savedInstanceState);
    		
    		// Admob
    		AdView adView = new AdView(this);
    		adView.setAdSize(AdSize.BANNER);
    		adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
            // 구글 애드 배너 넣기
    	    LinearLayout layout = (LinearLayout)findViewById(R.id.layoutADMOB);
    		layout.addView(adView);
    	    // Ads are only requested on Gingerbread or newer; on older versions the banner view is
    	    // added but never loaded.
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	    adView.loadAd(new AdRequest.Builder().build());
    	    }
        }
	}
	
	@Override
	protected void onDestroy() {
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView);
        if (layoutMapView != null && mapManager.getMapView() != null) {
	        // Teardown order: stop location tracking and clear overlays, detach the view from its
	        // parent, then pause before destroy, so the map's lifecycle ends pause-then-destroy.
	        mapManager.setMyLocationEnabled(false);
	        mapManager.clear();
	        layoutMapView.removeView(mapManager.getMapView());
	        mapManager.onPause();
	        mapManager.onDestroy();
        }
		// Google Ad 자원 해제.
	    LinearLayout layout = (LinearLayout)findViewById(R.id.layoutADMOB);
	    AdView adView = null;
	    // The banner is expected as the layout's first child, as added in onCreate. If the layout
	    // or child is missing, destroy throws and the empty catch swallows it, so super.onDestroy
	    // still runs.
	    if (layout != null) adView = (AdView)layout.getChildAt(0);
	    try {
    		adView.destroy();
	    } catch (Exception ex) {}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// While the screen is not shown the map is paused and stops following my location.
		if (mapManager.getMapView() != null) {
			mapManager.setMyLocationEnabled(false);
			mapManager.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// super.onResume runs first so the activity is resumed before the map resumes and tracking
		// restarts, the reverse of the order in onPause.
		super.onResume();
		if (mapManager.getMapView() != null) {
			mapManager.onResume();
			mapManager.setMyLocationEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Both items reuse resource ids as menu item ids, which onOptionsItemSelected compares
        // against.
        menu.add(Menu.NONE, R.id.menu_map_type_is_normal,  Menu.NONE, R.string.map_type_is_normal);
        menu.add(Menu.NONE, R.id.menu_map_type_is_satelite, Menu.NONE, R.string.map_type_is_satelite);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsume = false;
		// The menu item id is turned into the MENU_MAP_TYPE_IS_* value setMapType expects. The event
		// counts as consumed even when there is no map layout.
		if (item.getItemId() == R.id.menu_map_type_is_normal || item.getItemId() == R.id.menu_map_type_is_satelite) {
    		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
    		if (layoutMapView != null) {
        		mapManager.setMapType(item.getItemId() == R.id.menu_map_type_is_normal ? MENU_MAP_TYPE_IS_NORMAL : MENU_MAP_TYPE_IS_SATELITE);
    		}
    		isConsume = true;
		}
		return isConsume;
	}
	
	public void onSearchKeyword(View v) {
		final EditText edtLocationName = (EditText)findViewById(R.id.edtLocationName);
		final String locationName = edtLocationName.getText().toString();
		// An empty field shows a hint toast and no search starts.
		if ("".equals(locationName)) {
			toasting(R.string.location_select_input_location_name, Toast.LENGTH_LONG);
		} else {
			// The lookup starts only once the progress dialog is shown, and runs on a new thread
			// so geocoding stays off the UI thread.
			final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, 
					null, getString(R.string.wait_message), true, true, null);
			simpleProgress.show(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
			   		new Thread(new Runnable() {
						@Override
						public void run() {
							// Geocodes the typed name in the device locale; the list is changed
							// below with add(0, ...), so it must be a mutable list.
							final ArrayList<MyChildren.GeocodeItem> searchResult = Util.coordsFromAddress(LocationSelectActivity.this, locationName, getResources().getConfiguration().locale);
						   	simpleProgress.hide();
						   	// 현재위치를 위치 결과에 추가한다. 
							LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
							// If a last known location is found (using GPS_WAIT_TIME), it is
							// offered as the first choice. Its bounding box collapses to a single
							// point: for a fix at 37.5, 127.0, min_lat and max_lat are both "37.5"
							// and min_lon and max_lon are both "127.0".
							Location lastLocation = Util.getLastKnownLocation(locationManager, GPS_WAIT_TIME);
							if (lastLocation != null) {
								MyChildren.GeocodeItem myGeocode = new MyChildren.GeocodeItem();
								myGeocode.address = getString(R.string.search_result_current_location);
								myGeocode.name = getString(R.string.search_result_current_location);
								myGeocode.center_lat = Double.toString(lastLocation.getLatitude());
								myGeocode.center_lon = Double.toString(lastLocation.getLongitude());
								myGeocode.min_lat = Double.toString(lastLocation.getLatitude());
								myGeocode.max_lat = Double.toString(lastLocation.getLatitude());
								myGeocode.min_lon = Double.toString(lastLocation.getLongitude());
								myGeocode.max_lon = Double.toString(lastLocation.getLongitude());
								searchResult.add(0, myGeocode);
							}
						   	// With neither geocode results nor a known location, a no-result toast
						   	// is shown instead of a dialog.
						   	if (searchResult.size() != 0) {
							   	final String[] geocodeDisp = new String[searchResult.size()];
							   	for (int i = 0; i < searchResult.size(); i++) {
							   		// The display list holds only each item's name, in the same
							   		// order as searchResult, so the dialog's which index maps
							   		// straight back to searchResult.
							   		geocodeDisp[i] = String.format((java.util.Locale) null, "%s", new Object[] { searchResult.get(i).name });
							   	}
					   			// Dialogs must be built on the UI thread, so the chooser is posted
					   			// to the root view.
					   			getRootView().post(new Runnable() {
									public void run() {
							   	   		new AlertDialog.Builder(LocationSelectActivity.this).setItems(geocodeDisp, 
									   	   		new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														MyChildren.GeocodeItem geocodeItem = searchResult.get(which);
								                		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
								                		if (layoutMapView != null) {
								            				// Picking an item centers the camera on the stored
								            				// center coordinates, parsed back from their string
								            				// form, and writes the item's name into the field
								            				// that onLocationSelect reads.
								            				float latitude = Float.parseFloat(geocodeItem.center_lat);
								            				float longitude = Float.parseFloat(geocodeItem.center_lon);
								                    		mapManager.animateCamera(latitude, longitude);	
								                    		edtLocationName.setText(geocodeItem.name);
								                		}
													}
											   	 }).show();									
									}						   					
					   			});
						   	} else {
						   		toasting(R.string.no_search_result, Toast.LENGTH_LONG);
						   	}
						}
					}).start();
				}
			});
		}
	}
	
	public void onLocationSelect(View v) {
		final EditText edtLocationName = (EditText)findViewById(R.id.edtLocationName);
		final String locationName = edtLocationName.getText().toString();
		if ("".equals(locationName)) {
			toasting(R.string.location_select_input_location_name, Toast.LENGTH_LONG);
		} else {
			// The chosen point comes from the on-screen marker view, not from GPS; if
			// onRegionChange returns null, nothing happens.
			final Location centerLocation = onRegionChange();
			if (centerLocation != null) {
				final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, 
						null, getString(R.string.wait_message), true, true, null);
				simpleProgress.show(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								// Reverse geocoding runs off the UI thread. The name returned to
								// the caller is the user's text, while the address is whatever the
								// geocoder found.
								String address = Util.addressFromCoords(getApplicationContext(), 
										centerLocation.getLatitude(), centerLocation.getLongitude(), getResources().getConfiguration().locale);
								// 만약 SimpleProgress 가 이미 취소된 경우
								if (simpleProgress.isShowing() == false) return;

								// Because of the early return above, a cancelled wait leaves the
								// activity open with no result set.
								simpleProgress.hide();
					        	
					        	// The caller receives LOCATION_LATITUDE, LOCATION_LONGITUDE,
					        	// LOCATION_NAME and LOCATION_ADDRESS with RESULT_OK, and finish is
					        	// called from the worker thread.
					        	Intent intent = new Intent();
					        	intent.putExtra("LOCATION_LATITUDE", centerLocation.getLatitude());
					        	intent.putExtra("LOCATION_LONGITUDE", centerLocation.getLongitude());
					        	intent.putExtra("LOCATION_NAME", locationName);
					        	intent.putExtra("LOCATION_ADDRESS", address);
					        	setResult(RESULT_OK, intent);
					        	finish();
							}
						});
						thread.start();
					}
				});
			}
		}	
	}	

	public Point getMapCenter() {
		Point mapCenterPoint = null;
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
		if (layoutMapView != null) {
			Location centerLocation = mapManager.getCenterLocation();
			if (centerLocation != null) {
		    	// Coordinates are packed into a Point as integer microdegrees, for example
		    	// latitude 37.5 becomes 37500000, with the cast dropping finer fractions. x holds
		    	// latitude and y longitude, and the address runnable divides them back by
		    	// 1000000.0.
		    	int latitude = (int)(centerLocation.getLatitude() * 1E6); 
		    	int longitude = (int)(centerLocation.getLongitude() * 1E6);
		    	mapCenterPoint = new Point(latitude, longitude);
			}
		}
		return mapCenterPoint;
	}
	
	/**
	 * Derives the selected point from the marker views. Each view's tag holds its screen
	 * rectangle, whose center is converted to map coordinates, and the two results are averaged.
	 * If they map to 37.6, 126.9 and 37.4, 127.1, the center is 37.5, 127.0; min and max make the
	 * order of the two views irrelevant.
	 */
	public Location onRegionChange() {
		Location centerLocation = null;
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
		// Returns null when there is no map layout or no marker view; onLocationSelect treats null
		// as nothing to select.
		if (layoutMapView == null) return centerLocation;
		
		View topLeftView = layoutMapView.findViewById(R.id.maps_region_top_left); 
		View bottomRightView = layoutMapView.findViewById(R.id.maps_region_top_left);
		
		if (topLeftView != null && bottomRightView != null) {
			// The tags must be RectF objects, as set in settingSelectLocation; any other tag would
			// fail the cast.
			RectF topLeftRect = (RectF)topLeftView.getTag();
			RectF bottomRightRect = (RectF)bottomRightView.getTag();
			int minX = (int)Math.min(topLeftRect.centerX(), bottomRightRect.centerX());
			int maxX = (int)Math.max(topLeftRect.centerX(), bottomRightRect.centerX());
			int minY = (int)Math.min(topLeftRect.centerY(), bottomRightRect.centerY());
			int maxY = (int)Math.max(topLeftRect.centerY(), bottomRightRect.centerY());
			Location locationLeftTop = mapManager.fromScreenLocation(new Point(minX, minY));
			Location locationRightBottom = mapManager.fromScreenLocation(new Point(maxX, maxY));
			centerLocation = new Location(LocationManager.GPS_PROVIDER);
		 	centerLocation.setLatitude((locationLeftTop.getLatitude() + locationRightBottom.getLatitude()) / 2);
		 	centerLocation.setLongitude((locationLeftTop.getLongitude() + locationRightBottom.getLongitude()) / 2);
		}
		
		return centerLocation;
	}
	
	/**
	 * Posted with a delay by onLocationChanged. It reads the center on the UI thread,
	 * reverse-geocodes it on a new thread, and posts the text back because the TextView may only
	 * be changed on the UI thread.
	 */
	private Runnable runnableFindAddressFromCenterCoords = new Runnable() {
		public void run() {
			final Point mapCenter = getMapCenter();
			if (mapCenter != null) {
				final TextView txtCenterAddress = (TextView)findViewById(R.id.txtCenterAddress);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						final String addressInfo = Util.addressFromCoords(LocationSelectActivity.this, mapCenter.x/1000000.0, mapCenter.y/1000000.0, getResources().getConfiguration().locale);
						getRootView().post(new Runnable() {
							public void run() {
								txtCenterAddress.setText(addressInfo);
							}
						});
					}
				});
				thread.start();
			}
		}
	};
	
    /**
     * Debounces the address lookup: each call cancels the pending lookup and schedules a new one
     * 1000 ms later, so while the map keeps moving only a center that stays put for a second is
     * geocoded. The location argument is not read; the center is taken from the map.
     */
    public void onLocationChanged(Location location) {
		onRegionChange();
    	getRootView().removeCallbacks(runnableFindAddressFromCenterCoords);
    	getRootView().postDelayed(runnableFindAddressFromCenterCoords, 1000);
	}
	
	public void initMapView(Bundle savedInstanceState) {
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
		if (layoutMapView != null) {
			// Builds the map view with default options and attaches it under layoutMapView before
			// forwarding onCreate with the saved state.
			View mapView = mapManager.initialize(this, new GoogleMapOptions());

			mapManager.setID(R.id.google_map);
			layoutMapView.addView(mapView);
			// The map view's lifecycle is forwarded by hand. It is created and resumed immediately
			// here, paused in onPause and resumed in onResume, and destroyed in onDestroy.
			mapManager.onCreate(savedInstanceState);
			mapManager.onResume();
			mapManager.setMyLocationEnabled(true);

			String mode = getIntent().getStringExtra("MODE");
			if ("VIEW_LOCATION".equals(mode)) {
				// -1 is the default when an extra is missing; showLocation skips the camera move
				// when either coordinate equals -1.
				double latitude = getIntent().getDoubleExtra("LATITUDE", -1);
				double longitude = getIntent().getDoubleExtra("LONGITUDE", -1);
				String locationTitle = Util.IsNull(getIntent().getStringExtra("LOCATION_TITLE"), "").toString();
				String locationSubTitle = Util.IsNull(getIntent().getStringExtra("LOCATION_SUB_TITLE"), "").toString();
				showLocation(latitude, longitude, locationTitle, locationSubTitle);
			} else {
				// In select mode every camera change feeds onLocationChanged with the new center.
				mapManager.setOnViewChangeListener(new MapManager.OnViewChangeListener() {
					@Override
					public void onViewChange(double latitude, double longitude) {
						Location centerLocation = new Location(LocationManager.GPS_PROVIDER);
						centerLocation.setLatitude(latitude);
						centerLocation.setLongitude(longitude);
						onLocationChanged(centerLocation);
					}
				});
				
				// Posted to the map view so the camera moves after the view is attached. The zoom
				// is the maximum zoom level scaled by MAPVIEW_DEFAULT_ZOOM_LEVEL, and
				// onLocationChanged is called directly to start the first address lookup.
				mapManager.getMapView().post(new Runnable() {
					@Override
					public void run() {
					    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					    Location lastLocation = Util.getLastKnownLocation(locationManager, GPS_WAIT_TIME);
					    if (lastLocation != null) {
					    	mapManager.moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude(), mapManager.getMaxZoomLevel() * MAPVIEW_DEFAULT_ZOOM_LEVEL);
					    	onLocationChanged(lastLocation);
					    }
					}
				});
				// The marker view is added only in select mode; in view mode onRegionChange finds
				// no marker and returns null.
				settingSelectLocation();
			}		
		}		
	}
	
	public void showLocation(double latitude, double longitude, String locationTitle, String locationSubTitle) {
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 

		if (layoutMapView != null) {
			// The marker is added and its info window opened even with the -1 defaults; only the
			// camera move depends on the coordinates.
			Object marker = mapManager.addMarker(locationTitle, locationSubTitle, latitude, longitude, 330.0f);
			mapManager.showInfoWindow(marker);
			
			// View mode hides the title bar and hints that settingSelectLocation makes visible.
			findViewById(R.id.layoutTitle).setVisibility(View.GONE);
			findViewById(R.id.layoutLocationHints).setVisibility(View.GONE);
			
			if (latitude != -1 && longitude != -1) {
				mapManager.getMapView().post(new Runnable() {
					@Override
					public void run() {
						mapManager.animateCamera(latitude, longitude, mapManager.getMaxZoomLevel() * MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL);
					}
				});
			}
		}
	}
	
	public void clearSettingZone() {
		FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
		if (layoutMapView != null) {
			// Removes earlier region views so repeated calls do not stack views with the same id.
			int[] regionTouchViewIDs = {R.id.maps_region_top_left, R.id.maps_region_bottom_right, R.id.maps_region_center};
			for (int viewID : regionTouchViewIDs) {
				View touchView = layoutMapView.findViewById(viewID);
				if (touchView != null) {
					layoutMapView.removeView(touchView);
				}
			}
		}
	}
	
	/**
	 * Shows the selection UI, then places a marker image at the map center. The placement is
	 * posted so that layoutMapView has been measured and getWidth and getHeight are non-zero.
	 */
	public void settingSelectLocation() {
		findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutLocationHints).setVisibility(View.VISIBLE);
		
		toasting(R.string.location_select_message, Toast.LENGTH_LONG);

		clearSettingZone();
		
		final FrameLayout layoutMapView = (FrameLayout)findViewById(R.id.layoutMapView); 
		if (layoutMapView != null) {
			final MapRegionTouchListener mapRegionTouchListener = new MapRegionTouchListener(false);
			getRootView().post(new Runnable() {
				@Override
				public void run() {
					// Each row holds a view id, then x and y multipliers of roughly a quarter of
					// the map's width or height after integer division. The single row has both
					// set to 0, so the marker sits at the exact center.
					int[][] edgeFlag = {
							new int[] { R.id.maps_region_top_left, 0, 0 }   // dummy center
					};

					for (int[] flags: edgeFlag) {
						ImageView imageView = new ImageView(LocationSelectActivity.this.getBaseContext());
						imageView.setImageResource(R.drawable.map_region_select_edge);
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						layoutMapView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						imageView.setId(flags[0]);
						imageView.setOnTouchListener(mapRegionTouchListener);
						
						// For a 1080 by 1600 map and a 64 by 64 drawable with zero multipliers,
						// the offsets are 0 and the tag rectangle runs from 508,768 to 572,832,
						// centered at 540,800. That center is what onRegionChange converts to
						// coordinates.
						int offsetX = flags[1] * ((layoutMapView.getWidth() / 2) / 10 * 5);
						int offsetY = flags[2] * ((layoutMapView.getHeight() / 2) / 10 * 5);
						int width = imageView.getDrawable().getIntrinsicWidth();
						int height = imageView.getDrawable().getIntrinsicHeight();
						RectF rectSize = new RectF(layoutMapView.getWidth() / 2 - width / 2 - offsetX, layoutMapView.getHeight() / 2 - height / 2 - offsetY,
								layoutMapView.getWidth() / 2 + width / 2 - offsetX, layoutMapView.getHeight() / 2 + height / 2 - offsetY);
						imageView.setTag(rectSize);
						// scrollTo shifts the drawable inside the full-size view by the same
						// offsets that were subtracted from the rectangle, which keeps the drawn
						// image and its tag rectangle aligned.
						imageView.scrollTo(offsetX, offsetY);
					}
					
					// A throwaway view carries a listener that forwards to this activity's
					// onRegionChange. A further post, after the marker views are added, hands it
					// to the touch listener's onTouch with a null event.
					final View tempView = new View(LocationSelectActivity.this.getRootView().getContext());
					tempView.setTag(new MapRegionTouchListener.OnRegionChangeListener() {
						@Override
						public void onRegionChange() {
							LocationSelectActivity.this.onRegionChange();
						}
					});
					LocationSelectActivity.this.getRootView().post(new Runnable() {
						@Override
						public void run() {
							mapRegionTouchListener.onTouch(tempView, null);
						}
					});
				}
			});
		}
	}
}
