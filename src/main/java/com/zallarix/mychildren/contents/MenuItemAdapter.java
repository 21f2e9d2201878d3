/*
 * Renders MenuItem rows as a title plus the setting value. Depending on the value's runtime type,
 * the value appears as a checkbox, as bracketed text, or not at all. Rows are recycled views, so
 * every branch sets the visibility of both value widgets.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.altato.mychildren.R;

import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
    private Context context;
    private List<MenuItem> items;

    public List<MenuItem> getItems() {
        return items;
    }

    public MenuItemAdapter(Context context, List<MenuItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a row only when no recycled view is supplied.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.menu_item, null);
        }
        MenuItem data = items.get(position);

        TextView h_txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        CheckBox h_chkSetting = (CheckBox) view.findViewById(R.id.chkSetting);
        TextView h_txtSetting = (TextView) view.findViewById(R.id.txtSetting);

        // Always sets the title from the enum's first string resource, whatever the value is.
        h_txtTitle.setText(data.menu.getTitle(context));
        // Boolean values show a checkbox, other values show bracketed text
        if (data.value != null) {
            // A Boolean sets the checkbox state and hides the text. Hiding it matters because a
            // recycled row may still show text from another item.
            if ((data.value instanceof Boolean)) {
                h_chkSetting.setChecked((Boolean) data.value);
                h_chkSetting.setVisibility(View.VISIBLE);
                h_txtSetting.setVisibility(View.GONE);
            } else {
                // VALUE is tested before falling back to a String cast. Any value that is neither
                // Boolean nor VALUE is treated as a String.
                if (data.value instanceof MenuItem.MENU.VALUE) {
                    // A null Locale means no localization is applied to the format. Example: a
                    // value rendering as "on" is shown as "[on]".
                    h_txtSetting.setText(String.format((Locale) null, "[%s]", ((MenuItem.MENU.VALUE) data.value).toString(context)));
                } else {
                    h_txtSetting.setText(String.format((Locale) null, "[%s]", ((String) data.value)));
                }
                h_chkSetting.setVisibility(View.GONE);
                h_txtSetting.setVisibility(View.VISIBLE);
            }
        } else {
            // With a null value both widgets are hidden, so the row shows only its title.
            h_chkSetting.setVisibility(View.GONE);
            h_txtSetting.setVisibility(View.GONE);
        }

        return view;
    }
}
