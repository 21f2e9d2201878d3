package com.zallarix.mychildren.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.WidgetProviderMapMode;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.processor.CurrentLocationImpl;

import java.util.ArrayList;
import com.zallarix.mychildren.service.SendMockLocationService;
import com.zallarix.mychildren.util.AdmobUtil;
import com.zallarix.mychildren.util.Util;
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

		if ("REFRESH_MYCHILDREN_LOCATION".equals(command)) {
			refreshMyChildrenLocation();
		} else if ("RESERVATION".equals(command)) {
			showReservationList(getIntent().getStringExtra("WIDGET_CHILDREN_ID"));
		} else if ("SHOW_FULLSCREEN_AD".equalsIgnoreCase(command)) {
			// The ad shows in a screen of its own, so nothing here stays open.
			AdmobUtil.ShowFullscreenAD(this, getIntent().getBooleanExtra("FORCE_SHOW", false), null);
			finish();
		} else if ("MOCK_LOCATION".equalsIgnoreCase(command)) {
			showMockLocation();
		}
	}

	/**
	 * Asks every child where it is; each answer is stored and updates the widgets.
	 */
	public void refreshMyChildrenLocation() {
		long messageID = System.currentTimeMillis();
		for (MyChildren myChildren : Helper.getChildrenList(this)) {
			CurrentLocationImpl.request(getApplicationContext(), myChildren, messageID++);
		}
		toasting(R.string.refresh_mychildren_location, Toast.LENGTH_SHORT);
		finish();
	}

	/**
	 * The child's reservations: one is edited by a click, "add" makes a new one.
	 */
	public void showReservationList(final String childrenID) {
		final ArrayList<MyChildren.Reservation> reservationList = MyChildren.Reservation.getReservation(this, childrenID);
		CharSequence[] items = new CharSequence[reservationList.size()];
		for (int i = 0; i < items.length; i++) {
			MyChildren.Reservation reservation = reservationList.get(i);
			String repeat = reservation.repeat == 0 ? getString(R.string.reservation_once)
					: String.format((Locale) null, getString(R.string.reservation_repeat_format), reservation.repeatInterval, reservation.repeatDuration);
			items[i] = Html.fromHtml(String.format((Locale) null, "<b>%s</b> %02d:%02d %s (%s)<br/>%s", reservation.name, reservation.time / 60, reservation.time % 60
					, repeat, getString(reservation.activation == 1 ? R.string.reservation_on : R.string.reservation_off), reservation.getDayString(this)));
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.reservation_title)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showReservation(childrenID, reservationList, reservationList.get(which));
				}
			})
			.setPositiveButton(R.string.reservation_add, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyChildren.Reservation reservation = new MyChildren.Reservation("" + System.currentTimeMillis());
					reservation.days = 127;
					reservation.activation = 1;
					showReservation(childrenID, reservationList, reservation);
				}
			})
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
	 * Edits one reservation: name, time, days, one-shot or repeating, on/off. Saving or deleting
	 * stores the child's list; every way out goes back to the list.
	 */
	private void showReservation(final String childrenID, final ArrayList<MyChildren.Reservation> reservationList, final MyChildren.Reservation reservation) {
		View view = getLayoutInflater().inflate(R.layout.reservation_edit, null);
		final EditText edtReservationName = (EditText) view.findViewById(R.id.edtReservationName);
		final TimePicker tpReservationTime = (TimePicker) view.findViewById(R.id.tpReservationTime);
		// Sunday first, as the bits of Reservation.days (64 >> i).
		final CheckBox[] chkReservationDays = new CheckBox[] {
			(CheckBox) view.findViewById(R.id.chkReservationDay0), (CheckBox) view.findViewById(R.id.chkReservationDay1),
			(CheckBox) view.findViewById(R.id.chkReservationDay2), (CheckBox) view.findViewById(R.id.chkReservationDay3),
			(CheckBox) view.findViewById(R.id.chkReservationDay4), (CheckBox) view.findViewById(R.id.chkReservationDay5),
			(CheckBox) view.findViewById(R.id.chkReservationDay6) };
		final CheckBox chkReservationRepeat = (CheckBox) view.findViewById(R.id.chkReservationRepeat);
		final EditText edtReservationRepeatInterval = (EditText) view.findViewById(R.id.edtReservationRepeatInterval);
		final EditText edtReservationRepeatDuration = (EditText) view.findViewById(R.id.edtReservationRepeatDuration);
		final CheckBox chkReservationActivation = (CheckBox) view.findViewById(R.id.chkReservationActivation);

		edtReservationName.setText(reservation.name);
		tpReservationTime.setCurrentHour(reservation.time / 60);
		tpReservationTime.setCurrentMinute(reservation.time % 60);
		for (int i = 0; i < chkReservationDays.length; i++) {
			chkReservationDays[i].setChecked((reservation.days & (64 >> i)) != 0);
		}
		chkReservationRepeat.setChecked(reservation.repeat != 0);
		edtReservationRepeatInterval.setText("" + reservation.repeatInterval);
		edtReservationRepeatDuration.setText("" + reservation.repeatDuration);
		chkReservationActivation.setChecked(reservation.activation == 1);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.reservation_title)
			.setView(view)
			.setPositiveButton(R.string.reservation_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reservation.name = edtReservationName.getText().toString();
					reservation.time = tpReservationTime.getCurrentHour() * 60 + tpReservationTime.getCurrentMinute();
					reservation.days = 0;
					for (int i = 0; i < chkReservationDays.length; i++) {
						reservation.days |= chkReservationDays[i].isChecked() ? (64 >> i) : 0;
					}
					reservation.repeat = chkReservationRepeat.isChecked() ? 1 : 0;
					// "0" + text reads an empty field as 0.
					reservation.repeatInterval = Integer.parseInt("0" + edtReservationRepeatInterval.getText().toString());
					reservation.repeatDuration = Integer.parseInt("0" + edtReservationRepeatDuration.getText().toString());
					reservation.activation = chkReservationActivation.isChecked() ? 1 : 0;

					if (!reservationList.contains(reservation)) {
						reservationList.add(reservation);
					}
					MyChildren.Reservation.setReservation(WidgetActivity.this, childrenID, reservationList);
					showReservationList(childrenID);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showReservationList(childrenID);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showReservationList(childrenID);
				}
			});

		if (reservationList.contains(reservation)) {
			builder.setNeutralButton(R.string.reservation_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reservationList.remove(reservation);
					MyChildren.Reservation.setReservation(WidgetActivity.this, childrenID, reservationList);
					showReservationList(childrenID);
				}
			});
		}
		builder.show();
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
		// The live wallpaper rebuilds its snapshot when its preferences change.
		Util.getMultiProcessSharedPreferences(context, LIVE_WALLPAPER_PREFS_NAME).edit().putLong("UPDATE_TIME", System.currentTimeMillis()).commit();
	}
}
