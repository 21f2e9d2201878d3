/*
 * Tests LocationHistoryActivity, a day-by-day pager over one person's saved locations. Before each
 * test, five locations over four days are written for the phone registered as its own child, with
 * one day holding two points an hour apart. The activity is then opened with that child. Helpers
 * find a pager page by the start of its header, count its rows, pick a day through the date dialog
 * and wait for a started activity. The tests cover paging, showing a day's path or one point on
 * the map, deleting one location, and deleting a whole month group.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LocationHistoryActivity history;

	/** Noon (local time) of the given day, away from any day boundary. */
	private static long noon(int year, int month, int day) {
		// clear() zeroes every field not set below, seconds and milliseconds included, so one day
		// always gives the same time; the 1-based month is shifted to Calendar's 0-based month.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, 12, 0);
		return calendar.getTimeInMillis();
	}

	private void addLocation(long time, float latitude, String description) {
		// Only the time, latitude and description vary; longitude stays at 127.0 and the other
		// fields are the same for every row.
		Helper.addLocationHistory(app, "NONE", Phone.DEVICE_ID, "", time, latitude, 127.0f, 0f, 10f, "Seoul", description, false);
	}

	@Before
	public void fourDaysOfLocations() {
		Phone.installAsOwnChild();
		addLocation(noon(2022, 12, 31), 37.40f, "new year's eve");
		addLocation(noon(2023, 3, 14), 37.50f, "monday");
		addLocation(noon(2023, 3, 15), 37.51f, "tuesday noon");
		// Adding 3600000 ms puts a second point one hour after noon on the same day, so that day
		// lists two rows.
		addLocation(noon(2023, 3, 15) + 3600000, 37.53f, "tuesday one");
		addLocation(noon(2023, 4, 2), 37.60f, "april");

		Intent intent = new Intent(app, LocationHistoryActivity.class).putExtra("MY_CHILDREN", Helper.getChildren(app, Phone.DEVICE_ID));
		history = Robolectric.buildActivity(LocationHistoryActivity.class, intent).setup().get();
	}

	/** The pager's page showing the day whose header starts with the given text. */
	private View page(String date) {
		ViewPager viewPager = (ViewPager) history.findViewById(R.id.viewPager);
		// Only the pages the pager has created are its children, usually the current page and its
		// neighbours, so a day outside that window raises the AssertionError.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View page = viewPager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.txtDateFormat)).getText().toString().startsWith(date)) {
				return page;
			}
		}
		throw new AssertionError("no page of " + date);
	}

	private int count(String date) {
		return ((ListView) page(date).findViewById(R.id.lstLocation)).getAdapter().getCount();
	}

	private void pickDate(int year, int month, int day) {
		// Opens the date dialog the way the button would, with null passed as the view.
		history.onChangeDate(null);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a 0-based month, so the 1-based month is shifted back.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void waitForStartedActivity() {
		// Waits up to 500 rounds of 20 ms, about 10 s, for a start posted from another thread;
		// peek leaves the intent for the caller to take.
		for (int i = 0; i < 500 && shadowOf(history).peekNextStartedActivity() == null; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	@Test
	public void daysPageBySwipeTodayAndDatePicker() {
		pickDate(2023, 3, 15);
		// After a day is picked it is item 1, with the previous day at 0 and the next day at 2.
		assertEquals(1, ((ViewPager) history.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(2, count("2023-03-15"));
		assertEquals(1, count("2023-03-14"));
		// An empty day has zero rows and shows txtNoneLocation instead.
		assertEquals(0, count("2023-03-16"));
		assertEquals(View.VISIBLE, page("2023-03-16").findViewById(R.id.txtNoneLocation).getVisibility());

		// A swipe to the previous day, drawn frame by frame until the pager settles.
		ViewPager viewPager = (ViewPager) history.findViewById(R.id.viewPager);
		viewPager.setCurrentItem(0, true);
		for (int frame = 0; frame < 60; frame++) {
			// Each 16 ms looper step plus a draw moves the scroll animation on like a frame; 60
			// frames cover about a second.
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			history.getWindow().getDecorView().draw(new Canvas());
		}
		// After the swipe the pager re-centres, so the new day is item 1 again and the day before
		// it is now loaded.
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals(0, count("2023-03-13"));
		assertEquals(2, count("2023-03-15"));
		// The header ends with the day's location count in parentheses, which is 1 here.
		assertTrue(((TextView) page("2023-03-14").findViewById(R.id.txtDateFormat)).getText().toString().endsWith("(1)"));

		history.onToday(null);
		// Today's page shows no rows, because every saved location is in the past.
		assertEquals(0, count(DateFormatUtil.format("yyyy-MM-dd", new Date())));
	}

	private View row(String date, int position) {
		ListView lstLocation = (ListView) page(date).findViewById(R.id.lstLocation);
		// getView with a null convertView inflates a fresh row, so its buttons can be clicked
		// without laying out the list.
		return lstLocation.getAdapter().getView(position, null, lstLocation);
	}

	private LatLng cameraOf(Intent intent) {
		assertEquals(RegistZoneActivity.class.getName(), intent.getComponent().getClassName());
		RegistZoneActivity map = Robolectric.buildActivity(RegistZoneActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The camera target shows where the map was centred after setup.
		return ((MapView) map.findViewById(R.id.google_map)).getMap().getCameraPosition().target;
	}

	@Test
	public void aDaysPathAndOnePointShowOnTheMap() {
		pickDate(2023, 3, 15);
		page("2023-03-15").findViewById(R.id.btnViewDailyLocation).performClick();
		waitForStartedActivity();
		Intent daily = shadowOf(history).getNextStartedActivity();
		assertTrue(daily.getBooleanExtra("DAILY_MODE", false));
		// The daily intent has DAILY_MODE set and carries both of the day's locations; its title
		// is the child's name followed by the date.
		assertEquals(2, daily.getParcelableArrayListExtra("LOCATION_LIST").size());
		assertTrue(daily.getStringExtra("TITLE").startsWith("Me (2023-03-15"));
		LatLng target = cameraOf(daily);
		// The camera sits strictly between the day's two latitudes, 37.51 and 37.53, not on either
		// point.
		assertTrue(target.latitude > 37.51 && target.latitude < 37.53);

		// The newest location of the day comes first.
		row("2023-03-15", 0).findViewById(R.id.btnViewLocation).performClick();
		Intent one = shadowOf(history).getNextStartedActivity();
		assertEquals("tuesday one", ((MyChildren.Location) one.getParcelableExtra("LOCATION")).zoneDescription);
		// The map for one location centres exactly on that point.
		assertEquals(37.53, cameraOf(one).latitude, 0.0001);
	}

	@Test
	public void oneLocationIsDeleted() {
		pickDate(2023, 3, 15);
		row("2023-03-15", 0).findViewById(R.id.btnDeleteLocation).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("The location is deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("2023-03-15"));
		// Four of the five saved locations are left in the database.
		assertEquals(4, Helper.getLocationHistory(app, Phone.DEVICE_ID, "%%").size());
	}

	private List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		// Labels are read straight from the adapter, because the list may not have been laid out.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	@Test
	public void locationsAreGroupedByMonthAndAGroupIsDeleted() {
		history.onDeleteGroupLocation(null);
		AlertDialog grouping = ShadowAlertDialog.getLatestAlertDialog();
		// The grouping dialog keeps its positive button disabled until an option is chosen.
		assertFalse(grouping.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		shadowOf(grouping).clickOnItem(1);
		grouping.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 groups by month, and each label is the year-month with its count; the month with
		// the two-point day and the day before it shows 3.
		assertEquals(Arrays.asList("2022-12 (1)", "2023-03 (3)", "2023-04 (1)"), items(groups));
		shadowOf(groups).clickOnItem(1);
		// Choosing the second group and confirming deletes its three locations, leaving two groups
		// and two rows in the database.
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("2022-12 (1)", "2023-04 (1)"), items(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(2, Helper.getLocationHistory(app, Phone.DEVICE_ID, "%%").size());
	}
}
