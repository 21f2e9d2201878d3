/*
 * Provides a map facade. A concrete subclass forwards the host's lifecycle calls, builds the map
 * view, and draws overlays on it. Markers, circles, polygons and polylines come back as opaque
 * Object handles. Callers pass those handles back to the setters, the info-window methods and
 * removeMarker. The listener interfaces report positions as plain latitude and longitude doubles,
 * so callers never touch the underlying map types. Two static helpers need no instance: one
 * renders a View into a marker bitmap, the other formats a distance for display.
 */
package com.zallarix.mychildren.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Locale;

public abstract class MapManager {
	public abstract void onCreate(final Bundle savedInstanceState);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDestroy();
	
	public abstract void setID(final int nID);
	public abstract boolean checkAvailable(final Activity activity);
	public abstract Dialog checkAvailableDialog(final Activity activity);
	
	public abstract void setMapType(final int nMapType);
	
	public abstract void setMyLocationEnabled(boolean bEnabled);
	
	public abstract void setOnViewChangeListener(final OnViewChangeListener listener);
	public abstract void setOnMarkerClickListener(final Object marker, final OnMarkerClickListener listener);
	public abstract void setOnMapClickListener(final OnMapClickListener listener);
	public abstract void setOnInfoWindowShowHideListener(final Object marker, final OnInfoWindowShowHideListener listener);
	public abstract void setOnInfoWindowClickListener(final Object marker, final OnInfoWindowClickListener listener);
	
	public abstract View initialize(final Context context, final Object objOption);
	public abstract View getMapView();

	public abstract float getZoomLevel();
	public abstract float getMaxZoomLevel();

	public abstract Location getCenterLocation();
	public abstract Location getMyLocation();
	
	public abstract Location fromScreenLocation(final Point point);
	
	// Marker
	public abstract Object addMarker(final double dblLatitude, final double dblLongitude, final float fColor);
	public abstract Object addMarker(final double dblLatitude, final double dblLongitude, final Bitmap bitmap);
	public abstract Object addMarker(final String szTitle, final String szSubTitle, final double dblLatitude, final double dblLongitude, final float fColor);
	public abstract Object addMarker(final String szTitle, final String szSubTitle, final double dblLatitude, final double dblLongitude, final Bitmap bitmap);

	/**
	 * Every objMarker parameter must be a handle returned by one of the addMarker overloads.
	 */
	public abstract void setMarkerPosition(final Object objMarker, final double dblLatitude, final double dblLongitude);
	public abstract void setMarkerTitle(final Object objMarker, final String szTitle);
	public abstract void setMarkerSubTitle(final Object objMarker, final String szSubTitle);
	public abstract void setMarkerIcon(final Object objMarker, final float fColor);
	public abstract void setMarkerIcon(final Object objMarker, final Bitmap bitmap);

	public abstract Location getMarkerLocation(final Object objMarker);
	public abstract String getMarkerTitle(final Object objMarker);

	
	public abstract boolean isInfoWindowShown(final Object objMarker);
	public abstract void showInfoWindow(final Object objMarker);
	public abstract void hideInfoWindow(final Object objMarker);
	public abstract void setInfoWindow(final Object objMarker, final InfoWindowAdapter adapter);

	public abstract void removeMarker(final Object objMarker);
	
	// Circle
	public abstract Object addCircle(final double dblLatitude, final double dblLongitude, final double dblRadius, final int nFillColor, final int nStrokeColor, final float fStrokeWidth);
	public abstract void setCircle(final Object objCircle, final double dblLatitude, final double dblLongitude, final double dblRadius);
	public abstract void setCircle(final Object objCircle, final int nFillColor, final int nStrokeColor, final float fStrokeWidth);
	
	// Polygon
	public abstract Object addPolygon(final List<double[]> locations, final int nFillColor, final int nStrokeColor, final float fStrokeWidth);
	
	// Polyline
	public abstract Object addPolyLine(final List<double[]> locations, final int nColor, final float fStrokeWidth);
	
	public abstract void clear();

	public abstract void moveCamera(final double dblLatitude, final double dblLongitude);
	public abstract void moveCamera(final double dblLatitude, final double dblLongitude, final float fZoom);
	/**
	 * The camera is fitted to the box given by its south-west and north-east corners, with
	 * nPadding around it.
	 */
	public abstract void moveCamera(final double dblSouthWestLatitude, final double dblSouthWestLongitude, final double dblNorthEastLatitude, final double dblNorthEastLongitude, final int nPadding);
	public abstract void animateCamera(final double dblLatitude, final double dblLongitude);
	public abstract void animateCamera(final double dblLatitude, final double dblLongitude, final float fZoom);
	public abstract void animateCamera(final double dblSouthWestLatitude, final double dblSouthWestLongitude, final double dblNorthEastLatitude, final double dblNorthEastLongitude, final int nPadding);

	public static interface OnViewChangeListener {
		public abstract void onViewChange(double dblLatitude, double dblLongitude);
	}
	
	public static interface InfoWindowAdapter {
		public abstract View getInfoContents(Object objMarker);
		public abstract View getInfoWindow(Object objMarker);
	}
	
	public static interface OnMarkerClickListener {
		public abstract boolean onMarkerClick(Object objMarker);
	}
	
	public static interface OnMapClickListener {
		public abstract void onMapClick(double dblLatitude, double dblLongitude);
	}
	
	public static interface OnInfoWindowClickListener {
		public abstract void onInfoWindowClick(Object objMarker);
	}

	public static interface OnInfoWindowShowHideListener {
		public abstract void onShow(Object objMarker);
		public abstract void onHide(Object objMarker);
	}

	/**
	 * Renders an unattached view into a bitmap, for use with the Bitmap overloads of addMarker and
	 * setMarkerIcon.
	 */
	public static Bitmap makeIcon(final View view) {
		Bitmap bitmap = null;
		
		// The same UNSPECIFIED spec is used for width and height, so the view takes its natural
		// size in both dimensions.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(heightSpec, heightSpec);
		int nWidth = view.getMeasuredWidth();
		int nHeight = view.getMeasuredHeight();

		// The view must be laid out before draw, or its children would have no positions.
		view.layout(0, 0, nWidth, nHeight);
		
		// A view that measures 0 wide or high makes createBitmap throw IllegalArgumentException.
		bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		// Clearing to transparent lets the areas the view leaves undrawn show the map through the
		// icon.
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}


	public static String distanceString(final float fDistance) {
		// Reads the default locale at call time, so a locale change takes effect on the next call.
		return distanceString(Locale.getDefault(), fDistance);
	}

	/**
	 * fDistance is in meters, as the 3.28084 feet-per-meter factor shows. For example, under
	 * en_US, 100 gives 328.084 ft and formats as "328ft". 2000 gives 6561.68 ft, which is at least
	 * 5280, so it is divided to 1.2427 and formats as "1.2mile". Under any other locale, 1500
	 * gives "1.5km".
	 */
	public static String distanceString(final Locale locale, final float fDistance) {
		float fConvertDistance = 0f;
		String szString = "";

		// Only a locale equal to Locale.US (en_US) selects feet and miles. Any other locale gets
		// meters.
		if(Locale.US.equals(locale)) {
			// feet
			fConvertDistance = fDistance * 3.28084f;
			if(fConvertDistance < 5280f) {
				// Rounding happens after the threshold test, so 5279.6 ft prints as "5280ft"
				// rather than switching to miles.
				szString = String.format((Locale) null, "%.0f%s", fConvertDistance, "ft");
			} else {
				fConvertDistance /= 5280f;
				// The null locale disables localization, so the decimal separator is always a dot.
				szString = String.format((Locale) null, "%.1f%s", fConvertDistance, "mile");
			}
		} else {
			// meters
			fConvertDistance = fDistance;
			// In the same way, 999.6 m passes this test and prints as "1000m".
			if(fConvertDistance < 1000f) {
				szString = String.format((Locale) null, "%.0f%s", fConvertDistance, "m");
			} else {
				fConvertDistance /= 1000f;
				szString = String.format((Locale) null, "%.1f%s", fConvertDistance, "km");
			}
		}
		
		return szString;
	}
}
