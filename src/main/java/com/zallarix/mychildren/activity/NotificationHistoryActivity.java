/*
 * Shows a day-by-day history of notifications in a three-page swipeable pager: the middle page
 * always holds the selected date, and the outer pages hold the day before and the day after. The
 * selected date is kept as a Date in the ViewPager's tag. onToday, the date picker and the swipe
 * listener each replace that tag and then call onLoadNotificationList. That method reads the tag,
 * asks Helper for each page's day, and refills the adapters that initViewPager created once. A
 * banner ad is added to the layout when the activity is created and destroyed when it is torn
 * down.
 */
package com.zallarix.mychildren.activity;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.NotificationAdapter;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class NotificationHistoryActivity extends CommonActivity implements Constants {
    /**
     * Three page views reused for the whole activity lifetime: index 0 is the previous day, 1 the
     * selected day, 2 the next day. Each holds a ListView whose NotificationAdapter owns the list
     * that every load clears and refills.
     */
    private final View[] dailyItems = new View[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_history_activity);

        // Must run before the first load, because onLoadNotificationList reads the Date tag and
        // the page views that initViewPager sets up.
        initViewPager();

        toasting(R.string.notification_history_change_date_inform, Toast.LENGTH_LONG);
        onLoadNotificationList(true);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));

        LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
        layoutADMOB.addView(adView);

        // The ad is only requested from API level GINGERBREAD upwards; on older versions the view
        // is still added but never loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
        // The banner is looked up from the layout rather than kept in a field, so getChildAt(0)
        // finds it only while it is the layout's first child.
        AdView adView = layoutADMOB == null ? null : (AdView) layoutADMOB.getChildAt(0);

        /* Any exception from 'AdView.destroy()' (or a missing ad view) is ignored */
        try {
            adView.destroy();
        } catch (Exception e) {}

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads all three pages, so the lists reflect the stored history each time
        // the screen comes back.
        onLoadNotificationList(true);
    }

    public void onToday(View view) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Resetting the tag to now makes the middle page today, and the outer pages follow because
        // a refreshMode of true reloads all three.
        viewPager.setTag(new Date());
        onLoadNotificationList(true);
    }

    public void onChangeDate(View view) {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        Date date = (Date) viewPager.getTag();
        // getYear() counts years since 1900, so 1900 is added back. getMonth() is zero-based, the
        // same convention DatePickerDialog uses, so it is passed through unchanged.
        int year = date.getYear() + 1900;
        int month = date.getMonth();
        int day = date.getDate();

        DatePickerDialog dlg = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starting from the current Date keeps today's time of day, and only the
                        // year, month and day are replaced.
                        Date date = new Date();
                        // Day 1 first, so a month shorter than today's day does not roll over into the next.
                        date.setDate(1);
                        date.setYear(year - 1900);
                        date.setMonth(monthOfYear);
                        date.setDate(dayOfMonth);
                        viewPager.setTag(date);
                        onLoadNotificationList(true);
                    }
                }, year, month, day);
        dlg.show();
    }

    public void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each page gets its own adapter around an initially empty list. Later loads change that
        // list through getItems() instead of setting new adapters.
        for (int i=0; i<dailyItems.length; i++) {
            dailyItems[i] = inflater.inflate(R.layout.notification_daily_item, null);

            ArrayList<MyChildren.Notification> notificationList = new ArrayList<MyChildren.Notification>();
            NotificationAdapter notificationAdapter = new NotificationAdapter(this, notificationList);

            ((ListView) dailyItems[i].findViewById(R.id.lstNotification)).setAdapter(notificationAdapter);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setTag(new Date());
        viewPager.setAdapter(new PagerAdapter() {
            // Each position maps to its one prebuilt view. Returning the view itself is what lets
            // isViewFromObject match by identity.
            public Object instantiateItem(View pager, int position) {
                ((ViewPager) pager).addView(dailyItems[position], 0);
                return dailyItems[position];
            }

            public void destroyItem(View pager, int position, Object view) {
                ((ViewPager) pager).removeView((View) view);
            }

            public boolean isViewFromObject(View view, Object obj) {
                return view == obj;
            }

            public int getCount() {
                return dailyItems.length;
            }

            // The pager keeps no state of its own. After recreation, initViewPager sets the date
            // tag to now again.
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            public Parcelable saveState() {
                return null;
            }

            public void startUpdate(View container) {
            }

            public void finishUpdate(View container) {
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageScrollStateChanged(int state) {
                // After a swipe settles, shift the date by one day and return to the middle page
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Page 0 moves the date back one day and page 2
                    // moves it forward one day, e.g. page 2 gives an offset of (2 - 1) *
                    // 86,400,000 ms. The pager then jumps back to the middle page without
                    // animation, so another swipe is always possible in both directions.
                    if (viewPager.getCurrentItem() != 1) {
                        Date originDate = ((Date) viewPager.getTag());
                        Date date = new Date(originDate.getTime() + ((viewPager.getCurrentItem() - 1) * ((long) (1000 * 60 * 60 * 24))));
                        viewPager.setTag(date);
                        viewPager.setCurrentItem(1, false);
                        onLoadNotificationList(true);
                    }
                }
            }
        });
        // Starting on the middle page lets the first swipe go in either direction.
        viewPager.setCurrentItem(1, false);
    }

    /**
     * Loads the notifications of the pages around the current date.
     *
     * @param refreshMode true reloads all pages and scrolls to the top, false only the middle page
     */
    public void onLoadNotificationList(boolean refreshMode) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        Date originDate = ((Date) viewPager.getTag());

        // With refreshMode true, i runs over 0, 1 and 2; with false, only i = 1 runs. For i = 0
        // the day is originDate minus 86,400,000 ms, one day earlier.
        for (int i=refreshMode?0:1; i<(refreshMode?dailyItems.length:2); i++) {
            Date date = new Date(originDate.getTime() + ((i - 1) * ((long) (1000 * 60 * 60 * 24))));
            // Each day is queried by its yyyyMMdd string, an eight-digit year-month-day key.
            ArrayList<MyChildren.Notification> notificationList = Helper.getNotificationDailyHistory(this, DateFormatUtil.format("yyyyMMdd", date).toString());
            ListView lstNotification = ((ListView) dailyItems[i].findViewById(R.id.lstNotification));
            NotificationAdapter notificationAdapter = ((NotificationAdapter) lstNotification.getAdapter());
            TextView txtNoneNotification = (TextView) dailyItems[i].findViewById(R.id.txtNoneNotification);

            // An empty day shows the placeholder text instead of the list. The adapter is still
            // cleared below, so no rows from the previous day remain.
            if (notificationList.size() == 0) {
                txtNoneNotification.setVisibility(View.VISIBLE);
                lstNotification.setVisibility(View.GONE);

            } else {
                txtNoneNotification.setVisibility(View.GONE);
                lstNotification.setVisibility(View.VISIBLE);
            }

            notificationAdapter.getItems().clear();
            notificationAdapter.getItems().addAll(notificationList);
            // The change is made in place on the adapter's own list, so the ListView redraws only
            // after this notification.
            notificationAdapter.notifyDataSetChanged();

            // Scrolling back to the top happens only on a full refresh. After the list, the header
            // is set to the display date followed by the item count in parentheses, formatted with
            // a null Locale and passed through Html.fromHtml.
            if (refreshMode) {
                lstNotification.setSelection(0);
            }

            ((TextView)dailyItems[i].findViewById(R.id.txtDateFormat)).setText(
                    Html.fromHtml(String.format((java.util.Locale) null, "%s (%d)", DateFormatUtil.format(getString(R.string.date_format_display), date), notificationAdapter.getItems().size())));
        }
    }
}
