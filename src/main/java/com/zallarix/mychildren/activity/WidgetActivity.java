package com.zallarix.mychildren.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.WidgetProviderMapMode;
import com.zallarix.mychildren.service.SendMockLocationService;
import com.zallarix.mychildren.util.AdmobUtil;

import java.util.List;
import java.util.Locale;

/**
 * Opened by the widgets, the live wallpaper and the services with a COMMAND extra.
 */
public class WidgetActivity extends CommonActivity implements Constants {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_activity);

		String command = getIntent().getStringExtra("COMMAND");
		if ("SHOW_FULLSCREEN_AD".equalsIgnoreCase(command)) {
			// The ad shows in a screen of its own, so nothing here stays open.
			AdmobUtil.ShowFullscreenAD(this, getIntent().getBooleanExtra("FORCE_SHOW", false), null);
			finish();
		}
		if ("MOCK_LOCATION".equalsIgnoreCase(command)) {
			showMockLocation();
		}
	}

	/**
	 * The kept mock location list: a typed "latitude, longitude" is added, a tapped point is
	 * removed, Start feeds the list one point after another and Stop ends the feed.
	 */
	private void showMockLocation() {
		final List<SendMockLocationService.MockLocation> mockLocationList = SendMockLocationService.MockLocation.getMockLocation(this);
		String[] mockLocationItems = new String[mockLocationList.size()];
		for (int i = 0; i < mockLocationItems.length; i++) {
			mockLocationItems[i] = String.format((Locale) null, "%f, %f", mockLocationList.get(i).latitude, mockLocationList.get(i).longitude);
		}
		final EditText edtMockLocation = new EditText(this);
		edtMockLocation.setHint(R.string.mock_location_input_hints);
		edtMockLocation.setSingleLine(true);

		new AlertDialog.Builder(this)
		.setTitle(R.string.mock_location_title)
		.setItems(mockLocationItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mockLocationList.remove(which);
				SendMockLocationService.MockLocation.setMockLocation(WidgetActivity.this, mockLocationList);
				showMockLocation();
			}
		})
		.setView(edtMockLocation)
		.setPositiveButton(R.string.mock_location_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String[] latLng = edtMockLocation.getText().toString().split(",");
					SendMockLocationService.MockLocation mockLocation = new SendMockLocationService.MockLocation(LocationManager.GPS_PROVIDER);
					mockLocation.latitude = Double.parseDouble(latLng[0].trim());
					mockLocation.longitude = Double.parseDouble(latLng[1].trim());
					mockLocation.accuracy = 5f;
					mockLocation.intervalTimeMillis = SendMockLocationService.MOCK_LOCATION_INTERVAL;
					mockLocationList.add(mockLocation);
					SendMockLocationService.MockLocation.setMockLocation(WidgetActivity.this, mockLocationList);
				} catch (Exception e) {
					toasting(R.string.mock_location_input_message, Toast.LENGTH_LONG);
				}
				showMockLocation();
			}
		})
		.setNeutralButton(R.string.mock_location_start, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The binding is answered after this screen is gone, so it is made on the application.
				SendMockLocationService.Start(getApplicationContext(), mockLocationList);
				finish();
			}
		})
		.setNegativeButton(R.string.mock_location_stop, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendMockLocationService.Stop(WidgetActivity.this);
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.show();
	}

	/**
	 * Schedules an APPWIDGET_UPDATE broadcast to the map widget 500 ms from now, so a burst of
	 * calls ends in one update.
	 */
	public static void updateWidget(Context context) {
		Intent updateIntent = new Intent(context, WidgetProviderMapMode.class);
		updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		long triggetAtTime = System.currentTimeMillis() + 500L;

		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, triggetAtTime, updatePendingIntent);
	}
}
