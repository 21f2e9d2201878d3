/*
 * Binds one notification per row, showing an icon picked from its type string, its ticker text and
 * its registration time. Rows are recycled, and the three views are set again on each call. The
 * type is matched against the names of the NotificationCenter TYPE enum, so it must store exact
 * constant names.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.NotificationCenter.TYPE;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class  NotificationAdapter extends ArrayAdapter<MyChildren.Notification> {
	
	private Context context;
	private ArrayList<MyChildren.Notification> items;
	/**
	 * Returns the same list reference given to the constructor, which the base adapter also reads.
	 */
	public ArrayList<MyChildren.Notification> getItems() {return items;}

	public NotificationAdapter(Context context, ArrayList<MyChildren.Notification> items) {
		super(context, 0, items);
			this.context = context;
			this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.notification_item, null);
        }
        MyChildren.Notification o = items.get(position);
        
        //UI
        ImageView 	imgType = (ImageView) v.findViewById(R.id.imgType);
        TextView 	txtTickerText = (TextView) v.findViewById(R.id.txtTickerText);
        TextView 	txtRegistTime = (TextView) v.findViewById(R.id.txtRegistTime);

	    	// The first matching name wins. Related types share one icon: both zone registration
	    	// types, the six TIMELOCK types, and Wi‑Fi on and off. A null or unknown type matches
	    	// nothing, because equals with null returns false, so it gets the default icon.
	    	int typeRID = TYPE.CURRENT_LOCATION.name().equals(o.type) 		? R.drawable.ic_notification_type_current_location :
        				TYPE.IM_HERE_LOCATION.name().equals(o.type) 			? R.drawable.ic_notification_type_imhere_location : 
        				TYPE.SOS_LOCATION.name().equals(o.type) 				? R.drawable.ic_notification_type_sos_location : 
        				TYPE.INQUIRY_MY_STATE.name().equals(o.type) 			? R.drawable.ic_notification_type_inquiry_mystate : 
        				TYPE.REGIST_ZONE.name().equals(o.type) || 
        				TYPE.UNREGIST_ZONE.name().equals(o.type) 				? R.drawable.ic_notification_type_zone : 
        				TYPE.TIMELOCK_SET_PASSWORD.name().equals(o.type) || 
        				TYPE.TIMELOCK_SET_DAY_TIME.name().equals(o.type) || 
        				TYPE.TIMELOCK_SET_DAY_REMAIN.name().equals(o.type) ||
        				TYPE.TIMELOCK_SET_EXCEPT_APPLIST.name().equals(o.type) || 
        				TYPE.TIMELOCK_SET_SERVICE_START.name().equals(o.type) || 
        				TYPE.TIMELOCK_SET_SERVICE_STOP.name().equals(o.type) 	? R.drawable.ic_notification_type_timelock : 
        				TYPE.WIFI_ON.name().equals(o.type) || 
        				TYPE.WIFI_OFF.name().equals(o.type) 					? R.drawable.ic_notification_type_wifi :
        				TYPE.ZONE_ENTER.name().equals(o.type) 					? R.drawable.ic_notification_type_zone_enter : 
        				TYPE.ZONE_LEAVE.name().equals(o.type) 					? R.drawable.ic_notification_type_zone_leave :
        				R.drawable.ic_notification_type_default;
	    	
	    	imgType.setImageResource(typeRID);
	    	txtTickerText.setText(o.ticker_text);
	    	// The pattern uses 12-hour hh with an a marker, so a time of 14:05:09 shows as
	    	// 02:05:09 after the marker text.
	    	txtRegistTime.setText(DateFormatUtil.format("a hh:mm:ss", new Date(o.regist_time_millis)));
        
        return v;
	}

}
