/*
 * Binds each TimeLock.AppInfo to a timelock_app_item row that shows the app's icon and label. In
 * choice mode the row's remove button is swapped for a checkbox that reflects AppInfo.choice.
 * ArrayAdapter is given the same ArrayList, so getItems returns the live list the adapter draws
 * from.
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

import java.util.ArrayList;

public class TimeLockAppAdapter extends ArrayAdapter<TimeLock.AppInfo> {
	private Context context;
	private ArrayList<TimeLock.AppInfo> items;
	/**
	 * This is fixed at construction: true shows the checkbox and hides the remove button in every
	 * row, and false does the reverse.
	 */
	private boolean choiceMode;

	public ArrayList<TimeLock.AppInfo> getItems() {
		return this.items;
	}

	public TimeLockAppAdapter(Context context, ArrayList<TimeLock.AppInfo> items, boolean choiceMode) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.choiceMode = choiceMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.timelock_app_item, null);
		}

		TimeLock.AppInfo appInfo = items.get(position);

		ImageView imgAppIcon = (ImageView) view.findViewById(R.id.imgAppIcon);
		TextView txtAppLabel = (TextView) view.findViewById(R.id.txtAppLabel);
		TextView txtHistory = (TextView) view.findViewById(R.id.txtHistory);
		Button btnRemoveExceptApp = (Button) view.findViewById(R.id.btnRemoveExceptApp);
		CheckBox chkChoice = (CheckBox) view.findViewById(R.id.chkChoice);

		// A missing icon falls back to the btn_download drawable.
		if (appInfo.icon != null)
			imgAppIcon.setImageBitmap(appInfo.icon);
		else
			imgAppIcon.setImageResource(R.drawable.btn_download);
		// The icon, the remove button and the checkbox all carry the bound AppInfo as their tag,
		// so a handler given only the clicked view can reach that row's item.
		imgAppIcon.setTag(appInfo);
		txtAppLabel.setText(appInfo.label);

		btnRemoveExceptApp.setTag(appInfo);

		chkChoice.setChecked(appInfo.choice);
		chkChoice.setTag(appInfo);

		// These visibilities are set on every call because a recycled row may arrive with another
		// row's state. The history text is never shown in this list.
		imgAppIcon.setVisibility(View.VISIBLE);
		txtHistory.setVisibility(View.GONE);
		btnRemoveExceptApp.setVisibility(choiceMode ? View.GONE : View.VISIBLE);
		chkChoice.setVisibility(choiceMode ? View.VISIBLE : View.GONE);

		return view;
	}
}
