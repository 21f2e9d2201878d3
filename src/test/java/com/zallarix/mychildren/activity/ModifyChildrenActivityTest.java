/*
 * Covers ModifyChildrenActivity: editing a child's name, phone number and photo, and a zone list
 * that is fetched on request and then used to add, delete and view zones. Tests seed the database
 * through Helper and open the screen with the child's stored MyChildren record. Requests travel as
 * started services, and runServicesUntil keeps running them until the screen shows the answer.
 * Results are read back from three places: the views, the tables (through Helper or raw SQL) and
 * today's notification history. cameraOf builds the RegistZoneActivity a started intent names and
 * reads where its map is centred.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyChildrenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Passes the stored record of this phone's child, so installAsOwnChild must have run first.
	 */
	private ModifyChildrenActivity open() {
		Intent intent = new Intent(app, ModifyChildrenActivity.class).putExtra("MY_CHILDREN", Helper.getChildren(app, Phone.DEVICE_ID));
		return Robolectric.buildActivity(ModifyChildrenActivity.class, intent).setup().get();
	}

	/**
	 * Reads the column straight from tbchildren to see exactly what is stored; the database is
	 * opened read-only and closed in finally.
	 */
	private String storedProfileImage() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Helper.getDBPath(app), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.rawQuery("select profile_image_encoded from tbchildren where children_id = ?", new String[] { Phone.DEVICE_ID });
			cursor.moveToFirst();
			String encoded = cursor.getString(0);
			cursor.close();
			return encoded;
		} finally {
			db.close();
		}
	}

	/** Runs the started services (the request there, the answer back) until the condition holds. */
	private static void runServicesUntil(Callable<Boolean> condition) throws Exception {
		// At most 50 rounds; each runs the queued services, which may queue the reply for the next
		// round, and the loop ends silently at the cap.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Phone.runStartedServices();
		}
	}

	private LinearLayout inquireZones(final ModifyChildrenActivity modify) throws Exception {
		((LinearLayout) modify.findViewById(R.id.layoutInquiryZone_01)).getChildAt(0).performClick();
		runServicesUntil(() -> modify.findViewById(R.id.layoutInquiryZone_02).getVisibility() == View.VISIBLE);
		return (LinearLayout) modify.findViewById(R.id.layoutZoneList);
	}

	/** The types of the notices logged today. */
	private ArrayList<String> notified() {
		ArrayList<String> types = new ArrayList<String>();
		// Today's date as yyyyMMdd selects the day's notification history.
		for (MyChildren.Notification notification : Helper.getNotificationDailyHistory(app, DateFormatUtil.format("yyyyMMdd", new Date()))) {
			types.add(notification.type);
		}
		return types;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static LatLng cameraOf(Intent intent) {
		// Fails at once if the intent names any other activity.
		assertEquals(RegistZoneActivity.class.getName(), intent.getComponent().getClassName());
		RegistZoneActivity map = Robolectric.buildActivity(RegistZoneActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return ((MapView) map.findViewById(R.id.google_map)).getMap().getCameraPosition().target;
	}

	@Test
	public void aChildsNameTelAndPhotoAreChangedAndTheMainListShowsTheName() throws Exception {
		Phone.installAsOwnChild();
		ActivityController<MyChildrenActivity> main = Robolectric.buildActivity(MyChildrenActivity.class).setup();
		ListView lstChildren = (ListView) main.get().findViewById(R.id.lstChildren);
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnModifyChildren).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(538116610, started.requestCode);

		ModifyChildrenActivity modify = Robolectric.buildActivity(ModifyChildrenActivity.class, started.intent).setup().get();
		((EditText) modify.findViewById(R.id.edtChildrenName)).setText("Tom");
		((EditText) modify.findViewById(R.id.edtChildrenTel)).setText("010-1234-5678");
		// Tapping the photo asks for a gallery pick; the result is a file URI of the launcher
		// icon, resolved from the working directory.
		modify.findViewById(R.id.imgProfileImage).performClick();
		Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(modify).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/ic_launcher.png"))));
		// Picking alone stores nothing; the photo is written only when the child is saved.
		assertEquals("", storedProfileImage());

		modify.onModifyChildren(null);
		ShadowLooper.idleMainLooper();
		assertEquals("The child is saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
		MyChildren tom = Helper.getChildren(app, Phone.DEVICE_ID);
		assertEquals("Tom", tom.childrenName);
		// Dashes are stripped from the number: 010-1234-5678 is stored as 01012345678.
		assertEquals("01012345678", tom.childrenTel);
		assertFalse("".equals(storedProfileImage()));

		// After a pause and resume the list is read again from the main screen, where the row must
		// now show the new name.
		main.pause().resume();
		lstChildren = (ListView) main.get().findViewById(R.id.lstChildren);
		assertEquals("Tom", text(lstChildren.getAdapter().getView(0, null, lstChildren), R.id.txtProfile));
	}

	@Test
	public void theChildsZonesAreListedAsTheyAreKeptThere() throws Exception {
		Phone.installAsOwnChild();
		// Kept so the expected description can format the same time.
		long entered = System.currentTimeMillis();
		// Bounds are passed as strings in the order min and max latitude, then min and max
		// longitude; z2 lies south of the equator, so negative values must survive the round trip.
		Helper.addZone(app, "z1", Phone.DEVICE_ID, "", "Kim's school", "1 Main St, Seoul", "37.5", "37.502", "127.0", "127.0025");
		Helper.addZone(app, "z2", Phone.DEVICE_ID, "", "Cape park", "", "-33.91", "-33.9", "18.4", "18.41");
		// An ENTER row for z1 makes its description that text plus the time; z2 has no such row.
		Helper.addLocationHistory(app, "ENTER", Phone.DEVICE_ID, "z1", entered, 37.501f, 127.001f, 0f, 10f, "", "[Kim's school] in", false);

		ModifyChildrenActivity modify = open();
		assertEquals(View.GONE, modify.findViewById(R.id.layoutInquiryZone_02).getVisibility());
		LinearLayout zoneList = inquireZones(modify);
		assertEquals(View.VISIBLE, modify.findViewById(R.id.layoutInquiryZone_02).getVisibility());
		assertEquals(2, zoneList.getChildCount());

		View school = zoneList.getChildAt(0);
		assertEquals("Kim's school", text(school, R.id.txtZoneName));
		assertEquals("1 Main St, Seoul", text(school, R.id.txtZoneAddress));
		assertEquals("[Kim's school] in (" + DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(entered)) + ")", text(school, R.id.txtZoneDescription));
		// The view button's tag holds the whole Zone, with its bounds parsed back to floats.
		MyChildren.Zone park = (MyChildren.Zone) zoneList.getChildAt(1).findViewById(R.id.btnViewZone).getTag();
		assertEquals("z2", park.zoneID);
		assertEquals(Phone.DEVICE_ID, park.childrenID);
		assertEquals("", park.wifiID);
		// A zero delta works because the stored strings parse to the same floats as these
		// literals.
		assertEquals(-33.91f, park.minLatitude, 0f);
		assertEquals(-33.9f, park.maxLatitude, 0f);
		assertEquals(18.4f, park.minLongitude, 0f);
		assertEquals(18.41f, park.maxLongitude, 0f);
		assertEquals("no latest location", text(zoneList.getChildAt(1), R.id.txtZoneDescription));
		// Asking for the list is itself logged as an INQUIRY_ZONE_LIST notice.
		assertTrue(notified().contains("INQUIRY_ZONE_LIST"));
	}

	@Test
	public void anAddedZoneIsListedAndIsAGpsZoneOfTheChild() throws Exception {
		Phone.installAsOwnChild();
		ModifyChildrenActivity modify = open();
		inquireZones(modify);
		// No zones exist yet, so the empty message shows.
		assertEquals(View.VISIBLE, modify.findViewById(R.id.txtNoneZone).getVisibility());

		// Adding chains two screens: RegistZoneActivity at once starts LocationSelectActivity, and
		// its result is handed back as if a place were picked.
		modify.onAddZone(null);
		ShadowActivity.IntentForResult add = shadowOf(modify).getNextStartedActivityForResult();
		assertEquals(538116611, add.requestCode);
		RegistZoneActivity regist = Robolectric.buildActivity(RegistZoneActivity.class, add.intent).setup().get();
		ShadowActivity.IntentForResult select = shadowOf(regist).getNextStartedActivityForResult();
		assertEquals(LocationSelectActivity.class.getName(), select.intent.getComponent().getClassName());
		assertEquals(538116615, select.requestCode);
		shadowOf(regist).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
				.putExtra("LOCATION_LATITUDE", 37.5665).putExtra("LOCATION_LONGITUDE", 126.978)
				.putExtra("LOCATION_NAME", "Home").putExtra("LOCATION_ADDRESS", "Jung-gu, Seoul"));
		// Registering goes out through the services and the screen finishes on the answer; its
		// result is then fed to the edit screen as the result of the add request.
		regist.findViewById(R.id.btnRegistZone).performClick();
		runServicesUntil(regist::isFinishing);
		assertTrue(regist.isFinishing());
		shadowOf(modify).receiveResult(add.intent, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());

		LinearLayout zoneList = (LinearLayout) modify.findViewById(R.id.layoutZoneList);
		assertEquals(1, zoneList.getChildCount());
		assertEquals("Home", text(zoneList.getChildAt(0), R.id.txtZoneName));
		assertEquals("Jung-gu, Seoul", text(zoneList.getChildAt(0), R.id.txtZoneAddress));

		// On the child: a GPS zone (no Wi-Fi ID) of its own device around the place, at least
		// LEAST_GPS_ZONE_AREA metres to each side; the location service is asked to (re)start.
		ArrayList<MyChildren.Zone> zones = Helper.getZoneList(app, Phone.DEVICE_ID, "%%");
		assertEquals(1, zones.size());
		MyChildren.Zone home = zones.get(0);
		assertEquals("", home.wifiID);
		// Each distance runs along one axis only, to minLatitude on the same longitude and to
		// maxLongitude on the same latitude; the 1 m slack absorbs rounding in the stored float
		// bounds.
		float[] distance = new float[1];
		Location.distanceBetween(37.5665, 126.978, home.minLatitude, 126.978, distance);
		assertTrue(distance[0] >= Constants.LEAST_GPS_ZONE_AREA - 1);
		Location.distanceBetween(37.5665, 126.978, 37.5665, home.maxLongitude, distance);
		assertTrue(distance[0] >= Constants.LEAST_GPS_ZONE_AREA - 1);
		// The other two bounds lie on the far side of the point, so the point is inside the box.
		assertTrue(home.maxLatitude > 37.5665 && home.minLongitude < 126.978);
		assertTrue(notified().contains("REGIST_ZONE"));
		boolean restarted = false;
		// Any broadcast with ACTION_SERVICE_RESTART counts, whatever its place among the others.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			restarted |= Constants.ACTION_SERVICE_RESTART.equals(broadcast.getAction());
		}
		assertTrue(restarted);
	}

	@Test
	public void aDeletedZoneLeavesTheList() throws Exception {
		Phone.installAsOwnChild();
		Helper.addZone(app, "z1", Phone.DEVICE_ID, "", "School", "", "37.5", "37.502", "127.0", "127.0025");
		ModifyChildrenActivity modify = open();
		LinearLayout zoneList = inquireZones(modify);

		zoneList.getChildAt(0).findViewById(R.id.btnDeleteZone).performClick();
		// The delete answer arrives as a toast.
		runServicesUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The zone is deleted.", ShadowToast.getTextOfLatestToast());
		// Advances the looper clock 500 ms so any work posted or delayed within that time has run
		// before the list is checked.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(0, zoneList.getChildCount());
		assertEquals(View.VISIBLE, modify.findViewById(R.id.txtNoneZone).getVisibility());
		assertEquals(0, Helper.getZoneList(app, Phone.DEVICE_ID, "%%").size());
		assertTrue(notified().contains("UNREGIST_ZONE"));
	}

	@Test
	public void zonesShowOnTheMapAndAZonesHistoryOpens() throws Exception {
		Phone.installAsOwnChild();
		// Two 0.02-degree boxes; the all-zones map centres on their combined middle, latitudes
		// 37.50 to 37.56 giving 37.53.
		Helper.addZone(app, "z1", Phone.DEVICE_ID, "", "School", "", "37.50", "37.52", "127.00", "127.02");
		Helper.addZone(app, "z2", Phone.DEVICE_ID, "", "Park", "", "37.54", "37.56", "127.04", "127.06");
		// One row inside z1 and one outside every zone; only the first must appear in z1's
		// history.
		Helper.addLocationHistory(app, "ENTER", Phone.DEVICE_ID, "z1", System.currentTimeMillis(), 37.51f, 127.01f, 0f, 10f, "", "[School] in", false);
		Helper.addLocationHistory(app, "NONE", Phone.DEVICE_ID, "", System.currentTimeMillis(), 37.6f, 127.1f, 0f, 10f, "", "elsewhere", false);
		ModifyChildrenActivity modify = open();
		LinearLayout zoneList = inquireZones(modify);

		modify.findViewById(R.id.btnViewWithMap).performClick();
		Intent all = shadowOf(modify).getNextStartedActivity();
		// The all-zones map takes the child's name as title, Me for this phone.
		assertEquals("Me", all.getStringExtra("TITLE"));
		assertEquals(37.53, cameraOf(all).latitude, 0.001);

		zoneList.getChildAt(0).findViewById(R.id.btnViewZone).performClick();
		Intent one = shadowOf(modify).getNextStartedActivity();
		// A single zone's title adds its kind, GPS here since its Wi-Fi ID is empty, and the
		// camera centres on the box: 127.00 to 127.02 gives 127.01.
		assertEquals("School (GPS)", one.getStringExtra("TITLE"));
		assertEquals(127.01, cameraOf(one).longitude, 0.001);

		zoneList.getChildAt(0).findViewById(R.id.btnViewZoneHistory).performClick();
		Intent history = shadowOf(modify).getNextStartedActivity();
		assertEquals(LocationHistoryActivity.class.getName(), history.getComponent().getClassName());
		LocationHistoryActivity zoneHistory = Robolectric.buildActivity(LocationHistoryActivity.class, history).setup().get();
		ArrayList<MyChildren.Location> shown = new ArrayList<MyChildren.Location>();
		android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager) zoneHistory.findViewById(R.id.viewPager);
		// Gathers rows from every page the pager holds, so the count of one covers all of them.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			ListView lstLocation = (ListView) viewPager.getChildAt(i).findViewById(R.id.lstLocation);
			for (int j = 0; j < lstLocation.getAdapter().getCount(); j++) {
				shown.add((MyChildren.Location) lstLocation.getAdapter().getItem(j));
			}
		}
		assertEquals(1, shown.size());
		assertEquals("[School] in", shown.get(0).zoneDescription);
	}
}
