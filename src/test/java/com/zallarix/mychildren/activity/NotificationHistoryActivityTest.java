/*
 * Seeds notifications by two routes: two for today through NotificationCenter.notify, and one for
 * the day before written straight to Helper with its own yyyyMMdd day key and timestamp. It then
 * opens the history screen from the main activity's handler and checks what the pager's pages
 * list. The list helper finds a page by the date text it shows, so the checks do not depend on
 * page order inside the ViewPager. The date picker's confirm must move the chosen day into the
 * pager's tag before the last checks run.
 */
package com.zallarix.mychildren.activity;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void todaysNoticesByTypeAndOtherDaysByDate() {
		Phone.install();
		NotificationCenter.notify(app, NotificationCenter.TYPE.ZONE_ENTER, "Tom entered School", "Tom entered School", false);
		NotificationCenter.notify(app, NotificationCenter.TYPE.WIFI_OFF, "Wi-Fi turned off", "Wi-Fi turned off", false);
		// 24 * 3600 * 1000 is 86,400,000 ms, so this is exactly one day before now.
		Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
		// Goes around NotificationCenter so the row can carry a past day key and time instead of
		// the current one.
		Helper.addNotification(app, "SOS_LOCATION", "SOS from Tom", "SOS from Tom", DateFormatUtil.format("yyyyMMdd", yesterday), yesterday.getTime());

		// The main screen's button opens the history.
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		main.onNotificationHistory(null);
		// Under Robolectric the handler only records the intent, so the history activity is built
		// from it and gets the same extras.
		Intent intent = shadowOf(main).getNextStartedActivity();
		NotificationHistoryActivity history = Robolectric.buildActivity(NotificationHistoryActivity.class, intent).setup().get();
		// The toast is posted, so it can only be read after the main looper has run.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.notification_history_change_date_inform), ShadowToast.getTextOfLatestToast());

		// Today: newest first, each with its type's icon; yesterday waits on the page a swipe shows.
		ListView today = list(history, new Date());
		// Two, because only the two notify calls fall on today; yesterday's row lives on another
		// page.
		assertEquals(2, today.getAdapter().getCount());
		View row = today.getAdapter().getView(0, null, today);
		// Position 0 holds the later notify call, which shows that the newest row comes first.
		assertEquals("Wi-Fi turned off", ((TextView) row.findViewById(R.id.txtTickerText)).getText().toString());
		// getCreatedFromResId compares the resource the icon was loaded from, not the image
		// itself.
		assertEquals(R.drawable.ic_notification_type_wifi, shadowOf(((ImageView) row.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
		// Yesterday's page is already a pager child before any swipe, or list would throw.
		assertEquals("SOS from Tom", ((TextView) list(history, yesterday).getAdapter().getView(0, null, today).findViewById(R.id.txtTickerText)).getText().toString());

		// Another day picked by date becomes the middle page.
		history.onChangeDate(null);
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(yesterday);
		// Calendar.MONTH is zero-based, which is what updateDate expects, so it is passed
		// unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's listener finish its work before the pager is read.
		ShadowLooper.idleMainLooper();
		ViewPager viewPager = (ViewPager) history.findViewById(R.id.viewPager);
		// Only the day part is compared, since the tag's Date may carry a different time of day.
		assertEquals(DateFormatUtil.format("yyyyMMdd", yesterday), DateFormatUtil.format("yyyyMMdd", (Date) viewPager.getTag()));
		// After the change the page for yesterday is found again and still holds its single row.
		assertEquals(1, list(history, yesterday).getAdapter().getCount());
	}

	/** The notice list of the pager's page that shows the day. */
	private static ListView list(NotificationHistoryActivity history, Date day) {
		// Walks only the pager's current children, so a day is found only if its page has been
		// created.
		ViewPager viewPager = (ViewPager) history.findViewById(R.id.viewPager);
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View page = viewPager.getChildAt(i);
			// Matching by prefix lets the page text carry more after the yyyy-MM-dd date.
			if (((TextView) page.findViewById(R.id.txtDateFormat)).getText().toString().startsWith(DateFormatUtil.format("yyyy-MM-dd", day))) {
				return (ListView) page.findViewById(R.id.lstNotification);
			}
		}
		// Fails with the day in the message instead of returning null to the caller.
		throw new AssertionError("no page of " + day);
	}
}
