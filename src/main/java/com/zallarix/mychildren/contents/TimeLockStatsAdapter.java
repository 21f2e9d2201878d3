/*
 * Binds per-app usage statistics to the same timelock_app_item row used for the app list. Each row
 * shows the icon, the label and the time used, and hides the remove button and the checkbox.
 * ArrayAdapter holds the list passed in, and getItems returns that same list.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class TimeLockStatsAdapter extends ArrayAdapter<TimeLock.History.Stats.Application> {
	private Context context;
	private ArrayList<TimeLock.History.Stats.Application> items;

	public ArrayList<TimeLock.History.Stats.Application> getItems() {
		return this.items;
	}

	public TimeLockStatsAdapter(Context context, ArrayList<TimeLock.History.Stats.Application> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.timelock_app_item, null);
		}

		// Every widget below is rebound or reset on each call, since convertView may be a row that
		// was already used for another position.
		TimeLock.History.Stats.Application appStat = items.get(position);

		ImageView imgAppIcon = (ImageView) view.findViewById(R.id.imgAppIcon);
		TextView txtAppLabel = (TextView) view.findViewById(R.id.txtAppLabel);
		TextView txtHistory = (TextView) view.findViewById(R.id.txtHistory);
		Button btnRemoveExceptApp = (Button) view.findViewById(R.id.btnRemoveExceptApp);
		CheckBox chkChoice = (CheckBox) view.findViewById(R.id.chkChoice);

		// When a stat has no icon, the btn_download drawable is shown instead.
		if (appStat.icon != null)
			imgAppIcon.setImageBitmap(appStat.icon);
		else
			imgAppIcon.setImageResource(R.drawable.btn_download);
		imgAppIcon.setTag(appStat);
		// The usage time that follows is shown as a clock reading. For example, a useMillisSeconds
		// of 5,025,000 (1 h 23 min 45 s) formats as 01:23:45. Because only HH:mm:ss is printed,
		// 90,000,000 ms (25 h) shows as 01:00:00.
		txtAppLabel.setText(appStat.label);
		// usage duration shown as a time of day counted from local midnight
		txtHistory.setText(DateFormatUtil.format("HH:mm:ss", new Date(new Date(2000, 0, 1).getTime()
				+ appStat.useMillisSeconds)));

		imgAppIcon.setVisibility(View.VISIBLE);
		txtHistory.setVisibility(View.VISIBLE);
		btnRemoveExceptApp.setVisibility(View.GONE);
		// INVISIBLE still keeps the checkbox in the layout. Its width is therefore also set to 0
		// on the LayoutParams object it already holds.
		chkChoice.setVisibility(View.INVISIBLE);

		android.view.ViewGroup.LayoutParams lp = chkChoice.getLayoutParams();
		lp.width = 0;
		return view;
	}
}
