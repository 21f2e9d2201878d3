// Stand-in for Google Maps' GoogleMap: the map of a stand-in MapView. It keeps the camera, markers, circles,
// polygons, polylines and the listeners set on it, and the MapView draws them on a plain background (no
// tiles). Camera changes are reported (posted) to the camera listener; each map-loaded callback fires once,
// posted to the main looper; snapshot draws the map into a new mutable ARGB_8888 bitmap of the view's size
// (at least 1x1). A view not laid out yet counts as big as the window it was added in asked for (an
// off-screen snapshot window), and when fitting bounds without any size, as big as the display.
// A tap on the view goes to the marker-click listener (or shows the marker's info window) or the
// map-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private final MapView view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			view.postInvalidate();
		}
	};
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
	private final List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();

	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private volatile int mapType = MAP_TYPE_NORMAL;
	private volatile boolean myLocationEnabled;
	private volatile OnMapClickListener onMapClickListener;
	private volatile OnMarkerClickListener onMarkerClickListener;
	private volatile OnInfoWindowClickListener onInfoWindowClickListener;
	private volatile InfoWindowAdapter infoWindowAdapter;
	private volatile OnCameraChangeListener onCameraChangeListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Always 21 here, whatever the map type or camera target; Google Maps returns a maximum that
	 * depends on both.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public Projection getProjection() {
		return new Projection(camera.target, camera.zoom, width(), height(), density());
	}

	/** The newest last-known location of the LocationManager's providers while my-location is enabled. */
	public Location getMyLocation() {
		// With the my-location layer disabled this stub returns null, where Google Maps throws
		// IllegalStateException.
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (RuntimeException e) {
				// a provider this app may not read
			}
		}
		return newest;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only a flag read by getMyLocation: this stub draws no my-location dot or button, unlike
		// Google Maps.
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
		redraw.run();
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition old = camera;
		// Google Maps throws IllegalStateException when bounds are fitted before the map view is
		// laid out; this stub uses the window's or the display's size instead.
		if (update.bounds != null) {
			camera = fit(update);
		} else {
			camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? old.zoom : clampZoom(update.zoom));
		}
		redraw.run();
		final OnCameraChangeListener listener = onCameraChangeListener;
		final CameraPosition now = camera;
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCameraChange(now);
				}
			});
		}
	}

	/** No animation: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void clear() {
		markers.clear();
		circles.clear();
		polygons.clear();
		polylines.clear();
		redraw.run();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, redraw);
		circles.add(circle);
		redraw.run();
		return circle;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		redraw.run();
		return polygon;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		redraw.run();
		return polyline;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/**
	 * This stub never calls the info-window click listener, which Google Maps calls when a shown
	 * info window is tapped.
	 */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/**
	 * The adapter is only stored: this stub never reads it, where Google Maps asks it for each
	 * info window's view.
	 */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		int width = Math.max(1, width());
		int height = Math.max(1, height());
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap), width, height);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	/** Draws the map: a plain background, then polygons, lines, circles and markers. */
	void draw(Canvas canvas, int width, int height) {
		canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF3A4A36 : 0xFFEDE9E2);
		Projection projection = new Projection(camera.target, camera.zoom, width, height, density());
		for (Polygon polygon : polygons) {
			polygon.draw(canvas, projection);
		}
		for (Polyline polyline : polylines) {
			polyline.draw(canvas, projection);
		}
		for (Circle circle : circles) {
			circle.draw(canvas, projection);
		}
		for (Marker marker : markers) {
			marker.draw(canvas, projection, density());
		}
	}

	/** A tap at view pixel (x, y): the topmost marker near it is clicked, else the map is. */
	void tap(float x, float y) {
		Projection projection = getProjection();
		float density = density();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			if (Math.abs(x - p.x) <= 24 * density && y <= p.y + 8 * density && y >= p.y - 48 * density) {
				OnMarkerClickListener listener = onMarkerClickListener;
				if (listener == null || !listener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
				return;
			}
		}
		for (Marker marker : markers) {
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			}
		}
		OnMapClickListener listener = onMapClickListener;
		if (listener != null) {
			listener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}

	private CameraPosition fit(CameraUpdate update) {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		// a view of no known size is taken as big as the display
		int width = width() > 0 ? width() : metrics.widthPixels;
		int height = height() > 0 ? height() : metrics.heightPixels;
		double left = Projection.worldX(update.bounds.southwest.longitude);
		double right = Projection.worldX(update.bounds.northeast.longitude);
		if (right < left) {
			right += 1.0; // across the antimeridian
		}
		double top = Projection.worldY(update.bounds.northeast.latitude);
		double bottom = Projection.worldY(update.bounds.southwest.latitude);
		double spanX = Math.max(right - left, 1e-12);
		double spanY = Math.max(Math.abs(bottom - top), 1e-12);
		double room = Math.min(Math.max(1, width - 2 * update.padding) / spanX,
				Math.max(1, height - 2 * update.padding) / spanY);
		float zoom = clampZoom((float) (Math.log(room / Projection.worldSize(0f, density())) / Math.log(2.0)));
		return new CameraPosition(Projection.fromWorld((left + right) / 2.0, (top + bottom) / 2.0), zoom);
	}

	/** The view's width, or before it is laid out the width its window was asked for (0 if none). */
	private int width() {
		ViewGroup.LayoutParams window = view.getRootView().getLayoutParams();
		return view.getWidth() > 0 ? view.getWidth() : (window != null ? Math.max(0, window.width) : 0);
	}

	/** The view's height, or before it is laid out the height its window was asked for (0 if none). */
	private int height() {
		ViewGroup.LayoutParams window = view.getRootView().getLayoutParams();
		return view.getHeight() > 0 ? view.getHeight() : (window != null ? Math.max(0, window.height) : 0);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}
}
