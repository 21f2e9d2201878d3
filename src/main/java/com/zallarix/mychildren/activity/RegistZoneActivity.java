package com.zallarix.mychildren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map screen. With MY_CHILDREN it adds a GPS zone to that child: the place is picked with
 * LocationSelectActivity, the zone is the rectangle reaching LEAST_GPS_ZONE_AREA metres from it on
 * each side, RegistZoneImpl stores it on the child and the child's zones come back as ZONE_LIST.
 * Otherwise it shows ZONE_LIST, ZONE, LOCATION_LIST (DAILY_MODE joins the day's locations into a
 * path), LOCATION or PERSON (ImHere/SOS tracking: the person's place, asked again with
 * SOSLocationImpl every AUTO_SOS_LOCATION_REFRESH_TIME).
 */
public class RegistZoneActivity extends CommonActivity implements Constants {
	private MapManager mapManager;
	private MyChildren myChildren;

	/**
	 * The zone picked in add mode, shown until it is registered.
	 */
	private MyChildren.Zone zone;

	/**
	 * The person followed in PERSON mode; its latest location is the last of locationHistory.
	 */
	private MyChildren.Person person;
	private PushRequester.RequestContext personRequest;
	private final Runnable personRefresh = new Runnable() {
		@Override
		public void run() {
			requestPersonLocation();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_zone_activity);
		mapManager = new GoogleMapManager();

		if (mapManager.checkAvailable(this)) {
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText(getIntent().getStringExtra("TITLE"));

			FrameLayout layoutMapView = (FrameLayout) findViewById(R.id.layoutMapView);
			layoutMapView.addView(mapManager.initialize(this, new GoogleMapOptions()));
			mapManager.setID(R.id.google_map);
			mapManager.onCreate(savedInstanceState);
			mapManager.onResume();
			mapManager.setMyLocationEnabled(true);

			myChildren = getIntent().getParcelableExtra("MY_CHILDREN");
			ArrayList<MyChildren.Zone> zoneList = getIntent().getParcelableArrayListExtra("ZONE_LIST");
			MyChildren.Zone oneZone = getIntent().getParcelableExtra("ZONE");
			ArrayList<MyChildren.Location> locationList = getIntent().getParcelableArrayListExtra("LOCATION_LIST");
			MyChildren.Location location = getIntent().getParcelableExtra("LOCATION");
			person = getIntent().getParcelableExtra("PERSON");

			if (myChildren != null) {
				Intent intent = new Intent(this, LocationSelectActivity.class);
				intent.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
				startActivityForResult(intent, REQUEST_CODE_IS_LOCATION_SELECT);
			} else if (zoneList != null) {
				showZoneList(zoneList);
			} else if (oneZone != null) {
				zoneList = new ArrayList<MyChildren.Zone>();
				zoneList.add(oneZone);
				showZoneList(zoneList);
			} else if (locationList != null) {
				showLocationList(locationList, getIntent().getBooleanExtra("DAILY_MODE", false));
			} else if (location != null) {
				locationList = new ArrayList<MyChildren.Location>();
				locationList.add(location);
				showLocationList(locationList, false);
			} else if (person != null) {
				txtTitle.setText(person.name);
				showPerson();
				commonHandler.postDelayed(personRefresh, AUTO_SOS_LOCATION_REFRESH_TIME);
			}
		}
	}

	@Override
	protected void onDestroy() {
		commonHandler.removeCallbacks(personRefresh);
		if (personRequest != null) {
			// Ends the wait, which unregisters the answer's receiver.
			personRequest.waitThread.interrupt();
		}
		FrameLayout layoutMapView = (FrameLayout) findViewById(R.id.layoutMapView);
		if (layoutMapView != null && mapManager.getMapView() != null) {
			mapManager.setMyLocationEnabled(false);
			mapManager.clear();
			layoutMapView.removeView(mapManager.getMapView());
			mapManager.onPause();
			mapManager.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE_IS_LOCATION_SELECT) {
			// No place picked, no zone to add.
			if (resultCode != RESULT_OK) {
				finish();
				return;
			}
			double latitude = intent.getDoubleExtra("LOCATION_LATITUDE", 0);
			double longitude = intent.getDoubleExtra("LOCATION_LONGITUDE", 0);
			// A degree of latitude is about 111,320 m; a degree of longitude that times cos(latitude).
			double latitudeSpan = LEAST_GPS_ZONE_AREA / 111320.0;
			double longitudeSpan = LEAST_GPS_ZONE_AREA / (111320.0 * Math.cos(Math.toRadians(latitude)));

			zone = new MyChildren.Zone();
			zone.childrenID = myChildren.childrenID;
			zone.wifiID = "";
			zone.name = intent.getStringExtra("LOCATION_NAME");
			zone.address = intent.getStringExtra("LOCATION_ADDRESS");
			zone.minLatitude = (float) (latitude - latitudeSpan);
			zone.maxLatitude = (float) (latitude + latitudeSpan);
			zone.minLongitude = (float) (longitude - longitudeSpan);
			zone.maxLongitude = (float) (longitude + longitudeSpan);

			ArrayList<MyChildren.Zone> zoneList = new ArrayList<MyChildren.Zone>();
			zoneList.add(zone);
			showZoneList(zoneList);
			findViewById(R.id.btnRegistZone).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the picked zone to the child (RegistZoneImpl); its answer, the child's zones, is returned
	 * to the caller as ZONE_LIST.
	 */
	public void onRegistZone(View view) throws JSONException {
		final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
		if ("".equals(myPushRegistrationID)) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			return;
		}

		long messageID = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MESSAGE_ID", messageID);
		jsonObject.put("PROCESSOR", "RegistZoneImpl");
		jsonObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));
		jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
		jsonObject.put("NAME", zone.name);
		jsonObject.put("ADDRESS", zone.address);
		jsonObject.put("MIN_LATITUDE", Float.toString(zone.minLatitude));
		jsonObject.put("MAX_LATITUDE", Float.toString(zone.maxLatitude));
		jsonObject.put("MIN_LONGITUDE", Float.toString(zone.minLongitude));
		jsonObject.put("MAX_LONGITUDE", Float.toString(zone.maxLongitude));

		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", jsonObject.toString(), this, commonHandler, this.myChildren.pushRegistrationID, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
				if (!deliveryMessage) {
					toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
				} else if (noResponse) {
					toasting(R.string.no_response, Toast.LENGTH_LONG);
				} else {
					try {
						Intent intent = new Intent();
						intent.putExtra("ZONE_LIST", getZoneList(new JSONObject(responseString).getString("ZONE_LIST")));
						setResult(RESULT_OK, intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}

	/**
	 * Decodes a ZONE_LIST as InquiryZoneListImpl writes it, with each zone's latest ENTER/LEAVE
	 * location stored here.
	 */
	private ArrayList<MyChildren.Zone> getZoneList(String zoneListEncoded) throws Exception {
		JSONArray responseArray = new JSONArray(Util.decompress(Base64.decode(zoneListEncoded)));
		ArrayList<MyChildren.Zone> zoneList = new ArrayList<MyChildren.Zone>();
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject zoneObject = responseArray.getJSONObject(i);
			MyChildren.Zone zone = new MyChildren.Zone();
			zone.zoneID = zoneObject.getString("ZI");
			zone.childrenID = zoneObject.getString("CI");
			zone.wifiID = zoneObject.getString("WI");
			zone.name = zoneObject.getString("N");
			zone.address = zoneObject.getString("A");
			zone.minLatitude = Float.parseFloat(zoneObject.getString("LA1"));
			zone.maxLatitude = Float.parseFloat(zoneObject.getString("LA2"));
			zone.minLongitude = Float.parseFloat(zoneObject.getString("LO1"));
			zone.maxLongitude = Float.parseFloat(zoneObject.getString("LO2"));
			zone.latestLocation = Helper.getLatestZoneLocation(this, zone.childrenID, zone.zoneID);
			zoneList.add(zone);
		}
		return zoneList;
	}

	/**
	 * Each zone as its rectangle with a marker (name, address) in the middle.
	 */
	public void showZoneList(ArrayList<MyChildren.Zone> zoneList) {
		List<double[]> allCorners = new ArrayList<double[]>();
		for (MyChildren.Zone zone : zoneList) {
			List<double[]> corners = new ArrayList<double[]>();
			corners.add(new double[] { zone.minLatitude, zone.minLongitude });
			corners.add(new double[] { zone.minLatitude, zone.maxLongitude });
			corners.add(new double[] { zone.maxLatitude, zone.maxLongitude });
			corners.add(new double[] { zone.maxLatitude, zone.minLongitude });
			// GoogleMapManager.addPolygon takes the fill colour first, then the stroke colour.
			mapManager.addPolygon(corners, 0x2000B3FE, 0x8000B3FE, 2f);
			Object marker = mapManager.addMarker(zone.name, zone.address
				, (zone.minLatitude + zone.maxLatitude) / 2, (zone.minLongitude + zone.maxLongitude) / 2, 210.0f);
			if (allCorners.size() == 0) mapManager.showInfoWindow(marker);
			allCorners.addAll(corners);
		}
		showAll(allCorners);
	}

	/**
	 * Each location as a marker (zone description, time); in daily mode a line joins them in their
	 * order, which is the day's path.
	 */
	public void showLocationList(ArrayList<MyChildren.Location> locationList, boolean dailyMode) {
		List<double[]> path = new ArrayList<double[]>();
		for (MyChildren.Location location : locationList) {
			Object marker = mapManager.addMarker(location.zoneDescription
				, DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.registTimeMillis))
				, location.latitude, location.longitude, 330.0f);
			if (path.size() == 0) mapManager.showInfoWindow(marker);
			path.add(new double[] { location.latitude, location.longitude });
		}
		if (dailyMode) {
			mapManager.addPolyLine(path, 0xC0E53935, 4f);
		}
		showAll(path);
	}

	/**
	 * The person's latest location: a marker (name and time, address) in its accuracy circle.
	 */
	private void showPerson() {
		MyChildren.Person.Location location = person.locationHistory.get(person.locationHistory.size() - 1);
		mapManager.clear();
		mapManager.addCircle(location.latitude, location.longitude, location.accuracy, 0x2000B3FE, 0x8000B3FE, 1.0f);
		Object marker = mapManager.addMarker(String.format((Locale) null, "%s (%s)", person.name, DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.registTimeMillis)))
			, location.address, location.latitude, location.longitude, 0.0f);
		mapManager.showInfoWindow(marker);
		List<double[]> points = new ArrayList<double[]>();
		points.add(new double[] { location.latitude, location.longitude });
		showAll(points);
	}

	/**
	 * Asks the person's phone where it is now (SOSLocationImpl); a known place is shown, and the
	 * next question follows AUTO_SOS_LOCATION_REFRESH_TIME after each answer or failure.
	 */
	private void requestPersonLocation() {
		long messageID = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", "SOSLocationImpl");
			jsonObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", GCMIntentService.getRegistrationID(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		personRequest = PushRequester.getDefault().request(messageID, "REQUEST_MESSAGE", jsonObject.toString(), this, person.pushRegistrationID, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(final boolean result, final boolean smsFallback, final String responseMessage) {
				commonHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) return;
						try {
							if (result && !smsFallback) {
								JSONObject responseJSONObject = new JSONObject(responseMessage);
								MyChildren.Person.Location location = new MyChildren.Person.Location();
								location.personID = person.personID;
								location.registTimeMillis = responseJSONObject.getLong("REGIST_TIME_MILLIS");
								location.latitude = (float) responseJSONObject.getDouble("LATITUDE");
								location.longitude = (float) responseJSONObject.getDouble("LONGITUDE");
								location.altitude = (float) responseJSONObject.getDouble("ALTITUDE");
								location.accuracy = (float) responseJSONObject.getDouble("ACCURACY");
								location.address = "";
								// -1 is a phone without a location.
								if (location.registTimeMillis != -1 && location.latitude != -1 && location.longitude != -1) {
									person.locationHistory.add(location);
									showPerson();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						commonHandler.postDelayed(personRefresh, AUTO_SOS_LOCATION_REFRESH_TIME);
					}
				});
			}
		});
	}

	/**
	 * Moves the camera over all the points, with a tenth of their span (at least 0.001 degrees) to
	 * spare, so that a single point is not shown at the maximum zoom.
	 */
	private void showAll(List<double[]> points) {
		if (points.size() == 0) return;
		double minLatitude = 90, maxLatitude = -90, minLongitude = 180, maxLongitude = -180;
		for (double[] point : points) {
			minLatitude = Math.min(minLatitude, point[0]);
			maxLatitude = Math.max(maxLatitude, point[0]);
			minLongitude = Math.min(minLongitude, point[1]);
			maxLongitude = Math.max(maxLongitude, point[1]);
		}
		final double margin = Math.max(0.001, Math.max(maxLatitude - minLatitude, maxLongitude - minLongitude) / 10);
		final double[] bounds = { minLatitude - margin, minLongitude - margin, maxLatitude + margin, maxLongitude + margin };
		// Posted so that the map view has its size when the bounds are fitted.
		mapManager.getMapView().post(new Runnable() {
			@Override
			public void run() {
				mapManager.moveCamera(bounds[0], bounds[1], bounds[2], bounds[3], 0);
			}
		});
	}
}
