/*
 * Fills one list row per MyChildren entry with the child's picture and name, the first entry of
 * its location history, and a set of action buttons. Each action button gets the MyChildren object
 * as its tag, so a click handler can tell which child the row belongs to. Three buttons change
 * visibility by item: one needs a phone number, one needs a location, and the Wi‑Fi one needs a
 * status in the item's tag.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class  MyChildrenAdapter extends ArrayAdapter<MyChildren> {
	
	private Context context;
	private ArrayList<MyChildren> items;
	/**
	 * Returns the same list reference given to the constructor, which the base adapter also reads.
	 */
	public ArrayList<MyChildren> getItems() {return items;}

	public MyChildrenAdapter(Context context, ArrayList<MyChildren> items) {
		// Resource id 0 is passed because getView inflates its own layout instead of letting
		// ArrayAdapter do it.
		super(context, 0, items);
			this.context = context;
			this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps the previous item's texts, tags and visibility, so every view below
        // is set again on each call.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means layout_* attributes on the layout's root are not
            // applied.
            v = vi.inflate(R.layout.children_item, null);
        }
        MyChildren o = items.get(position);
        
        //UI
        ImageView 	imgProfileImage = (ImageView) v.findViewById(R.id.imgProfileImage);
        TextView 	txtProfile = (TextView) v.findViewById(R.id.txtProfile);
        Button 		btnCurrentLocation = (Button) v.findViewById(R.id.btnCurrentLocation);
        Button 		btnCurrentLocationEmergency = (Button) v.findViewById(R.id.btnCurrentLocationEmergency);
        Button 		btnViewChildrenHistory = (Button) v.findViewById(R.id.btnViewChildrenHistory);
        Button 		btnViewMyStateList = (Button) v.findViewById(R.id.btnViewMyStateList);
        TextView 	txtZoneDescription = (TextView) v.findViewById(R.id.txtZoneDescription);
        TextView 	txtAddress = (TextView) v.findViewById(R.id.txtAddress);
        Button 		btnViewLocation = (Button) v.findViewById(R.id.btnViewLocation);
        Button 		btnModifyChildren = (Button) v.findViewById(R.id.btnModifyChildren);
        Button 		btnDeleteChildren = (Button) v.findViewById(R.id.btnDeleteChildren);
        Button 		btnGetChildrenPhoneStatus = (Button) v.findViewById(R.id.btnGetChildrenPhoneStatus);
        Button 		btnGetChildrenWifiStatus = (Button) v.findViewById(R.id.btnGetChildrenWifiStatus);
        Button 		btnSetChildrenWifiStatus = (Button) v.findViewById(R.id.btnSetChildrenWifiStatus);
        Button 		btnTimeLock = (Button) v.findViewById(R.id.btnTimeLock);

    		imgProfileImage.setImageBitmap(o.profileImage);
    		String profile = "%s";
    		// The "%s" pattern just yields childrenName, and Html.fromHtml then renders any HTML
    		// markup contained in that name.
    		profile = String.format((java.util.Locale) null, profile, 
    				o.childrenName);
        	txtProfile.setText(Html.fromHtml(profile));
        	
        	btnCurrentLocation.setTag(o);
        	// Shown only when Util.IsNull, given an empty-string default, returns a non-empty
        	// value for childrenTel.
        	btnCurrentLocationEmergency.setVisibility("".equals(Util.IsNull(o.childrenTel, "")) ? View.GONE : View.VISIBLE);
        	btnCurrentLocationEmergency.setTag(o);
    		btnViewChildrenHistory.setTag(o);
    		btnViewMyStateList.setTag(o);
    		
    		MyChildren.Location location = null;
    		// A null or empty history leaves location null, and the texts below then fall back to
    		// the none_latest_location string.
    		if(o.locationHistory != null && 0 < o.locationHistory.size()) {
    			location = o.locationHistory.get(0);
    		}
    		
    		String zoneDescription = location != null ? location.zoneDescription : context.getString(R.string.none_latest_location);
    		String address = location != null ? location.address : context.getString(R.string.none_latest_location);
    		// The time stays empty without a location, because it is only used by the "%s (%s)"
    		// pattern.
    		String registTime = location != null ? DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(location.registTimeMillis)) : "";
    		// With a location the row reads like "Home (stamp in yyyy-MM-dd HH:mm:ss)". Without
    		// one the pattern is "%s", and String.format ignores the extra empty argument.
    		String zoneDescriptionDisplay = location != null ? "%s (%s)" : "%s";
    		zoneDescriptionDisplay = String.format((java.util.Locale) null, zoneDescriptionDisplay,
    				zoneDescription,
    				registTime
    				);
    		txtZoneDescription.setText(zoneDescriptionDisplay);
    		txtAddress.setText(address);
    		// A location can only be viewed when the history had an entry.
    		btnViewLocation.setVisibility(location == null ? View.GONE : View.VISIBLE);
    		btnViewLocation.setTag(o);
    		btnModifyChildren.setTag(o);
    		btnDeleteChildren.setTag(o);
    		btnGetChildrenPhoneStatus.setTag(o);
    		btnGetChildrenWifiStatus.setTag(o);
    		// When set, tag must hold a LocationUtil.Wifi.Status, or the cast throws. OFF gives
    		// the wifi_on label and any other status gives wifi_off, so the label names the
    		// opposite of the reported state.
    		if(o.tag != null) 
    			btnSetChildrenWifiStatus.setText((LocationUtil.Wifi.Status)o.tag == LocationUtil.Wifi.Status.OFF ? R.string.mychildren_wifi_on : R.string.mychildren_wifi_off);
    		// The button stays hidden while tag is null, meaning no Wi‑Fi status has been stored
    		// for the child.
    		btnSetChildrenWifiStatus.setVisibility(o.tag == null ? View.GONE : View.VISIBLE);
    		btnSetChildrenWifiStatus.setTag(o);
    		btnTimeLock.setTag(o);
        
        return v;
	}

}
