/*
 * Shows one child's recorded locations, optionally limited to one zone, as day-by-day lists in a
 * three-page ViewPager. The pager's tag holds the Date of the middle page; swipes, the date picker
 * and the today button change that tag and then call onLoadLocationList, which queries Helper for
 * each day and refills each page's LocationAdapter. The whole-history and single-day map views
 * query on a worker thread behind a progress dialog, then open RegistZoneActivity with the result
 * list. Deletion works per location, or by year, month or day groups through a chain of dialogs.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.LocationAdapter;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class LocationHistoryActivity extends CommonActivity implements Constants{
	// *******************************************************************************************
	// Members
	// *******************************************************************************************

	private MyChildren myChildren;

	/**
	 * Null means all zones; queries then pass "%%" in place of a zone ID.
	 */
	private MyChildren.Zone zone;

	/**
	 * These are the page views for the day before, the tag date and the day after. They are
	 * inflated once and reused, and index 1 is kept as the visible page.
	 */
	private final View[] dailyItems = new View[3];

	// *******************************************************************************************
	// Event methods
	// *******************************************************************************************
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_history_activity);

		// Activity parameters.
		myChildren = getIntent().getParcelableExtra("MY_CHILDREN");
		// MY_CHILDREN must be present because its fields are used without checks; ZONE may be
		// absent.
		zone = getIntent().getParcelableExtra("ZONE");

		// Initialize ViewPager.
		initViewPager();

		// Inform change date.
		toasting(R.string.change_date_inform, Toast.LENGTH_LONG);

		// Fill in adapters.
		onLoadLocationList(true);

		// Initialize AdView (ADMOB).
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
		LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
		layoutADMOB.addView(adView);

		// Ads are requested only on Gingerbread or later; below that the banner view is added but
		// never loads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	protected void onDestroy() {
		// Clear AdView. (ADMOB)
		LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
		// The banner is the first child added in onCreate. A missing layout gives a null view
		// whose exception is caught, so teardown still reaches super.onDestroy.
		AdView adView = layoutADMOB == null ? null : (AdView)layoutADMOB.getChildAt(0);
		try {
			adView.destroy();
		} catch (Exception e){}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Reloads all three pages whenever the screen returns to the foreground, so changes made
		// elsewhere show up.
		super.onResume();
		// Fill in adapters.
		onLoadLocationList(true);
	}

	/**
	 * Resets the tag to now; the pager stays on page 1, so only the dates and contents change.
	 */
	public void onToday(@SuppressWarnings("unused") View view) {
		// Change ViewPager date.
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setTag(new Date());
		// Fill in adapters.
		onLoadLocationList(true);
	}

	/**
	 * Loads the whole history rather than one day, starting the query only once the progress
	 * dialog is showing, and opens the map with DAILY_MODE false.
	 */
	public void onViewWithMap(@SuppressWarnings("unused") View view) {
		// Initialize progress.
		final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null,
				getString(R.string.wait_message), true, true, null);
		simpleProgress.show(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						ArrayList<MyChildren.Location> locationList = Helper.getLocationHistory(LocationHistoryActivity.this, myChildren.childrenID,
								zone == null ? "%%" : zone.zoneID);
						// On an empty result the toast is posted through the root view, because
						// this code runs on the worker thread.
						if (locationList.size() == 0){
							simpleProgress.hide();
							getRootView().post(new Runnable(){
								@Override
								public void run() {
									toasting(R.string.none_location_history, Toast.LENGTH_LONG);
								}
							});
						}else {
							// Open map activity.
							String title = zone == null ? myChildren.childrenName : String.format((java.util.Locale) null,
									"%s (%s)", myChildren.childrenName, zone.name);
							Intent intent = new Intent(LocationHistoryActivity.this, RegistZoneActivity.class);
							intent.putExtra("TITLE", title);
							intent.putExtra("LOCATION_LIST", locationList);
							intent.putExtra("DAILY_MODE", false);
							startActivity(intent);
							simpleProgress.hide();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * First dialog of the group delete: the user picks year, month or day grouping, and the delete
	 * button stays disabled until a choice is checked.
	 */
	public void onDeleteGroupLocation(@SuppressWarnings("unused") View view) {
		final String menuItems[] = new String[] {
				getString(R.string.delete_group_location_by_year),
				getString(R.string.delete_group_location_by_month),
				getString(R.string.delete_group_location_by_day)
		};
		final AlertDialog dialog = new AlertDialog
				.Builder(LocationHistoryActivity.this)
				.setTitle(Html.fromHtml(
						String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
								getString(R.string.delete_group_location_title),
								getString(R.string.delete_group_location_message))))
				.setSingleChoiceItems(menuItems, -1, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This enables the positive button as soon as any item is checked.
						int idxSelect = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(idxSelect >= 0);
					}
				})
				.setPositiveButton(R.string.delete_group_location_statistics, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
						int idxSelect = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						// The choice is matched by label text, not index, and mapped to a pattern;
						// by month, for example, passes "%Y%m". If no label matches, only the
						// middle page is reloaded.
						if (getString(R.string.delete_group_location_by_year).equals(menuItems[idxSelect]))
							showDeleteGroupLocation("%Y");
						else if (getString(R.string.delete_group_location_by_month).equals(menuItems[idxSelect]))
							showDeleteGroupLocation("%Y%m");
						else if (getString(R.string.delete_group_location_by_day).equals(menuItems[idxSelect]))
							showDeleteGroupLocation("%Y%m%d");
						else
							onLoadLocationList(false);
					}})
					.setNegativeButton(R.string.delete_group_location_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
								@SuppressWarnings("unused") int which) {
							onLoadLocationList(false);
						}
					})
					.setCancelable(false).show();
		// The button can only be reached after show(), and no item starts checked because -1 was
		// passed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Lists the child's location groups for the given pattern in ascending order, across all zones
	 * because zone is not passed, each with its record count. Checked groups are deleted through
	 * Helper.delLocationGroup, then the method calls itself with the same pattern to show what
	 * remains.
	 */
	public void showDeleteGroupLocation(final String groupHints){
		final ArrayList<MyChildren.Location.Group> locationGroup =
				Helper.getLocationGroup(this, myChildren.childrenID,
						groupHints, "asc");
		Spanned items[] = new Spanned[locationGroup.size()];
		for (int idxGroup = 0; idxGroup < locationGroup.size(); idxGroup++) {
			String tmpHints = locationGroup.get(idxGroup).hints;
			// The hint is split by length into year, month and day; for example "12345678" shows
			// as "1234-56-78", "123456" as "1234-56", and a hint shorter than 4 characters shows
			// as empty.
			String dispHints = (tmpHints.length() >= 4 ? tmpHints.substring(0, 4) : "") +
					(tmpHints.length() >= 6 ? "-" + tmpHints.substring(4, 6) : "") +
					(tmpHints.length() >= 8 ? "-" + tmpHints.substring(6, 8) : "");
			items[idxGroup] = Html.fromHtml(String.format((java.util.Locale) null, "<small>%s (%d)</small>",
					dispHints, locationGroup.get(idxGroup).count));
		}
		// With no groups, a message dialog appears whose only button reloads the middle page.
		if (locationGroup.size() == 0){
			new AlertDialog.Builder(this)
			.setTitle(Html.fromHtml(
					String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
							getString(R.string.delete_group_location_title),
							getString(R.string.delete_group_location_delete_message))))
							.setMessage(R.string.delete_group_location_no_data)
							.setNegativeButton(R.string.delete_group_location_cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
									onLoadLocationList(false);
								}
							}).setCancelable(false).show();
		}else{
			// The dialog toggles entries of this array in place, so both listeners read the
			// current selection from it.
			final boolean[] checkedItems = new boolean[items.length];
			new AlertDialog.Builder(this)
			.setTitle(Html.fromHtml(
					String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
							getString(R.string.delete_group_location_title),
							getString(R.string.delete_group_location_delete_message))))
							.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener(){
								@Override
								public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which, @SuppressWarnings("unused") boolean bchk) {
									// The delete button stays enabled only while at least one box
									// is checked.
									boolean leastOneInvite = false;
									for (int i = 0; i < checkedItems.length; i++){
										if (checkedItems[i] == true){
											leastOneInvite = true;
											break;
										}}
									((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(leastOneInvite);
								}
							}).setPositiveButton(R.string.delete_group_location_delete_ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
									// Index i of checkedItems matches index i of locationGroup,
									// because items were built in the same order.
									for (int i = 0; i < checkedItems.length; i++){
										if (checkedItems[i] == true){
											String hintsCondition = locationGroup.get(i).hints;
											Helper.delLocationGroup(LocationHistoryActivity.this, myChildren.childrenID,
													groupHints, hintsCondition);
										}}
									// Rebuilding from the database drops the deleted groups; if
									// none remain, the no-data dialog appears.
									showDeleteGroupLocation(groupHints);
								}
							}).setNegativeButton(R.string.delete_group_location_cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
										@SuppressWarnings("unused") int which) {
									// Cancel returns to the grouping choice instead of closing the
									// flow.
									onDeleteGroupLocation(null);
								}
							}).setCancelable(false).show().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	/**
	 * The view is a page's daily-map button, whose tag onLoadLocationList set to a record's
	 * registTimeMillis; the method turns that tag back into a yyyyMMdd day key and maps that day
	 * with DAILY_MODE true.
	 */
	public void onViewDailyLocation(final View view) {
		// Initialize progress.
		final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null,
				getString(R.string.wait_message), true, true, null);
		simpleProgress.show(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(@SuppressWarnings("unused") DialogInterface dialog) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						// The tag holds a Long, so toString followed by parseLong recovers the
						// milliseconds.
						long registTimeMillis = Long.parseLong(view.getTag().toString());
						String yyyyMMdd = DateFormatUtil.format("yyyyMMdd", new Date(registTimeMillis));
						String yyyyMMddDisplay = DateFormatUtil.format(getString(R.string.date_format_display), new Date(registTimeMillis));
						ArrayList<MyChildren.Location> locationList = Helper.getLocationDailyHistory(LocationHistoryActivity.this, myChildren.childrenID,
								zone == null ? "%%" : zone.zoneID, yyyyMMdd);
						if (locationList.size() == 0){
							simpleProgress.hide();
							getRootView().post(new Runnable(){
								@Override
								public void run() {
									toasting(R.string.none_location_history, Toast.LENGTH_LONG);
								}
							});
						}else {
							// Open map activity.
							String title = zone == null ? String.format((java.util.Locale) null, "%s (%s)",
									myChildren.childrenName, yyyyMMddDisplay) : String.format((java.util.Locale) null,
											"%s (%s, %s)", myChildren.childrenName, zone.name, yyyyMMddDisplay);
							Intent intent = new Intent(LocationHistoryActivity.this, RegistZoneActivity.class);
							intent.putExtra("TITLE", title);
							intent.putExtra("LOCATION_LIST", locationList);
							intent.putExtra("DAILY_MODE", true);
							startActivity(intent);
							simpleProgress.hide();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Opens a date picker at the pager's date. getYear counts from 1900 and getMonth is
	 * zero-based, which is the month form DatePickerDialog uses.
	 */
	public void onChangeDate(@SuppressWarnings("unused") View view) {
		final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		Date date = (Date) viewPager.getTag();

		@SuppressWarnings("deprecation")
		int year = date.getYear() + 1900;
		@SuppressWarnings("deprecation")
		int month = date.getMonth();
		@SuppressWarnings("deprecation")
		int day = date.getDate();
		new DatePickerDialog(LocationHistoryActivity.this,
				new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(@SuppressWarnings("unused") DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				@SuppressWarnings("deprecation")
				Date date = new Date();
				// Day 1 first, so a month shorter than today's day does not roll over into the next.
				date.setDate(1);
				// The setters take the year minus 1900 and a zero-based month; the time of day
				// stays that of now.
				date.setYear(year - 1900);
				date.setMonth(monthOfYear);
				date.setDate(dayOfMonth);
				viewPager.setTag(date);

				// Fill in adapters.
				onLoadLocationList(true);
			}
		}, year, month, day).show();
	}

	/**
	 * The view's tag must be a MyChildren.Location; the map opens for that single point through
	 * the LOCATION extra instead of a list.
	 */
	public void onViewLocation(View view) {
		MyChildren.Location location = (MyChildren.Location) view.getTag();

		// Open map activity.
		String title = zone == null ? String.format((java.util.Locale) null, "%s (%s)",
				myChildren.childrenName, location.zoneDescription) : String.format((java.util.Locale) null,
						"%s (%s, %s)", myChildren.childrenName, zone.name, location.zoneDescription);
		Intent intent = new Intent(LocationHistoryActivity.this, RegistZoneActivity.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("LOCATION", location);
		startActivity(intent);
	}

	public void onDeleteLocation(View view) {
		MyChildren.Location location = (MyChildren.Location) view.getTag();

		// Deletes by child ID and timestamp string; only on success is the middle page reloaded,
		// keeping its scroll position.
		boolean removed = Helper.delLocation(this, location.childrenID, Long.toString(location.registTimeMillis));
		toasting(removed ? R.string.delete_location_succ : R.string.delete_location_fail, Toast.LENGTH_LONG);
		if (removed)
			onLoadLocationList(false);
	}

	// Three pages: previous day, current day, next day; the middle page is kept selected.
	public void initViewPager() {
		// Each page gets its own empty LocationAdapter, and onLoadLocationList later replaces that
		// adapter's items in place.
		LayoutInflater inflater =
				LayoutInflater.from(this);
		for (int idxDailyItem = 0; idxDailyItem < dailyItems.length; idxDailyItem++){
			dailyItems[idxDailyItem] = inflater.inflate(R.layout.location_daily_item, null);
			ArrayList<MyChildren.Location> locationList = new ArrayList<MyChildren.Location>();
			LocationAdapter locationAdapter = new LocationAdapter(this, locationList, false);
			((ListView)dailyItems[idxDailyItem].findViewById(R.id.lstLocation)).setAdapter(locationAdapter);
		}

		final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		// The tag starts at today and always names the date of page 1.
		viewPager.setTag(new Date());
		viewPager.setAdapter(new PagerAdapter(){
			@Override
			public Object instantiateItem(View pager, int position) {
				((ViewPager)pager).addView(dailyItems[position], 0);
				return dailyItems[position];
			}
			@Override
			public int getCount() {
				return dailyItems.length;
			}
			@Override
			public void destroyItem(View pager, int position, Object view) {
				((ViewPager)pager).removeView((View)view);
			}
			@Override
			public boolean isViewFromObject(View view, Object obj) {
				return view == obj;
			}
			@Override
			public void finishUpdate(@SuppressWarnings("unused") View container) {
			}

			@Override
			public void restoreState(@SuppressWarnings("unused") Parcelable state,
					@SuppressWarnings("unused") ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// No state is saved, because page contents are rebuilt from the date tag.
				return null;
			}

			@Override
			public void startUpdate(@SuppressWarnings("unused") View container) {}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				// This acts only once scrolling settles. Landing on page 0 or 2 shifts the tag by
				// one day back or forward, jumps to page 1 without animation and reloads every
				// page, which makes the pager seem endless.
				if (state == ViewPager.SCROLL_STATE_IDLE){
					if (viewPager.getCurrentItem() != 1){
						// Change date.
						Date originDate = (Date) viewPager.getTag();
						// On page 2 the offset is (2-1)*1000*60*60*24 = 86,400,000 ms, computed in
						// int and within range; on page 0 it is the negative of that.
						Date date = new Date(originDate.getTime()
								+ (viewPager.getCurrentItem() - 1) * 1000 * 60 * 60 * 24);
						viewPager.setTag(date);
						viewPager.setCurrentItem(1, false);
						// Fill in adapters.
						onLoadLocationList(true);
					}
				}
			}
			@Override
			public void onPageScrolled(@SuppressWarnings("unused") int position,
					@SuppressWarnings("unused") float positionOffset,
					@SuppressWarnings("unused") int positionOffsetPixels) {}
			@Override
			public void onPageSelected(@SuppressWarnings("unused") int position) {
			}
		});
		// Starting on the middle page allows swipes in both directions.
		viewPager.setCurrentItem(1, false);
	}

	// Refresh mode reloads all pages, otherwise only the middle page.
	public void onLoadLocationList(boolean refreshMode){
		// Refresh mode loads indices 0 to 2; otherwise only index 1 is loaded.
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		Date originDate = (Date) viewPager.getTag();
		for (int idxDailyItem = refreshMode ? 0 : 1; idxDailyItem
				< (refreshMode ? dailyItems.length : 2); idxDailyItem++){
			// Page index minus 1 is the day offset in fixed 24-hour steps: index 0 is the day
			// before the tag date and index 2 the day after.
			Date date = new Date(originDate.getTime()
					+ (idxDailyItem - 1) * 1000 * 60 * 60 * 24);
			@SuppressWarnings("unchecked")
			ArrayList<MyChildren.Location> locationList = Helper.getLocationDailyHistory(this,
					myChildren.childrenID,
					zone == null ? "%%" : zone.zoneID,
							DateFormatUtil.format("yyyyMMdd", date).toString());
			ListView lstLocation = (ListView) dailyItems[idxDailyItem].findViewById(R.id.lstLocation);
			LocationAdapter locationAdapter = (LocationAdapter) lstLocation.getAdapter();
			TextView txtNoneLocation = (TextView) dailyItems[idxDailyItem].findViewById(R.id.txtNoneLocation);
			Button btnViewDailyLocation = (Button) dailyItems[idxDailyItem].findViewById(R.id.btnViewDailyLocation);
			if (locationList.size() == 0){
				btnViewDailyLocation.setVisibility(View.INVISIBLE);
				txtNoneLocation.setVisibility(View.VISIBLE);
				lstLocation.setVisibility(View.GONE);
			}else{
				// Tagging the button with the first record's time lets onViewDailyLocation recover
				// the day.
				btnViewDailyLocation.setTag(locationList.get(0).registTimeMillis);
				btnViewDailyLocation.setVisibility(View.VISIBLE);
				txtNoneLocation.setVisibility(View.GONE);
				lstLocation.setVisibility(View.VISIBLE);
			}
			// The adapter's own list is cleared and refilled, so the same adapter stays attached
			// to the ListView.
			locationAdapter.getItems().clear();
			locationAdapter.getItems().addAll(locationList);
			locationAdapter.notifyDataSetChanged();
			// Only a full refresh scrolls back to the top, so a single delete keeps the user's
			// place.
			if (refreshMode)
				lstLocation.setSelection(0);
			TextView txtDateFormat = (TextView) dailyItems[idxDailyItem].findViewById(R.id.txtDateFormat);
			// The header shows the formatted date and the number of records now in the adapter,
			// for example "(3)" for three.
			txtDateFormat.setText(Html.fromHtml(String.format((java.util.Locale) null, "%s (%d)",
					DateFormatUtil.format(getString(R.string.date_format_display), date), locationAdapter.getItems().size())));
		}
	}
}
