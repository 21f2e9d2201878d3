/*
 * Binds a list of MyChildren.Location records to list rows in one of two layouts, chosen once at
 * construction. The plain layout shows the zone, a full timestamp, the address and two buttons
 * tagged with the record. Map mode groups rows under day headers and highlights one entry. In map
 * mode, select sets that highlight flag, but getView only reads it when a row is next bound, so
 * the highlight appears once the list redraws.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class LocationAdapter extends ArrayAdapter<MyChildren.Location> {
    private Context context;
    /**
     * Fixed for the adapter's lifetime. It picks the row layout and decides whether the selection
     * array exists at all.
     */
    private boolean mapMode = false;
    /**
     * The same list is handed to the ArrayAdapter superclass, so the row count and these position
     * lookups read one shared list.
     */
    private ArrayList<MyChildren.Location> items;
    /**
     * Holds one highlight flag per position, sized from the list length when the adapter is built.
     * It stays null outside map mode.
     */
    private boolean[] itemsSelected;

    public ArrayList<MyChildren.Location> getItems() {
        return items;
    }

    public LocationAdapter(Context context, ArrayList<MyChildren.Location> items, boolean mapMode) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.mapMode = mapMode;

        // Selection state is only tracked in map mode
        if (this.mapMode) {
            itemsSelected = new boolean[items.size()];
        }
    }

    /**
     * Clears every flag and sets exactly one, then returns that position. A location not in the
     * list gets index -1 from indexOf, which is clamped to 0, so the first row is chosen. Example:
     * a location at index 3 leaves only flag 3 true and returns 3.
     */
    public int select(MyChildren.Location loc) {
        int anSelected = Math.max(items.indexOf(loc), 0);
        for (int n = 0; n < itemsSelected.length; n++) {
            itemsSelected[n] = false;
        }
        itemsSelected[anSelected] = true;
        return anSelected;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return !mapMode ? getViewNoMapMode(position, view, viewGroup) : getViewMapMode(position, view, viewGroup);
    }

    public View getViewNoMapMode(int position, View view, ViewGroup viewGroup) {
        // Recycled rows are reused and inflation happens only when none is given. Because the mode
        // never changes, a recycled row always has the matching layout.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.location_item, null);
        }
        MyChildren.Location data = items.get(position);

        TextView h_txtZoneDescription = (TextView) view.findViewById(R.id.txtZoneDescription);
        Button h_btnViewLocation = (Button) view.findViewById(R.id.btnViewLocation);
        Button h_btnDeleteLocation = (Button) view.findViewById(R.id.btnDeleteLocation);
        TextView h_txtRegistTimeMillis = (TextView) view.findViewById(R.id.txtRegistTimeMillis);
        TextView h_txtAddress = (TextView) view.findViewById(R.id.txtAddress);

        h_txtZoneDescription.setText(data.zoneDescription);
        // Both buttons carry the row's Location as their tag, so whatever handles a tap can tell
        // which record it belongs to without knowing the position.
        h_btnViewLocation.setTag(data);
        h_btnDeleteLocation.setTag(data);
        // Converts the stored epoch milliseconds into a full date and time.
        h_txtRegistTimeMillis.setText(DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(data.registTimeMillis)));
        h_txtAddress.setText(data.address);

        return view;
    }

    public View getViewMapMode(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.location_item_mapmode, null);
        }
        MyChildren.Location data = items.get(position);

        LinearLayout h_layoutDateFormat = (LinearLayout) view.findViewById(R.id.layoutDateFormat);
        TextView h_txtDateFormat = (TextView) view.findViewById(R.id.txtDateFormat);
        LinearLayout h_layoutHistoryInfo = (LinearLayout) view.findViewById(R.id.layoutHistoryInfo);
        TextView h_txtZoneDescription = (TextView) view.findViewById(R.id.txtZoneDescription);
        TextView h_txtRegistTimeMillis = (TextView) view.findViewById(R.id.txtRegistTimeMillis);

        // The date header is shown only when the day changes from the previous entry
        String szPrevDateFormat = (position == 0) ? "" : DateFormatUtil.format("yyyy-MM-dd", new Date(items.get(position - 1).registTimeMillis));
        // Each row compares its day string with the previous item's day string. Row 0 compares
        // against an empty string, so its header always shows. Example: entries at 09:00 and 17:30
        // on the same day give equal strings, so the second row's header is GONE.
        String szDateFormat = DateFormatUtil.format("yyyy-MM-dd", new Date(data.registTimeMillis));
        h_layoutDateFormat.setVisibility(szPrevDateFormat.equals(szDateFormat) ? View.GONE : View.VISIBLE);
        h_txtDateFormat.setText(szDateFormat);
        // The highlight comes from the flag array set by select, so it changes only when this row
        // is rebound.
        h_layoutHistoryInfo.setSelected(itemsSelected[position]);
        h_layoutHistoryInfo.setTag(data);
        h_txtZoneDescription.setText(data.zoneDescription);
        // Only the time of day is shown because the date sits in the day header.
        h_txtRegistTimeMillis.setText(DateFormatUtil.format("HH:mm:ss", new Date(data.registTimeMillis)));

        return view;
    }
}
