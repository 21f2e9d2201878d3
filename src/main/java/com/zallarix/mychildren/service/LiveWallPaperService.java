/*
 * Shows a Google Map image as a live wallpaper, with a refresh button centred horizontally at
 * three quarters of the screen height. When the engine is built it loads the last snapshot, cached
 * as a Base64 PNG, from multi-process preferences. In onCreate, and on any change to the
 * LIVE_WALLPAPER_PREFS preferences, it asks for the best last location, builds an off-screen map
 * with markers for the device and for each child's latest location, fits the camera, then
 * snapshots, stamps, redraws and caches the image. A touch down on the button draws it pressed, a
 * touch up redraws it normal, and a double tap on it sends a one-shot request to WidgetActivity to
 * refresh the children's locations.
 */
package com.zallarix.mychildren.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.service.wallpaper.WallpaperService;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.io.FastByteArrayOutputStream;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LiveWallPaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new LiveEngine();
	}
	
	public class LiveEngine extends WallpaperService.Engine implements Constants, SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * The hit test uses screenWidth and screenHeight, which stay 0 until onSurfaceChanged
		 * runs, so until then the button area is centred on the origin.
		 */
		private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// Only a double tap that lands inside the button rectangle starts a refresh; any
				// other double tap is ignored.
				if(containsRefreshButtonArea(event.getX(), event.getY())) {
					refreshMyChildrenLocation();
				}
				return super.onDoubleTap(event);
			}			
		});
		
		/**
		 * Surface size in pixels, set in onSurfaceChanged and used only by the hit test; drawing
		 * takes its size from the canvas instead.
		 */
		private int screenWidth, screenHeight;
		private Paint paint = new Paint();
		
		/**
		 * Stays null until a cached image decodes or a fresh snapshot arrives, and while it is
		 * null only the button is drawn.
		 */
		private Bitmap googleMapSnapshot;
		
		/**
		 * Both button bitmaps are rendered from the same inflated layout, so they have the same
		 * size, and the hit test relies on the normal one's size.
		 */
		private Bitmap refreshButtonNormal;
		private Bitmap refreshButtonPress;
		
		public LiveEngine() {
			super();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);
			
			View liveWallPaperRefresh = 
					((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.live_wallpaper_refresh, null);			
			refreshButtonNormal = MapManager.makeIcon(liveWallPaperRefresh);
			
			// The pressed state must be set only after the first makeIcon call, so that the first
			// capture shows the unpressed look.
			liveWallPaperRefresh.setPressed(true);
			refreshButtonPress = MapManager.makeIcon(liveWallPaperRefresh);
			
			// If reading or decoding the cached image fails, including an Error thrown while
			// decoding, the snapshot stays null and the engine starts with only the button.
			try {
				SharedPreferences pref = Util.getMultiProcessSharedPreferences(
						LiveWallPaperService.this.getApplicationContext(), 
						"LIVE_WALLPAPER_SNAPSHOT_PREFS");	
				String snapshotBitmapString = pref.getString("LIVE_WALLPAPER_GOOGLE_MAP_SNAPSHOT", null);
				if(snapshotBitmapString != null) {
					byte[] snapshotBitmapByteArray = Base64.decode(snapshotBitmapString);
					googleMapSnapshot = BitmapFactory.decodeByteArray(snapshotBitmapByteArray, 0, snapshotBitmapByteArray.length);
				}
			} catch(Exception e) {
				
			} catch(Error e) {
			
			}
			
			// The listener is registered on a different preferences file from the snapshot cache,
			// so storing a new snapshot does not start another rebuild.
			SharedPreferences pref = Util.getMultiProcessSharedPreferences(
					LiveWallPaperService.this.getApplicationContext(), 
					"LIVE_WALLPAPER_PREFS");
			pref.registerOnSharedPreferenceChangeListener(this);			
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {			
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent receives no events, and neither the pressed look nor the
			// double-tap refresh works.
			setTouchEventsEnabled(true);
			
			// Starts a fresh snapshot for each new engine, while the cached image is shown in the
			// meantime.
			googleMapSnapshot();
		}
		
		@Override
		public void onDestroy() {
			try {
				SharedPreferences pref = Util.getMultiProcessSharedPreferences(
						LiveWallPaperService.this.getApplicationContext(), 
						"LIVE_WALLPAPER_PREFS");
				// Balances the registration done in the constructor, which used the same file and
				// the same listener.
				pref.unregisterOnSharedPreferenceChangeListener(this);	
			} catch(Exception e) {
				e.printStackTrace();
			} catch(Error e) {
				e.printStackTrace();
			}
			super.onDestroy();
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {			
			// A touch down inside the button shows the pressed image and a touch up anywhere
			// restores the normal one; other actions cause no redraw.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(containsRefreshButtonArea(event.getX(), event.getY())) {
					drawTouchPoint();
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				drawSnapshot();
			}
			// Every event still reaches the detector so that it can recognise a double tap.
			gestureDetector.onTouchEvent(event);
			super.onTouchEvent(event);
		}

		/**
		 * Offsets are ignored, so the snapshot stays at the top-left corner on every home-screen
		 * page.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {}
		
		@Override
		public void onSurfaceCreated (SurfaceHolder holder) {						
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {			
			super.onSurfaceChanged(holder, format, width, height);
			
			// For example, on a 1080x1920 surface the button's hit area is centred at (540, 1440).
			this.screenWidth = width;
			this.screenHeight = height;
			drawSnapshot();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Redraws only when the wallpaper becomes visible; hiding it changes nothing.
			if(visible) {
				drawSnapshot();
			}
		}
		
		/**
		 * Locks the surface, draws the snapshot unscaled at the top-left corner, then draws the
		 * normal button over it; if lockCanvas returns null nothing is drawn and nothing is
		 * posted.
		 */
		private void drawSnapshot() {
			SurfaceHolder holder = getSurfaceHolder();
		    Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if(canvas != null) {					
					if(googleMapSnapshot != null) {
						canvas.drawBitmap(googleMapSnapshot, 0, 0, paint);
					}	
					// With a 1080x1920 canvas and a 200x100 button, the left edge is 540-100=440
					// and the top edge is 1440-50=1390.
					canvas.drawBitmap(refreshButtonNormal, (canvas.getWidth() * 0.5f) - (refreshButtonNormal.getWidth() * 0.5f), (canvas.getHeight() * 0.75f) - (refreshButtonNormal.getHeight() * 0.5f), paint);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}			
		}
		
		/**
		 * Same drawing as drawSnapshot but with the pressed button; both positions must stay in
		 * step with containsRefreshButtonArea.
		 */
		private void drawTouchPoint() {
			SurfaceHolder holder = getSurfaceHolder();
		    Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if(canvas != null) {					
					if(googleMapSnapshot != null) {
						canvas.drawBitmap(googleMapSnapshot, 0, 0, paint);
					}	
					canvas.drawBitmap(refreshButtonPress, (canvas.getWidth() * 0.5f) - (refreshButtonPress.getWidth() * 0.5f), (canvas.getHeight() * 0.75f) - (refreshButtonPress.getHeight() * 0.5f), paint);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}			
		}
		
		/**
		 * Uses the same centring formula as the drawing code, based on the surface size and the
		 * normal button; RectF.contains includes the left and top edges but not the right and
		 * bottom ones. With a 1080x1920 surface and a 200x100 button, the area is x 440..640 and y
		 * 1390..1490.
		 */
		private boolean containsRefreshButtonArea(float x, float y) {
			RectF refreshButtonArea = new RectF(
					(screenWidth * 0.5f) - (refreshButtonNormal.getWidth() * 0.5f),
					(screenHeight * 0.75f) - (refreshButtonNormal.getHeight() * 0.5f), 
					(screenWidth * 0.5f) + (refreshButtonNormal.getWidth() * 0.5f),
					(screenHeight * 0.75f) + (refreshButtonNormal.getHeight() * 0.5f));
			return refreshButtonArea.contains(x, y);
		}		
		
		/**
		 * The new-task flags are needed because the activity is started from a service and not
		 * from an activity. A cancelled intent or any other failure is printed only, and the
		 * refresh is not retried.
		 */
		private void refreshMyChildrenLocation() {
			try {
				final Intent intent = new Intent(
						LiveWallPaperService.this.getApplicationContext(), WidgetActivity.class);				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("COMMAND", "REFRESH_MYCHILDREN_LOCATION");
				
				final PendingIntent pendingIntent = PendingIntent.getActivity(
						LiveWallPaperService.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}				
			} catch(Exception e) {
				e.printStackTrace();
			} catch(Error e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * A change to any key, whatever its value, triggers a full rebuild of the snapshot.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			googleMapSnapshot();
		}
		
		/**
		 * The location arrives through a callback, and both outcomes build the map; on failure the
		 * location is null, so only the children's markers are placed.
		 */
		private void googleMapSnapshot() {
			LocationUtil.LastLocation.getBestLocation(LiveWallPaperService.this.getApplicationContext(),
				new LocationUtil.LastLocation.OnLastLocationListener() {
					@Override
					public void onLastLocation(Location location) {
						googleMapSnapshot(location);
					}
	
					@Override
					public void onFailLastLocation() {
						googleMapSnapshot(null);
					}
			});
		}
		
		/**
		 * Runs asynchronously through two map callbacks: one once the off-screen map is ready for
		 * markers and the camera move, then one once tiles have loaded, which takes the snapshot.
		 */
		private void googleMapSnapshot(final Location myLocation) {	
			final Intent fullscreenADIntent = new Intent(
					LiveWallPaperService.this.getApplicationContext(), WidgetActivity.class);				
			fullscreenADIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// Every rebuild first asks WidgetActivity to run SHOW_FULLSCREEN_AD with FORCE_SHOW
			// set to false.
			fullscreenADIntent.putExtra("COMMAND", "SHOW_FULLSCREEN_AD");
			fullscreenADIntent.putExtra("FORCE_SHOW", false);
			
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					LiveWallPaperService.this.getApplicationContext(), 0, fullscreenADIntent, PendingIntent.FLAG_ONE_SHOT);
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			
			final Context context = LiveWallPaperService.this.getApplicationContext();
			
			// The snapshot takes the display size rather than the surface size, so drawn at the
			// origin it covers the display.
			final int snapshotWidth = context.getResources().getDisplayMetrics().widthPixels;
			final int snapshotHeight = context.getResources().getDisplayMetrics().heightPixels;
			
			new GoogleMapManager.GoogleMapSnapshot(context, snapshotWidth, snapshotHeight, 
				new GoogleMapManager.GoogleMapSnapshot.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded(
							final GoogleMapManager.GoogleMapSnapshot googleMapSnapshot) {
						final MapManager mapManager = googleMapSnapshot.getMapManager();
						
						final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						final ResourceImageGetter resourceImageGetter = new ResourceImageGetter(context);
						
						// The device's own marker hides the text and profile views and shows only
						// the my-location icon.
						if(myLocation != null) {
							final View markerView = inflater.inflate(R.layout.children_item_mapmode, null);
							markerView.findViewById(R.id.txtMarker).setVisibility(View.GONE);
							markerView.findViewById(R.id.imgMarker).setVisibility(View.GONE);
							((ImageView)markerView.findViewById(R.id.imgPosition)).setImageResource(R.drawable.ic_mylocation);
							Bitmap markerBitmap = MapManager.makeIcon(markerView);
							
							mapManager.addMarker(myLocation.getLatitude(), myLocation.getLongitude(), markerBitmap);
						}
						
						// The bounds start at the device location, or at null when it is unknown;
						// null means no point yet, so the first child's location seeds them.
						Float minLatitude = (myLocation == null ? null : (float)myLocation.getLatitude());
						Float maxLatitude = (myLocation == null ? null : (float)myLocation.getLatitude());
						Float minLongitude = (myLocation == null ? null : (float)myLocation.getLongitude());
						Float maxLongitude = (myLocation == null ? null : (float)myLocation.getLongitude());							
						// A child with no latest location gets no marker and does not affect the
						// bounds.
						for(MyChildren children : Helper.getChildrenList(context)) {
							final MyChildren.Location latestLocation = Helper.getLatestLocation(context, children.childrenID);
							if(latestLocation != null) {
								final View markerView = inflater.inflate(R.layout.children_item_mapmode, null);
								((TextView)markerView.findViewById(R.id.txtMarker)).setText(Html.fromHtml(
									String.format((java.util.Locale) null, "<small>%s (%s)%s</small><br/><small><small>%s</small></small>",
										children.childrenName, Util.IsNull(latestLocation.zoneDescription, ""),
										(myLocation == null ? "" : String.format((java.util.Locale) null, "<br/><img src='ic_distance'/>%s", MapManager.distanceString(latestLocation.distanceTo(myLocation)))),									
										DateFormatUtil.format("MM-dd HH:mm:ss", latestLocation.registTimeMillis)
									)
									, resourceImageGetter, null)
								);
								((ImageView)markerView.findViewById(R.id.imgMarker)).setImageBitmap(children.profileImage);								
								final Bitmap markerBitmap = MapManager.makeIcon(markerView);
								
								mapManager.addMarker(latestLocation.latitude, latestLocation.longitude, markerBitmap);
								
								minLatitude = (minLatitude == null ? latestLocation.latitude : Math.min(minLatitude, latestLocation.latitude));
								maxLatitude = (maxLatitude == null ? latestLocation.latitude : Math.max(maxLatitude, latestLocation.latitude));
								minLongitude = (minLongitude == null ? latestLocation.longitude : Math.min(minLongitude, latestLocation.longitude));
								maxLongitude = (maxLongitude == null ? latestLocation.longitude : Math.max(maxLongitude, latestLocation.longitude));
							}						
						}
						
						// All four are null only when neither the device nor any child has a
						// location; then the camera is not moved, no snapshot is taken and the
						// previous image stays.
						if(minLatitude != null && maxLatitude != null && minLongitude != null && maxLongitude != null) {
							// widen a too narrow bounding box to a minimum span
							if(maxLatitude - minLatitude <= 0.002f) {
								// For example, a span of 0.0005 gives a pad of
								// (0.002-0.0005)/2=0.00075 on each side, so the span becomes
								// 0.002; a single point gets 0.002 centred on it.
								final float latitudeAveragePad = (0.002f - (maxLatitude - minLatitude)) / 2.0f;
								minLatitude -= latitudeAveragePad;
								maxLatitude += latitudeAveragePad;
							}
							if(maxLongitude - minLongitude <= 0.002f) {
								final float longitudeAveragePad = (0.002f - (maxLongitude - minLongitude)) / 2.0f;
								minLongitude -= longitudeAveragePad;
								maxLongitude += longitudeAveragePad;
							}
							// The margin is a tenth of the larger span; for a latitude span of
							// 0.002 and a longitude span of 0.01 it is 0.001 on all four sides.
							final float MARKER_PAD = Math.max(Math.abs((minLatitude - maxLatitude) /  10), Math.abs((minLongitude - maxLongitude) /  10));
							mapManager.moveCamera(minLatitude - MARKER_PAD, minLongitude - MARKER_PAD, maxLatitude + MARKER_PAD, maxLongitude + MARKER_PAD, 0);						
													
							((MapView)mapManager.getMapView()).getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

								@Override
								public void onMapLoaded() {
									googleMapSnapshot.snapshot(
										new GoogleMap.SnapshotReadyCallback() {
		
											@Override
											public void onSnapshotReady(
													Bitmap bitmap) {		
												
												// A null bitmap leaves both the shown image and the
												// cached one unchanged.
												if(bitmap != null) {
													// Builds a bold line of the form "label: long date
													// short time" in the device locale.
													String lastUpdateString = String.format((java.util.Locale) null, "<b>%s: %s %s</b>",
														context.getString(R.string.mychildren_widget_mapmode_last_update),
															DateFormatUtil.format(
																DateFormatUtil.getDateInstance(DateFormat.LONG,
																	context.getResources().getConfiguration().locale),
																new Date()),
															DateFormatUtil.format(
																DateFormatUtil.getTimeInstance(DateFormat.SHORT,
																	context.getResources().getConfiguration().locale),
																new Date()));
													View liveWallPaperTitle = inflater.inflate(R.layout.live_wallpaper_title, null);
													TextView txtTitle = 
															(TextView)liveWallPaperTitle.findViewById(R.id.txtTitle);
													txtTitle.setText(Html.fromHtml(lastUpdateString));
													
													Bitmap liveWallPaperTitleBitmap = MapManager.makeIcon(liveWallPaperTitle);
								            		
									            	Canvas canvas = new Canvas(bitmap);  
													// Stamps the title at the top-right corner of the
													// snapshot bitmap itself, so the cached PNG includes
													// it too.
													canvas.drawBitmap(liveWallPaperTitleBitmap, bitmap.getWidth() - liveWallPaperTitleBitmap.getWidth(), 0, paint);
													                        
													// Assigned before drawSnapshot so that the redraw
													// uses the new image.
													LiveEngine.this.googleMapSnapshot = bitmap;
													drawSnapshot();
													// keep the snapshot as Base64 PNG so a new engine can show it right away
													try {
														// The initial capacity is about 1000 KiB; PNG is
														// lossless, so the quality argument of 100 has no
														// effect.
														FastByteArrayOutputStream pngOut = new FastByteArrayOutputStream(1000 * 1024);
														LiveEngine.this.googleMapSnapshot.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
														SharedPreferences pref = Util.getMultiProcessSharedPreferences(context, "LIVE_WALLPAPER_SNAPSHOT_PREFS");
														SharedPreferences.Editor editor = pref.edit();				
														editor.putString("LIVE_WALLPAPER_GOOGLE_MAP_SNAPSHOT", Base64.encodeBytes(pngOut.getByteArray(), 0, pngOut.getSize()));						
														// commit writes synchronously; the constructor of a
														// later engine reads this value back.
														editor.commit();
													} catch(Exception e) {
													
													} catch(Error e) {
													
													}
												}
											}					
									});
								}
								
							});
						}
					}
			});
		}
		
	}
	
	/**
	 * Turns the <img src> names in marker HTML into drawable resources of the same name in the
	 * app's package, sized as a square of marker_size. Results are cached by name for the life of
	 * one getter, and one getter is made for each map build; a name with no resource returns null
	 * and is not cached.
	 */
	private class ResourceImageGetter implements Html.ImageGetter {
		private Map<String, Drawable> imageMap = new HashMap<String, Drawable>();
		private Context context;
		
		public ResourceImageGetter(Context context) {
			this.context = context;
		}
		
		@Override
		public Drawable getDrawable(String id) {
			Drawable drawable = imageMap.get(id);
			if(drawable == null) {
				final int resourceID = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
				// getIdentifier returns 0 when there is no drawable with that name.
				drawable = (resourceID == 0 ? null : context.getResources().getDrawable(resourceID));
				if(drawable != null) {
					drawable.setBounds(0, 0, 
							context.getResources().getDimensionPixelOffset(R.dimen.marker_size), 
							context.getResources().getDimensionPixelOffset(R.dimen.marker_size));
					imageMap.put(id, drawable);
				}
			}
			return drawable;
		}		
	}
	
}
