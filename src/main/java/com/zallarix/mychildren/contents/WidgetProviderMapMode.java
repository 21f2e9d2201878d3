/*
 * Draws a map snapshot for the map-mode widget. onUpdate asks LocationUtil for the device's best
 * last location and passes the result, or null, to onUpdateMapMode. That method first sends a
 * fullscreen-ad request to WidgetActivity, then builds an off-screen Google map. It places a
 * marker for the device and one for each child's latest stored location, fits the camera around
 * them, and takes a bitmap once the tiles have loaded. The bitmap, a refresh button and a
 * last-update line are then pushed to every widget ID. ResourceImageGetter supplies the inline
 * images in marker text.
 */
package com.zallarix.mychildren.contents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetProviderMapMode extends AppWidgetProvider implements Constants {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the update broadcast is handled, and it updates every ID registered for this
		// provider rather than just the IDs carried in the intent. super.onReceive is not called.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIDs = appWidgetManager
					.getAppWidgetIds(new ComponentName(context, WidgetProviderMapMode.class));
			if (widgetIDs != null) {
				onUpdate(context, appWidgetManager, widgetIDs);
			}
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// With no widgets there is nothing to draw, so the location lookup and all map work are
		// skipped.
		if (appWidgetIds.length == 0)
			return;
		// The lookup reports back through a listener. If it fails, the map is still drawn, just
		// without the device marker and without distances.
		LocationUtil.LastLocation.getBestLocation(context, new LocationUtil.LastLocation.OnLastLocationListener() {
			@Override
			public void onLastLocation(Location location) {
				onUpdateMapMode(context, appWidgetManager, appWidgetIds, location);
			}

			@Override
			public void onFailLastLocation() {
				onUpdateMapMode(context, appWidgetManager, appWidgetIds, null);
			}
		});
	}

	public void onUpdateMapMode(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds, final Location myLocation) {
		Intent fullscreenADIntent = new Intent(context, WidgetActivity.class);
		fullscreenADIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		fullscreenADIntent.putExtra("COMMAND", "SHOW_FULLSCREEN_AD");
		fullscreenADIntent.putExtra("FORCE_SHOW", false);
		// The request code is 0 and FLAG_ONE_SHOT is set. The intent is sent immediately, on every
		// update, before the map result is known and whatever that result turns out to be.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fullscreenADIntent,
				PendingIntent.FLAG_ONE_SHOT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

		// The snapshot is a square whose side equals the screen width in pixels, for example 1080
		// x 1080 on a display 1080 pixels wide.
		int snapshotWidth = context.getResources().getDisplayMetrics().widthPixels;
		int snapshotHeight = snapshotWidth;
		new GoogleMapManager.GoogleMapSnapshot(context, snapshotWidth, snapshotHeight,
				new GoogleMapManager.GoogleMapSnapshot.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded(final GoogleMapManager.GoogleMapSnapshot googleMapSnapshot) {
				MapManager mapManager = googleMapSnapshot.getMapManager();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				ResourceImageGetter resourceImageGetter = new ResourceImageGetter(context);

				// The bounds stay null until the first point is seen. The first point sets all
				// four bounds, and each later point widens them through min and max.
				Float minLatitude = null, maxLatitude = null, minLongitude = null, maxLongitude = null;

				if (myLocation != null) {
					View markerView = inflater.inflate(R.layout.children_item_mapmode, null);
					// The device marker reuses the child marker layout with the text and profile
					// image hidden, so only the my-location icon remains.
					markerView.findViewById(R.id.txtMarker).setVisibility(View.GONE);
					markerView.findViewById(R.id.imgMarker).setVisibility(View.GONE);
					((ImageView) markerView.findViewById(R.id.imgPosition)).setImageResource(R.drawable.ic_mylocation);
					Bitmap markerBitmap = MapManager.makeIcon(markerView);
					mapManager.addMarker(myLocation.getLatitude(), myLocation.getLongitude(), markerBitmap);

					minLatitude = (float) myLocation.getLatitude();
					maxLatitude = (float) myLocation.getLatitude();
					minLongitude = (float) myLocation.getLongitude();
					maxLongitude = (float) myLocation.getLongitude();
				}

				// A child with no stored location gets no marker and does not affect the bounds.
				for (MyChildren item : Helper.getChildrenList(context)) {
					MyChildren.Location latestLocation = Helper.getLatestLocation(context, item.childrenID);
					if (latestLocation != null) {
						// The marker text has three parts. First comes the name with the zone
						// description, or an empty string when that is null. Next, only when the
						// device location is known, comes a distance line with the ic_distance
						// image. Last is the registration time as MM-dd HH:mm:ss. A null Locale
						// means String.format applies no localization.
						View markerView = inflater.inflate(R.layout.children_item_mapmode, null);
						((TextView) markerView.findViewById(R.id.txtMarker)).setText(Html.fromHtml(
								String.format((Locale) null, "<small>%s (%s)%s</small><br/><small><small>%s</small></small>",
										item.childrenName, Util.IsNull(latestLocation.zoneDescription, ""), (myLocation == null) ? ""
												: String.format((Locale) null, "<br/><img src='ic_distance'/>%s",
														MapManager.distanceString(latestLocation
																.distanceTo(myLocation))),
										DateFormatUtil.format("MM-dd HH:mm:ss", latestLocation.registTimeMillis)),
								resourceImageGetter, null));
						((ImageView) markerView.findViewById(R.id.imgMarker)).setImageBitmap(item.profileImage);
						Bitmap markerBitmap = MapManager.makeIcon(markerView);
						mapManager.addMarker(latestLocation.latitude, latestLocation.longitude, markerBitmap);

						minLatitude = (minLatitude == null) ? latestLocation.latitude : Math.min(minLatitude,
								latestLocation.latitude);
						maxLatitude = (maxLatitude == null) ? latestLocation.latitude : Math.max(maxLatitude,
								latestLocation.latitude);
						minLongitude = (minLongitude == null) ? latestLocation.longitude : Math.min(minLongitude,
								latestLocation.longitude);
						maxLongitude = (maxLongitude == null) ? latestLocation.longitude : Math.max(maxLongitude,
								latestLocation.longitude);
					}
				}
				// When neither the device nor any child has a location, the method returns and the
				// widgets keep whatever they showed before.
				if (minLatitude == null || maxLatitude == null || minLongitude == null || maxLongitude == null)
					return;
				// A span of 0.002 degrees or less is widened evenly to 0.002. For a single point
				// at latitude 37.5, the span is 0, diff is 0.001, and the bounds become 37.499 to
				// 37.501.
				if ((maxLatitude - minLatitude) <= 0.002f) {
					float diff = (0.002f - (maxLatitude - minLatitude)) / 2f;
					minLatitude -= diff;
					maxLatitude += diff;
				}
				if ((maxLongitude - minLongitude) <= 0.002f) {
					float diff = (0.002f - (maxLongitude - minLongitude)) / 2f;
					minLongitude -= diff;
					maxLongitude += diff;
				}

				// The padding is a tenth of the larger span and is applied on both axes. With both
				// spans at 0.002 it comes to 0.0002, so the latitude bounds in the example become
				// 37.4988 to 37.5012.
				float padding = Math.max(Math.abs((minLatitude - maxLatitude) / 10f),
						Math.abs((minLongitude - maxLongitude) / 10f));

				mapManager.moveCamera(minLatitude - padding, minLongitude - padding, maxLatitude + padding,
						maxLongitude + padding, 0);
				((MapView) mapManager.getMapView()).getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						googleMapSnapshot.snapshot(new GoogleMap.SnapshotReadyCallback() {
							@Override
							public void onSnapshotReady(Bitmap bitmap) {
								// A null bitmap leaves every widget unchanged.
								if (bitmap == null)
									return;
								// The label shows the date in long style and the time in short
								// style, both in the device configuration locale and each taken
								// from its own new Date().
								String lastUpdateString = String.format(
										(Locale) null,
										"<b>%s: %s %s</b>",
										context.getString(R.string.mychildren_widget_mapmode_last_update),
										DateFormatUtil.format(DateFormatUtil.getDateInstance(DateFormat.LONG,
												context.getResources().getConfiguration().locale), new Date()),
										DateFormatUtil.format(DateFormatUtil.getTimeInstance(DateFormat.SHORT,
												context.getResources().getConfiguration().locale), new Date()));
								Spanned lastUpdateSpannedString = Html.fromHtml(lastUpdateString);

								// Every widget gets the same bitmap and the same text. Only the
								// refresh PendingIntent differs, through its request code, and
								// FLAG_UPDATE_CURRENT replaces the extras of any matching existing
								// intent.
								for (int appWidgetID : appWidgetIds) {
									Intent refreshIntent = new Intent(context, WidgetActivity.class);
									refreshIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									refreshIntent.putExtra("COMMAND", "REFRESH_MYCHILDREN_LOCATION");
									// request code: per-widget offset from a base unique to this widget type
									PendingIntent refreshPendingIntent = PendingIntent.getActivity(context,
											REQUEST_CODE_IS_WIDGET_BASE_MAPMODE + appWidgetID, refreshIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
									RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
											R.layout.widget_mapmode_layout);
									remoteViews.setOnClickPendingIntent(R.id.imgRefresh, refreshPendingIntent);
									remoteViews.setImageViewBitmap(R.id.imgMap, bitmap);
									remoteViews.setTextViewText(R.id.txtLastUpdate, lastUpdateSpannedString);
									appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Resolves img sources in marker HTML by looking up a drawable resource of that name in this
	 * app's package. Each drawable it finds is cached by name for the life of the getter, and one
	 * getter is created for each map build.
	 */
	private class ResourceImageGetter implements Html.ImageGetter {
		private Map<String, Drawable> imageMap = new HashMap<String, Drawable>();
		private Context context;

		public ResourceImageGetter(Context context) {
			this.context = context;
		}

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = imageMap.get(source);

			if (drawable == null) {
				// getIdentifier returns 0 for an unknown name. In that case null is returned and
				// nothing is cached, so the same unknown name is looked up again next time.
				int resourceID = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
				drawable = (resourceID == 0) ? null : context.getResources().getDrawable(resourceID);
				if (drawable != null) {
					// The bounds set here fix each inline image's drawn size at a square of
					// marker_size pixels.
					drawable.setBounds(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.marker_size),
							context.getResources().getDimensionPixelOffset(R.dimen.marker_size));
					imageMap.put(source, drawable);
				}
			}

			return drawable;
		}
	}
}
