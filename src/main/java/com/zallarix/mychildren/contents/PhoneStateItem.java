/*
 * Describes one row of a phone-state list: a TYPE that supplies the title, an optional button with
 * its own label and click listener, an optional description and a free tag. The nested adapter
 * binds these to the phonestate_item layout and hides the button or the description when its field
 * is null. The item is set as the button's tag, so the listener can read the row's data.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.altato.mychildren.R;

import java.util.List;

public class PhoneStateItem {
	public static enum TYPE {
		DEFAULT(R.string.phonestate_default), 
		WIFI(R.string.phonestate_wifi), 
		LOCK_SCREEN(R.string.phonestate_lock_screen), 
		MOCK_LOCATION(R.string.phonestate_mock_location), 
		LOCATION_MODE(R.string.phonestate_location_mode),;
		
		/**
		 * Holds resource ids given to each constant; only values[0], the title string, is read.
		 */
		private final int[] values;
		TYPE(int... values) { this.values = values; }		
		public String getTitle(Context context) { return context.getString(values[0]); }
	};
	
	public PhoneStateItem(TYPE type, String buttonTitle, OnClickListener onButtonClickListener, String description, Object tag) {
		super();
		this.type = type;
		this.buttonTitle = buttonTitle;
		this.onButtonClickListener = onButtonClickListener;
		this.description = description;
		this.tag = tag;
	}
	public TYPE type;
	public String buttonTitle;
	public OnClickListener onButtonClickListener;
	public String description;
	/**
	 * The tag is free for the caller's use and is not read by the adapter.
	 */
	public Object tag;
	
	public static class PhoneStateItemAdapter extends ArrayAdapter<PhoneStateItem> {
		
		private Context context;
		private List<PhoneStateItem> items;
		public List<PhoneStateItem> getItems() {return items;}

		public PhoneStateItemAdapter(Context context, List<PhoneStateItem> items) {
			super(context, 0, items);
				this.context = context;
				this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.phonestate_item, null);
	        }
	        PhoneStateItem o = items.get(position);
	        
	        //UI
	        TextView 	txtTitle =  (TextView) v.findViewById(R.id.txtTitle);
	        Button 		btnTitle =  (Button) v.findViewById(R.id.btnTitle);
	        TextView 	txtDescription =  (TextView) v.findViewById(R.id.txtDescription);

        	txtTitle.setText(o.type.getTitle(context));
        	
        	// A null buttonTitle hides the button; otherwise its label and listener come from the
        	// item and it is made visible again, which matters on recycled rows.
        	if(o.buttonTitle == null) btnTitle.setVisibility(View.GONE);
        	else {
	        	btnTitle.setText(o.buttonTitle);
	        	btnTitle.setOnClickListener(o.onButtonClickListener);
	        	btnTitle.setVisibility(View.VISIBLE);
        	}
        	// The tag is set even when the button is hidden, so it always refers to this row's
        	// item.
        	btnTitle.setTag(o);
        	
        	// A null description hides the text; a non-null one is shown, including an empty
        	// string.
        	if(o.description == null) txtDescription.setVisibility(View.GONE);
        	else {
   	        	txtDescription.setText(o.description);
	        	txtDescription.setVisibility(View.VISIBLE);
        	}
	        
	        return v;
		}

	}
}
