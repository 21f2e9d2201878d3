/*
 * Adapts the abstract MapManager map API to a Google Maps MapView, so callers work with plain
 * latitudes, longitudes, Bitmaps and Object handles that are really Google Marker, Circle, Polygon
 * and Polyline instances. Callers first call initialize to create the view, then forward the
 * host's lifecycle through onCreate, onResume, onPause and onDestroy; every other method quietly
 * does nothing, or returns null or a fallback, until a view and its GoogleMap exist. Per-marker
 * listeners and info-window adapters are kept in maps keyed by Marker, and one GoogleMap-level
 * listener per kind dispatches to them. That map-level listener is attached only while its map has
 * entries. A static helper downloads a Google Static Maps image of a location history and draws
 * timestamp captions onto it, and the nested GoogleMapSnapshot class renders an off-screen map in
 * its own window so a snapshot Bitmap can be taken.
 */
package com.zallarix.mychildren.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.network.http.Http;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.DisplayUtil;
import com.zallarix.mychildren.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * A {@link MapManager} class to control google map
 */

@SuppressWarnings("WeakerAccess")
public class GoogleMapManager extends MapManager implements Constants {

    /**
     * Created by initialize. Each method checks it and then GoogleMap for null, so calls made
     * before initialize, or while the map is unavailable, have no effect.
     */
    private MapView googleMapView;

    /**
     * Holds only the markers created through addMarker, so it decides which markers
     * onInfoWindowShowHide examines. Markers made any other way never get show/hide callbacks.
     */
    private List<Object> allMarker = new ArrayList<>();     // to manage all showing marker.
    /**
     * Keyed by the Marker handle that addMarker returns. The single onMarkerClickListener below
     * looks up the clicked marker here.
     */
    private Map<Object, OnMarkerClickListener> onMarkerClickListenerList = new HashMap<>();
    /**
     * Attached to the GoogleMap only while onMarkerClickListenerList is non-empty; each method
     * that changes that map re-evaluates this.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker googleMarker) {
            // Runs before the per-marker dispatch, so show/hide listeners are re-checked even when
            // a per-marker listener consumes the click.
            onInfoWindowShowHide();

            // delegate click event
            for (Map.Entry<Object, OnMarkerClickListener> listener : onMarkerClickListenerList.entrySet()) {
                // Matches by equals while scanning the entries, and only the first match is used.
                if (googleMarker.equals(listener.getKey())) {
                    // Returning true consumes the click and suppresses the Google Maps default of
                    // centering on the marker and opening its info window. A false result, or no
                    // matching entry, falls through to return false so that default still happens.
                    if (listener.getValue().onMarkerClick(googleMarker))
                        return true;
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Set through setOnMapClickListener and may remain null. It is called only from
     * onDefaultMapClickListener, which onCreate installs.
     */
    private OnMapClickListener onMapClickListener;
    /**
     * Forwards the tap position as plain coordinates, then re-checks info windows, since a map tap
     * can close an open one.
     */
    private GoogleMap.OnMapClickListener onDefaultMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (onMapClickListener != null)
                onMapClickListener.onMapClick(latLng.latitude, latLng.longitude);
            onInfoWindowShowHide();
        }
    };

    /**
     * Per-marker info-window click listeners. The shared onInfoWindowClickListener is attached
     * only while this map has entries.
     */
    private Map<Object, OnInfoWindowClickListener> onInfoWindowClickListenerList = new HashMap<>();
    /**
     * Finds the listener whose key equals the tapped marker's info window and calls only that one;
     * unmatched taps are ignored.
     */
    private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker googleMarker) {
            // delegate click event
            for (Map.Entry<Object, OnInfoWindowClickListener> listener : onInfoWindowClickListenerList.entrySet()) {
                if (googleMarker.equals(listener.getKey())) {
                    listener.getValue().onInfoWindowClick(googleMarker);
                    break;
                }
            }
        }
    };

    /**
     * Show/hide listeners are never registered with GoogleMap itself. They fire only from
     * onInfoWindowShowHide, which marker taps, map taps, showInfoWindow and hideInfoWindow
     * trigger.
     */
    private Map<Object, OnInfoWindowShowHideListener> onInfoWindowShowHideListenerList = new HashMap<>();

    /**
     * Per-marker info-window view providers. The shared infoWindowAdapter is installed only while
     * this map has entries.
     */
    private Map<Object, InfoWindowAdapter> infoWindowAdapterList = new HashMap<>();
    /**
     * For a marker without an entry, both methods return null, and Google Maps then draws its
     * default info window for it.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker googleMarker) {
            // getInfoWindow supplies the whole window; if the matched adapter returns null, Google
            // Maps goes on to call getInfoContents below.
            for (Map.Entry<Object, InfoWindowAdapter> adapter : infoWindowAdapterList.entrySet())
                if (googleMarker.equals(adapter.getKey()))
                    return adapter.getValue().getInfoWindow(googleMarker);
            return null;
        }

        @Override
        public View getInfoContents(Marker googleMarker) {
            for (Map.Entry<Object, InfoWindowAdapter> adapter : infoWindowAdapterList.entrySet())
                if (googleMarker.equals(adapter.getKey()))
                    return adapter.getValue().getInfoContents(googleMarker);
            return null;
        }
    };

    /**
     * Returns true when Google Play services are usable. Otherwise it shows the platform error
     * dialog right away and returns false.
     */
    @Override
    public boolean checkAvailable(Activity activity) {
        boolean bAvailable = true;

        int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (check != ConnectionResult.SUCCESS) {
            // The request code comes from Constants and is what the activity receives back if the
            // dialog starts a resolution activity.
            GooglePlayServicesUtil.getErrorDialog(check, activity, REQUEST_CODE_IS_GOOGLE_PLAY_SERVICE_ERROR_DIALOG).show();
            bAvailable = false;
        }

        return bAvailable;
    }

    /**
     * Same check as checkAvailable, but hands back the unshown error dialog so the caller decides
     * when to show it. Returns null when services are available.
     */
    @Override
    public Dialog checkAvailableDialog(Activity activity) {
        Dialog dialog = null;

        int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (check != ConnectionResult.SUCCESS) {
            dialog = GooglePlayServicesUtil.getErrorDialog(check, activity, REQUEST_CODE_IS_GOOGLE_PLAY_SERVICE_ERROR_DIALOG);
        }

        return dialog;
    }

    @Override
    public View initialize(Context context, Object options) {

        // Any failure here is swallowed, so the MapView is still created and returned; later
        // getMap calls may then yield null, and the null checks turn the other methods into
        // no-ops.
        try {
            // Map Initialize
            MapsInitializer.initialize(context);
        } catch (Exception ignored) { }  // Ignore

        // options must be a GoogleMapOptions instance, or the cast throws a ClassCastException.
        googleMapView = new MapView(context, (GoogleMapOptions)options);
        return googleMapView;
    }

    /**
     * Must follow initialize, because googleMapView is still null before it. The default map-click
     * forwarder is installed only here, so map-click callbacks need onCreate to have found a map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (googleMapView != null) {
            googleMapView.onCreate(savedInstanceState);
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null)
                googleMap.setOnMapClickListener(onDefaultMapClickListener);
        }
    }

    /**
     * onResume, onPause and onDestroy forward to the MapView, which needs the host lifecycle
     * relayed for the map to render and release its resources.
     */
    @Override
    public void onResume() {
        if (googleMapView != null)
            googleMapView.onResume();
    }

    @Override
    public void onPause() {
        if (googleMapView != null)
            googleMapView.onPause();
    }

    @Override
    public void onDestroy() {
        if (googleMapView != null)
            googleMapView.onDestroy();
    }

    @Override
    public View getMapView() {
        return googleMapView;
    }

    /**
     * Returns the camera target, meaning the point at the center of the view, as a Location. The
     * "gps" provider string is only a label, and null means no map.
     */
    @Override
    public Location getCenterLocation() {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                LatLng centerPoint = googleMap.getCameraPosition().target;
                Location location = new Location("gps");
                location.setLatitude(centerPoint.latitude);
                location.setLongitude(centerPoint.longitude);
                return location;
            }
        }
        return null;
    }

    /**
     * Returns the current camera zoom, or 1.0f when there is no view or no map.
     */
    @Override
    public float getZoomLevel() {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                return googleMap.getCameraPosition().zoom;
            }
        }
        return 1.0f;
    }

    /**
     * Returns the map's maximum zoom level, falling back to 1.0f like getZoomLevel.
     */
    @Override
    public float getMaxZoomLevel() {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                return googleMap.getMaxZoomLevel();
            }
        }
        return 1.0f;
    }

    /**
     * Converts a pixel position within the map view into coordinates using the map's current
     * projection.
     */
    @Override
    public Location fromScreenLocation(Point point) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                LatLng latLng = googleMap.getProjection().fromScreenLocation(point);
                Location location = new Location("gps");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                return location;
            }
        }
        return null;
    }

    /**
     * Delegates to the my-location layer, which can yield null if no fix is available.
     */
    @Override
    public Location getMyLocation() {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                return googleMap.getMyLocation();
            }
        }
        return null;
    }

    /**
     * Gives the MapView a view id, which lets the framework save and restore that view's state.
     */
    @Override
    public void setID(int id) {
        if (googleMapView != null) {
            googleMapView.setId(id);
        }
    }

    @Override
    public void setMyLocationEnabled(boolean set) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(set);
            }
        }
    }

    /**
     * Recenters without changing zoom and jumps there with no animation.
     */
    @Override
    public void moveCamera(double lat, double lng) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void moveCamera(double lat, double lng, float zoom) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * lat1/lng1 form the southwest corner and lat2/lng2 the northeast corner. padding is the pixel
     * margin kept between the bounds and the view edges.
     */
    @Override
    public void moveCamera(double lat1, double lng1, double lat2, double lng2, int padding) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                LatLng SOUTHWEST = new LatLng(lat1, lng1);
                LatLng NORTHEAST = new LatLng(lat2, lng2);
                LatLngBounds bounds = new LatLngBounds(SOUTHWEST, NORTHEAST);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * The three animateCamera overloads mirror the moveCamera ones but animate the transition.
     */
    @Override
    public void animateCamera(double lat, double lng) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void animateCamera(double lat, double lng, float zoom) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void animateCamera(double lat1, double lng1, double lat2, double lng2, int padding) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                LatLng SOUTHWEST = new LatLng(lat1, lng1);
                LatLng NORTHEAST = new LatLng(lat2, lng2);
                LatLngBounds bounds = new LatLngBounds(SOUTHWEST, NORTHEAST);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Removes every overlay from the map and empties all per-marker registries.
     */
    @Override
    public void clear() {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                googleMap.clear();
                allMarker.clear();
                onMarkerClickListenerList.clear();
                onInfoWindowClickListenerList.clear();
                onInfoWindowShowHideListenerList.clear();
                infoWindowAdapterList.clear();
                // The registries were just emptied, so these three calls detach the shared
                // listeners and adapter.
                googleMap.setOnMarkerClickListener(onMarkerClickListenerList.size() > 0 ? onMarkerClickListener : null);
                googleMap.setOnInfoWindowClickListener(onInfoWindowClickListenerList.size() > 0 ? onInfoWindowClickListener : null);
                googleMap.setInfoWindowAdapter(infoWindowAdapterList.size() > 0 ? infoWindowAdapter : null);
            }
        }
    }

    /**
     * googleMarker must be a Marker handle from addMarker. It is removed from the map, dropped
     * from every registry, and then the shared listeners are re-evaluated in case a registry
     * became empty.
     */
    @Override
    public void removeMarker(Object googleMarker) {
        if (googleMapView != null && googleMarker != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                ((Marker)googleMarker).remove();
                allMarker.remove(googleMarker);
                onMarkerClickListenerList.remove(googleMarker);
                onInfoWindowClickListenerList.remove(googleMarker);
                onInfoWindowShowHideListenerList.remove(googleMarker);
                infoWindowAdapterList.remove(googleMarker);
                googleMap.setOnMarkerClickListener(onMarkerClickListenerList.size() > 0 ? onMarkerClickListener : null);
                googleMap.setOnInfoWindowClickListener(onInfoWindowClickListenerList.size() > 0 ? onInfoWindowClickListener : null);
                googleMap.setInfoWindowAdapter(infoWindowAdapterList.size() > 0 ? infoWindowAdapter : null);
            }
        }
    }

    /**
     * Every addMarker overload registers a listener that returns false. This keeps the shared
     * marker listener attached, so taps still trigger info-window show/hide checks while Google
     * Maps keeps its default click handling.
     */
    @Override
    public Object addMarker(double lat, double lng, Bitmap icon) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                // The Bitmap is turned into a map icon descriptor.
                BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(icon);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(bitmapIcon));
                setOnMarkerClickListener(marker, new OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Object marker) {
                        return false;
                    }
                });
                allMarker.add(marker);
                return marker;
            }
        }
        return null;
    }

    /**
     * color is passed to defaultMarker as a hue, so the standard pin is drawn in that hue.
     */
    @Override
    public Object addMarker(double lat, double lng, float color) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(color)));
                setOnMarkerClickListener(marker, new OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Object marker) {
                        return false;
                    }
                });
                allMarker.add(marker);
                return marker;
            }
        }
        return null;
    }

    /**
     * Same as the Bitmap overload above, but also sets the title and snippet that the default info
     * window shows.
     */
    @Override
    public Object addMarker(String title, String snippet, double lat, double lng, Bitmap icon) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(icon);
                Marker marker = googleMap.addMarker(new MarkerOptions().title(title).snippet(snippet).position(new LatLng(lat, lng)).icon(bitmapIcon));
                setOnMarkerClickListener(marker, new OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Object marker) {
                        return false;
                    }
                });
                allMarker.add(marker);
                return marker;
            }
        }
        return null;
    }

    /**
     * Title, snippet and hue-colored default pin; the registration is the same as in the other
     * overloads.
     */
    @Override
    public Object addMarker(String title, String snippet, double lat, double lng, float color) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                Marker marker = googleMap.addMarker(new MarkerOptions().title(title).snippet(snippet).position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(color)));
                setOnMarkerClickListener(marker, new OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Object marker) {
                        return false;
                    }
                });
                allMarker.add(marker);
                return marker;
            }
        }
        return null;
    }

    /**
     * Returns null for a null handle; the casts in these accessors require Marker handles.
     */
    @Override
    public String getMarkerTitle(Object googleMarker) {
        String title = null;
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            title = marker.getTitle();
        }
        return title;
    }

    /**
     * Always returns a Location object. For a null handle its latitude and longitude are left at
     * the Location defaults of 0.0.
     */
    @Override
    public Location getMarkerLocation(Object googleMarker) {
        Location location = new Location("gps");
        if (googleMarker != null) {
            Marker marker = ((Marker)googleMarker);
            location.setLatitude(marker.getPosition().latitude);
            location.setLongitude(marker.getPosition().longitude);
        }
        return location;
    }

    @Override
    public void setMarkerTitle(Object googleMarker, String title) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.setTitle(title);
        }
    }

    /**
     * The subtitle is stored as the marker's snippet, the second line of the default info window.
     */
    @Override
    public void setMarkerSubTitle(Object googleMarker, String subTitle) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.setSnippet(subTitle);
        }
    }

    @Override
    public void setMarkerPosition(Object googleMarker, double lat, double lng) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.setPosition(new LatLng(lat, lng));
        }
    }

    /**
     * Replaces the icon with the given Bitmap; the float overload below uses a default pin in a
     * hue instead.
     */
    @Override
    public void setMarkerIcon(Object googleMarker, Bitmap icon) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(icon);
            marker.setIcon(bitmapIcon);
        }
    }

    @Override
    public void setMarkerIcon(Object googleMarker, float color) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(color));
        }
    }

    /**
     * Returns false for a null handle. onInfoWindowShowHide uses this to decide between onShow and
     * onHide.
     */
    @Override
    public boolean isInfoWindowShown(Object googleMarker) {
        boolean shown = false;
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            shown = marker.isInfoWindowShown();
        }
        return shown;
    }

    /**
     * radius is in meters and clamped so it never goes negative, for example -5 becomes 0. The
     * returned handle is a Circle for use with setCircle.
     */
    @Override
    public Object addCircle(double lat, double lng, double radius, int fillColor, int strokeColor, float strokeWidth) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                return googleMap.addCircle(new CircleOptions()
                                .center(new LatLng(lat, lng))
                                .radius(Math.max(0, radius))
                                .fillColor(fillColor)
                                .strokeColor(strokeColor)
                                .strokeWidth(strokeWidth)
                );
            }
        }
        return null;
    }

    /**
     * Moves and resizes an existing Circle handle in place.
     */
    @Override
    public void setCircle(Object googleCircle, double lat, double lng, double radius) {
        if (googleCircle != null) {
            Circle circle = (Circle)googleCircle;

            circle.setCenter(new LatLng(lat, lng));
            circle.setRadius(radius);
        }
    }

    /**
     * Restyles an existing Circle handle without moving it.
     */
    @Override
    public void setCircle(Object googleCircle, int fillColor, int strokeColor, float strokeWidth) {
        if (googleCircle != null) {
            Circle circle = (Circle)googleCircle;

            circle.setFillColor(fillColor);
            circle.setStrokeColor(strokeColor);
            circle.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Edges are geodesic, so they follow great circles rather than straight lines on screen.
     */
    @Override
    public Object addPolygon(List<double[]> latlngs, int fillColor, int strokeColor, float strokeWidth) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                PolygonOptions polygonOptions = new PolygonOptions()
                        .fillColor(fillColor)
                        .strokeColor(strokeColor)
                        .strokeWidth(strokeWidth)
                        .geodesic(true);

                // Each array is read as [latitude, longitude]; any extra elements are ignored.
                for (double[] element : latlngs) {
                    polygonOptions.add(new LatLng(element[0], element[1]));
                }

                return googleMap.addPolygon(polygonOptions);
            }
        }
        return null;
    }

    /**
     * Joins the points in list order with a line of the given width and color.
     */
    @Override
    public Object addPolyLine(List<double[]> latlngs, int color, float width) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(width).color(color);
                for (double[] element : latlngs) {
                    polylineOptions.add(new LatLng(element[0], element[1]));
                }
                return googleMap.addPolyline(polylineOptions);
            }
        }
        return null;
    }

    /**
     * After opening the window, schedules the show/hide check so registered listeners hear of the
     * change.
     */
    @Override
    public void showInfoWindow(Object googleMarker) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.showInfoWindow();
            onInfoWindowShowHide();
        }
    }

    /**
     * Closes the window and schedules the same check.
     */
    @Override
    public void hideInfoWindow(Object googleMarker) {
        if (googleMarker != null) {
            Marker marker = (Marker)googleMarker;
            marker.hideInfoWindow();
            onInfoWindowShowHide();
        }
    }

    /**
     * Only the normal and satellite menu constants are mapped; any other value leaves the map type
     * unchanged.
     */
    @Override
    public void setMapType(int type) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                if (type == MENU_MAP_TYPE_IS_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else if (type == MENU_MAP_TYPE_IS_SATELITE) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        }
    }

    /**
     * Each call replaces the previous camera listener and reports only the new center coordinates.
     * The listener parameter is used inside the callback without a null check.
     */
    @Override
    public void setOnViewChangeListener(final OnViewChangeListener onViewChangeListener) {
        if (googleMapView != null) {
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null) {
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        onViewChangeListener.onViewChange(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    }
                });
            }
        }
    }

    /**
     * The listener is stored only when a view exists; the onDefaultMapClickListener installed by
     * onCreate delivers the calls.
     */
    @Override
    public void setOnMapClickListener(OnMapClickListener listener) {
        if (googleMapView != null) {
            onMapClickListener = listener;
        }
    }

    /**
     * A null listener removes the marker's entry. A non-null listener with a null marker is
     * ignored. Afterwards the shared listener is attached or detached based on whether any entries
     * remain.
     */
    @Override
    public void setOnMarkerClickListener(Object marker, OnMarkerClickListener listener) {
        if (googleMapView != null) {
            if (listener == null) {
                onMarkerClickListenerList.remove(marker);
            }
            else if(marker != null) {
                onMarkerClickListenerList.put(marker, listener);
            }
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null)
                googleMap.setOnMarkerClickListener(onMarkerClickListenerList.size() > 0 ? onMarkerClickListener : null);
        }
    }

    /**
     * Same add/remove rules as setOnMarkerClickListener, applied to info-window taps.
     */
    @Override
    public void setOnInfoWindowClickListener(Object googleMarker, OnInfoWindowClickListener listener) {
        if (googleMapView != null) {
            if (listener == null) {
                onInfoWindowClickListenerList.remove(googleMarker);
            }
            else if(googleMarker != null) {
                onInfoWindowClickListenerList.put(googleMarker, listener);
            }
            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null)
                googleMap.setOnInfoWindowClickListener(onInfoWindowClickListenerList.size() > 0 ? onInfoWindowClickListener : null);
        }
    }

    /**
     * Follows the same add/remove rules, but touches nothing on the map, because these listeners
     * are driven by onInfoWindowShowHide.
     */
    @Override
    public void setOnInfoWindowShowHideListener(Object googleMarker, OnInfoWindowShowHideListener listener) {
        if (googleMapView != null) {
            if (listener == null) {
                onInfoWindowShowHideListenerList.remove(googleMarker);
            }
            else if(googleMarker != null) {
                onInfoWindowShowHideListenerList.put(googleMarker, listener);
            }
        }
    }

    /**
     * A null adapter removes the marker's entry. The shared adapter is installed only while at
     * least one entry exists, so other markers otherwise keep the default window.
     */
    @Override
    public void setInfoWindow(Object googleMarker, InfoWindowAdapter adapter) {
        if (googleMapView != null) {
            if (adapter == null) {
                infoWindowAdapterList.remove(googleMarker);
            }
            else if(googleMarker != null) {
                infoWindowAdapterList.put(googleMarker, adapter);
            }

            GoogleMap googleMap = googleMapView.getMap();
            if (googleMap != null)
                googleMap.setInfoWindowAdapter(infoWindowAdapterList.size() > 0 ? infoWindowAdapter : null);
        }
    }

    /**
     * The 100 ms delay lets Google Maps finish opening or closing the window before its state is
     * read. Every registered marker in allMarker then gets onShow or onHide, not just the one that
     * changed.
     */
    private void onInfoWindowShowHide() {
        if (googleMapView != null) {
            googleMapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Object googleMarker : allMarker) {
                        OnInfoWindowShowHideListener listener = onInfoWindowShowHideListenerList.get(googleMarker);
                        if (listener != null) {
                            if (isInfoWindowShown(googleMarker))
                                listener.onShow(googleMarker);
                            else
                                listener.onHide(googleMarker);
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Get static map image with markers(from google inc.)
     * @param context Application context
     * @param history Map location history, history[0] is current location (marker Z). history[1]...history[n] are marker A, B, ...
     * @return Static map image with markers, or null if history is empty.
     * @throws Exception
     */
    public static Bitmap getStaticMapWithMarker(Context context, List<Location> history) throws Exception {
        // An empty history yields null; otherwise history[0] is always drawn as marker Z.
        if (history.size() == 0)
            return null;

        StringBuffer markersURL = new StringBuffer();
        for (int i=1;i<history.size();++i) {
            // Past entries get labels from character code 65 onward: i=1 gives 'A' and i=2 gives
            // 'B'. %%7C produces a literal "%7C", the URL-encoded pipe that separates marker style
            // fields. The null Locale keeps '.' as the decimal point in the six-digit coordinates.
            markersURL.append(String.format((Locale) null, "&markers=size:mid%%7Ccolor:green%%7Clabel:%c%%7C%.6f,%.6f", 65 + (i-1), history.get(i).getLatitude(), history.get(i).getLongitude()));
        }
        // The current location goes last with label Z and the same color value that the Z caption
        // uses later.
        markersURL.append(String.format((Locale) null, "&markers=size:mid%%7Ccolor:0xb2ffff%%7Clabel:Z%%7C%.6f,%.6f", history.get(0).getLatitude(), history.get(0).getLongitude()));

        // Google Static Map Image URL
        String imageURL = String.format((Locale) null, "https://maps.googleapis.com/maps/api/staticmap?format=jpg&size=%dx%d%s"
                , 640, 640, markersURL.toString());


        // Fetched through the project's Http builder, following redirects, and sending the device
        // locale as Accept-Language so map labels match the user's language.
        HttpResponse response = Http.get(imageURL)
                .use(Util.getDefaultHttpClient(null, null, 3000))
                .charset("UTF-8")
                .followRedirects(true)
                .header("Accept-Language", context.getResources().getConfiguration().locale.toString())
                .asResponse();

        InputStream content = response.getEntity().getContent();
        Bitmap decoded = BitmapFactory.decodeStream(content);
        content.close();
        // BitmapFactory returns an immutable bitmap, but a Canvas needs a mutable one. The decoded
        // image is copied as mutable ARGB_8888, and the original is recycled.
        Bitmap image = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();

        Canvas can = new Canvas(image);

        // The 30 dp text size, converted to pixels, also serves as the unit for margins and line
        // spacing below.
        float dpText = DisplayUtil.PixelFromDP(context, 30);
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setTextSize(dpText);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);

        // A first pass measures every caption without drawing. minLeft becomes the leftmost text
        // start and minTop the topmost baseline, which together size the background box.
        int minLeft = Integer.MAX_VALUE;
        int minTop = Integer.MAX_VALUE;

        String text = String.format((Locale) null, "%s %s (Z)", history.get(0).getProvider(), DateFormatUtil.format("MM-dd HH:mm",history.get(0).getTime()));
        paint.getTextBounds(text, 0, text.length(), rect);
        minLeft = (int) Math.min(minLeft, can.getWidth() - rect.width() - dpText);
        // The Z caption sits 3 text heights above the bottom, right-aligned with one text height
        // of margin.
        minTop = (int) Math.min(minTop, can.getHeight() - rect.top - dpText * 3);
        char sign = 'A';
        for (int i=1;i<history.size();++i) {
            text = String.format((Locale) null, "%s %s (%c)", history.get(i).getProvider(), DateFormatUtil.format("MM-dd HH:mm",history.get(i).getTime()), sign++);
            paint.getTextBounds(text, 0, text.length(), rect);
            minLeft = (int) Math.min(minLeft, can.getWidth() - rect.width() - dpText);
            // sign++ puts the current letter in the text and then advances it. For i=1 the text
            // says (A), sign becomes 'B' (66), and the step is 66-64+2 = 4, so A sits one line
            // above Z. B gets 5, and so on, stacking upward.
            minTop = (int) Math.min(minTop, can.getHeight() - rect.top - dpText * (sign -64 +2));
        }

        paint.setColor(Color.argb(0x80,0,0,0));
        // The box runs from half a text height left of the widest caption and 1.5 text heights
        // above the top line to half a text height from the right edge and 1.5 text heights above
        // the bottom. Its corners are rounded with a 10 px radius.
        can.drawRoundRect(new RectF(minLeft - dpText/2, minTop - dpText * 1.5f, can.getWidth() - dpText/2, can.getHeight() - dpText * 1.5f), 10, 10, paint);

        // The second pass draws the captions after the background, so they sit on top of it. It
        // uses the same formulas as the measuring pass, so every caption falls inside the box.
        text = String.format((Locale) null, "%s %s (Z)", history.get(0).getProvider(), DateFormatUtil.format("MM-dd HH:mm",history.get(0).getTime()));
        paint.getTextBounds(text, 0, text.length(), rect );
        // Same color value as the Z marker in the URL, here with full alpha.
        paint.setColor(0xffb2ffff);
        can.drawText(text, can.getWidth() - rect.width() - dpText, can.getHeight() - rect.top - dpText * 3, paint);

        // Reset so the letters and line offsets repeat those of the measuring loop.
        sign = 'A';
        for (int i=1;i<history.size();++i) {
            text = String.format((Locale) null, "%s %s (%c)", history.get(i).getProvider(), DateFormatUtil.format("MM-dd HH:mm",history.get(i).getTime()), sign++);
            paint.getTextBounds(text, 0, text.length(), rect);
            paint.setColor(Color.GREEN);
            can.drawText(text, can.getWidth() - rect.width() - dpText, can.getHeight() - rect.top - dpText * (sign -64 +2), paint);
        }

        return image;
    }

    /**
     * Renders a Google map in an invisible overlay window so a Bitmap can be captured without
     * showing it. Each instance is single-use: it releases itself after a snapshot, after a
     * failure, or after 10 seconds.
     */
    public static class GoogleMapSnapshot {
        private WindowManager windowManager;
        private LinearLayout layoutMapView;

        /**
         * A GoogleMapManager used internally; callers reach it through getMapManager, for example
         * to add markers or move the camera before calling snapshot.
         */
        private MapManager mapManager;

        public MapManager getMapManager() {
            return mapManager;
        }

        public GoogleMapSnapshot(Context context, int width, int height, final OnMapLoadedCallback onMapLoadedCallback) {
            try {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // A TYPE_TOAST overlay of the requested size that takes no focus or touches and
                // keeps the screen on while attached.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                        width, height, 0, 0, WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);

                mapManager = new GoogleMapManager();
                GoogleMapOptions options = new GoogleMapOptions();
                // Compass, rotation and zoom controls and gestures are turned off.
                options.compassEnabled(false);
                options.rotateGesturesEnabled(false);
                options.zoomControlsEnabled(false);
                options.zoomGesturesEnabled(false);

                final MapView mapView = ((MapView)mapManager.initialize(context, options));
                layoutMapView = new LinearLayout(context);
                layoutMapView.addView(mapView);

                // Scrolling the container one pixel past the screen width pushes the map content
                // out of sight while it still renders. A failure here is ignored.
                try {
                    // scroll the map content out of the visible area
                    layoutMapView.setScrollX(context.getResources().getDisplayMetrics().widthPixels + 1);
                } catch (Exception|Error ignored) { }

                // The view must be attached to a window to lay out and render at all.
                windowManager.addView(layoutMapView, layoutParams);

                // The lifecycle calls come after attaching; with a null state bundle the map
                // starts fresh.
                mapManager.onCreate(null);
                mapManager.onResume();

                // A safety timer releases everything after 10000 ms, even if the map never loads
                // or the caller never calls snapshot.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                },10000);

                // If getMap returns null, the call throws, the outer catch logs it, and release
                // runs at the end of the constructor.
                mapView.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        try {
                            // A normal return keeps the window alive for the caller to call
                            // snapshot. If the callback throws, the snapshot is released
                            // immediately.
                            onMapLoadedCallback.onMapLoaded(GoogleMapSnapshot.this);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                        release();
                    }
                });
                // Skips the cleanup that follows the catch blocks, which runs only when setup
                // failed.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            release();
        }

        /**
         * Each step has its own try, so one failure does not stop the rest. Calling it again, as
         * the 10-second timer may after a snapshot, or with fields still null from a failed
         * constructor, does not throw.
         */
        public void release() {
            try { mapManager.setMyLocationEnabled(false); } catch (Exception|Error ignored) { }
            try { mapManager.clear(); } catch (Exception|Error ignored) { }
            try { mapManager.onPause(); } catch (Exception|Error ignored) { }
            try { mapManager.onDestroy(); } catch (Exception|Error ignored) { }
            try { windowManager.removeView(layoutMapView); } catch (Exception|Error ignored) { }
        }

        /**
         * Requests the rendered map image. Whatever happens, the caller's callback is called
         * exactly once and the snapshot is then released.
         */
        public void snapshot(final GoogleMap.SnapshotReadyCallback snapshotReadyCallback) {
            final GoogleMap.SnapshotReadyCallback finalCallback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    try {
                        snapshotReadyCallback.onSnapshotReady(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    // Release runs after the caller's callback, even if that callback threw.
                    release();
                }
            };

            try {
                ((MapView)mapManager.getMapView()).getMap().snapshot(finalCallback);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // If the request itself failed, null is delivered through the same wrapper, so the
            // caller still hears back and resources are still freed.
            finalCallback.onSnapshotReady(null);
        }

        /**
         * Receives the ready snapshot once the map finishes loading. Implementations are expected
         * to call snapshot or release on it.
         */
        public interface OnMapLoadedCallback {
            void onMapLoaded(GoogleMapSnapshot googleMapSnapshot);
        }
    }
}
