/*
 * Shows each MyState entry, whose state field is a JSON string with LOCATION_STATE, BATTERY_STATE
 * and WIFI_STATE objects, as a row with a marker image, time, a stay/battery/Wi‑Fi line and an
 * address. Each row reads the next list entry to get how long the child stayed and the bearing
 * toward the next point. A stay under ten minutes gets an arrow rotated to that bearing; a longer
 * stay gets the row number drawn from digit images. Markers are red for hours 12 and later, blue
 * before. Addresses are cached under "ADDRESS" in the item's tag map; a missing one is looked up
 * by an AsyncTask kept in the address TextView's tag.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyStateAdapter extends ArrayAdapter<MyChildren.MyState> {

	private Context context;
	private List<MyChildren.MyState> items;

	public MyStateAdapter(Context context, List<MyChildren.MyState> items) {
		super(context, 0, items);
			this.context = context;
			this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused, so the address TextView may still carry a task from an earlier
        // item, which is handled below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.mystate_item, null);
        }
	        
        MyChildren.MyState o = items.get(position);
        
        //UI
        LinearLayout 	layoutMyState = (LinearLayout) v.findViewById(R.id.layoutMyState);
        ImageView 		imgMyStateSequence =  (ImageView) v.findViewById(R.id.imgMyStateSequence);
        TextView 		txtMyStateTime =  (TextView) v.findViewById(R.id.txtMyStateTime);
        TextView 		txtMyStateInfo =  (TextView) v.findViewById(R.id.txtMyStateInfo);
        TextView 		txtMyStateAddress =  (TextView) v.findViewById(R.id.txtMyStateAddress);

        // Any failure, such as malformed JSON, a missing key or a tag that is not a map, is caught
        // and printed, and the rest of this row is then not updated.
        try {
        	JSONObject jsonObject = new JSONObject(o.state);
            JSONObject jsonLocationState = jsonObject.getJSONObject("LOCATION_STATE");
            JSONObject jsonBatteryState = jsonObject.getJSONObject("BATTERY_STATE");
            JSONObject jsonWifiState = jsonObject.getJSONObject("WIFI_STATE");
            
            long time = jsonLocationState.getLong("TIME");
            int batteryLevel = jsonBatteryState.getInt("BATTERY_LEVEL");
            boolean wifiEnabled = jsonWifiState.getBoolean("WIFI_ENABLED");
            String ssid = jsonWifiState.getString("SSID");
            
            float arrow_angle=0;
            // The last row has no next entry, so staytime stays Long.MAX_VALUE, it counts as a
            // long stay and gets a number marker, and staytimeHHMM stays empty.
            long staytime = Long.MAX_VALUE;
            String staytimeHHMM = "";
            if(position < items.size() - 1) {
            	MyChildren.MyState next = items.get(position+1);
            	String nextString = next.state;
            	JSONObject nextjsonObject = new JSONObject(nextString);
            	JSONObject nextjsonLocationState = nextjsonObject.getJSONObject("LOCATION_STATE");
            	
            	long nexttime = nextjsonLocationState.getLong("TIME");
            	// TIME values are milliseconds, so this gives seconds; for example, a next TIME
            	// 5,400,000 larger gives 5400.
            	staytime = (nexttime - time) /1000;
            	
            	// For 5400 s this takes the hour branch and prints "Stay:1h30m, ". For 600 s the
            	// minutes branch prints "Stay:10m, ".
            	if(staytime >= 60*60) {
            		staytimeHHMM = "Stay:%dh%dm, ";
            		staytimeHHMM = String.format((java.util.Locale) null, staytimeHHMM,
            				staytime/(60*60),
            				(staytime%(60*60))/(60)
            				);
            	} else {
            		staytimeHHMM = "Stay:%dm, ";
            		staytimeHHMM = String.format((java.util.Locale) null, staytimeHHMM,
            				(staytime%(60*60))/(60)
            				);
            	}
            	
            	Location current = new Location(LocationManager.GPS_PROVIDER);
            	current.setLatitude(jsonLocationState.getDouble("LATITUDE"));
            	current.setLongitude(jsonLocationState.getDouble("LONGITUDE"));
            	
            	Location nextLocation = new Location(LocationManager.GPS_PROVIDER);
            	nextLocation.setLatitude(nextjsonLocationState.getDouble("LATITUDE"));
            	nextLocation.setLongitude(nextjsonLocationState.getDouble("LONGITUDE"));
            	
            	// bearingTo gives degrees east of true north from this point to the next, and the
            	// arrow image is rotated by that angle.
            	arrow_angle = current.bearingTo(nextLocation);
            }
            
            
            
            Bitmap myStateSequence = null;
            // An arrow for short stays points toward the next recorded point. getHours reads the
            // hour in the default time zone.
            if (staytime < 10*60) {
            	if (new Date(time).getHours() >= 12) {
            		myStateSequence = this.makeRedArrow(arrow_angle);
            	} else {
            		myStateSequence = this.makeBlueArrow(arrow_angle);
            	}
            } else {
            	if (new Date(time).getHours() >= 12) {
            		// The number shown is 1-based, matching the "[n]" prefix of the time text.
            		myStateSequence = this.makeRedNumber(Integer.toString(position + 1));
            	} else {
            		myStateSequence = this.makeBlueNumber(Integer.toString(position + 1));
            	}
            }
            
        	String myStateTime = DateFormatUtil.format("a HH:mm:ss", new Date(time));
        	// The doubled %% prints a literal percent sign, for example "Stay:10m, Battery:85%,
        	// WIFI On".
        	String myStateInfo = "%sBattery:%d%%, %s";
        	if(ssid == null || "".equals(ssid)) {
        		myStateInfo = String.format((java.util.Locale) null, myStateInfo,
        				staytimeHHMM,
        				batteryLevel,
        				wifiEnabled ? "WIFI On" : "WIFI Off"
        				);
        	} else {
	        	// With an SSID the pattern gains a fourth slot. Double quotes are stripped from
	        	// the SSID, and the slot is left empty, as " ()", when Wi‑Fi is off.
	        	myStateInfo += " (%s)";
	        	
	        	myStateInfo = String.format((java.util.Locale) null, myStateInfo,
	        			staytimeHHMM,
	        			batteryLevel, 
	        			wifiEnabled ? "WIFI On" : "WIFI Off"
	        					, wifiEnabled ? ssid.replaceAll("\"", "") : ""
	        			);
        	}

        	// The layout's tag carries the item for click handling on the row.
        	layoutMyState.setTag(o);
        	imgMyStateSequence.setImageBitmap(myStateSequence);
        	// Produces text such as "[3] " followed by the time formatted with the "a HH:mm:ss"
        	// pattern.
        	txtMyStateTime.setText(String.format((java.util.Locale) null, "[%d] %s", (position + 1), myStateTime));
        	txtMyStateInfo.setText(myStateInfo);
        	
        	@SuppressWarnings("unchecked")
			AsyncTask<Object, Object, Object> asyncTask = (AsyncTask<Object, Object, Object>) txtMyStateAddress.getTag();
    		// Cancelling the task left by the row's previous item stops it from writing that
    		// item's address into this reused TextView; onProgressUpdate checks isCancelled for
    		// this.
    		if(asyncTask != null) asyncTask.cancel(true);
    		
    		@SuppressWarnings("unchecked")
			Map<String, Object> myStateTag = (Map<String, Object>)o.tag;
    		Object obj =  myStateTag.get("ADDRESS");
    		if(obj == null) {
    			// Task params are positional: [0] is the address TextView and [1] is the MyState,
    			// matching the execute call below.
    			asyncTask = new AsyncTask<Object, Object, Object>() {
        			@Override
        			protected Object doInBackground(Object... params) {
        				try {
	        				MyChildren.MyState myState = (MyChildren.MyState)params[1];
	        				JSONObject jsonObject = new JSONObject(myState.state);
	                        JSONObject jsonLocationState = jsonObject.getJSONObject("LOCATION_STATE");
	                        double latitude = jsonLocationState.getDouble("LATITUDE");
	                        double longitude = jsonLocationState.getDouble("LONGITUDE");
	                        float accuracy = (float)jsonLocationState.getDouble("ACCURACY");
	                        
	                        @SuppressWarnings("unchecked")
							Map<String, Object> myStateTag = (Map<String, Object>)myState.tag;
	                		
	                		// The lookup uses the device's current locale. The cached text appends
	                		// the accuracy with one decimal, for example "address (12.5m)".
	                		String address = Util.addressFromCoords(context, latitude, longitude, context.getResources().getConfiguration().locale);
	                		myStateTag.put("ADDRESS", String.format((java.util.Locale) null, "%s (%.1fm)",address,accuracy));
	                		
	                		// The same params are passed on so the UI update, which runs on the
	                		// main thread, gets the TextView and item back.
	                		publishProgress(params);
        				} catch(Exception e) {
        					e.printStackTrace();
        				}
        				return null;
        			}
        			@Override
        			protected void onProgressUpdate(Object... values) {
        				// A cancelled task does not touch the view, but the address it stored in
        				// the map still serves later binds.
        				if(values != null && !this.isCancelled()) {
        					MyChildren.MyState myState = (MyChildren.MyState)values[1];
                    		
    						@SuppressWarnings("unchecked")
							Map<String, Object> myStateTag = (Map<String, Object>)myState.tag;
    						
    						TextView txtMyStateAddress = (TextView) values[0];
                    		txtMyStateAddress.setText((String)myStateTag.get("ADDRESS"));
    					}
        			}
        		};
        		
        		// The task is stored before it starts, so the next bind of this view can find and
        		// cancel it.
        		txtMyStateAddress.setTag(asyncTask);
        		asyncTask.execute(txtMyStateAddress, o);
        		// A placeholder text is shown until the lookup publishes its result.
        		txtMyStateAddress.setText(R.string.mystate_quiry_address);
        	} else {
        		// A cached address needs no new lookup.
        		String address = (String)obj;
        		txtMyStateAddress.setText(address);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return v;
	}

	private Bitmap ARROW_BLUE_BITMAP;
	private Bitmap makeBlueArrow(float angle) {
		// The source arrow is decoded once per adapter and reused for every row.
		if(ARROW_BLUE_BITMAP == null) {
			int resId = context.getResources().getIdentifier("ic_blue_arrow","drawable",context.getPackageName());
	    	ARROW_BLUE_BITMAP =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            resId);
		}
    	// Each call draws onto a fresh ARGB_8888 bitmap of the source's size, so rows never share
    	// a rotated image.
    	Bitmap bitmap = Bitmap.createBitmap(ARROW_BLUE_BITMAP.getWidth(), ARROW_BLUE_BITMAP.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        // The canvas is rotated about its centre before drawing, so drawing the source at 0,0
        // appears turned by angle degrees.
        canvas.rotate(angle, bitmap.getWidth()/2, bitmap.getHeight()/2);
        canvas.drawBitmap(ARROW_BLUE_BITMAP, 0, 0, new Paint());
        return bitmap;
	}
	
	private Bitmap ARROW_RED_BITMAP;
	/**
	 * Same steps as makeBlueArrow, using the red arrow drawable.
	 */
	private Bitmap makeRedArrow(float angle) {
		if(ARROW_RED_BITMAP == null) {
			int resId = context.getResources().getIdentifier("ic_red_arrow","drawable",context.getPackageName());
			ARROW_RED_BITMAP =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            resId);
		}
		Bitmap bitmap = Bitmap.createBitmap(ARROW_RED_BITMAP.getWidth(), ARROW_RED_BITMAP.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        canvas.rotate(angle, bitmap.getWidth()/2, bitmap.getHeight()/2);
        canvas.drawBitmap(ARROW_RED_BITMAP, 0, 0, new Paint());
        return bitmap;
	}

	private Bitmap[] NUMBER_BLUE_BITMAP;
	private Bitmap makeBlueNumber(String number) {
		if(NUMBER_BLUE_BITMAP == null) {
			// Ten digit images are loaded once; index i holds the drawable named with
			// "ic_blue_num%02d", so the index equals the digit.
			NUMBER_BLUE_BITMAP = new Bitmap[10];
            for (int i=0; i<NUMBER_BLUE_BITMAP.length; i++) {
            	int resId = context.getResources().getIdentifier(String.format((java.util.Locale) null, "ic_blue_num%02d", i),"drawable",context.getPackageName());
            	NUMBER_BLUE_BITMAP[i] =
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                resId);
            }
		}
		
		// Width is the digit count times the width of digit 0, so all digits are laid out as if
		// equal in width. For "12" the image is two widths wide, with 1 at x=0 and 2 at x=width.
		Bitmap bitmap = Bitmap.createBitmap(number.length() * NUMBER_BLUE_BITMAP[0].getWidth(), NUMBER_BLUE_BITMAP[0].getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        for (int i=0; i<number.length(); i++) {
        	// Each character is parsed as one digit to pick its image, so number must contain
        	// digits only.
        	int idx = Integer.parseInt(number.substring(i,i+1));
        	canvas.drawBitmap(NUMBER_BLUE_BITMAP[idx], i*NUMBER_BLUE_BITMAP[0].getWidth(), 0, new Paint());
        }
        return bitmap;
    }

	private Bitmap[] NUMBER_RED_BITMAP;
	/**
	 * Same steps as makeBlueNumber, using the "ic_red_num%02d" drawables.
	 */
	private Bitmap makeRedNumber(String number) {
		if(NUMBER_RED_BITMAP == null) {
			NUMBER_RED_BITMAP = new Bitmap[10];
            for (int i=0; i<NUMBER_RED_BITMAP.length; i++) {
            	int resId = context.getResources().getIdentifier(String.format((java.util.Locale) null, "ic_red_num%02d", i),"drawable",context.getPackageName());
            	NUMBER_RED_BITMAP[i] =
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                resId);
            }
		}
		Bitmap bitmap = Bitmap.createBitmap(number.length() * NUMBER_RED_BITMAP[0].getWidth(), NUMBER_RED_BITMAP[0].getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        for (int i=0; i<number.length(); i++) {
        	int idx = Integer.parseInt(number.substring(i,i+1));
        	canvas.drawBitmap(NUMBER_RED_BITMAP[idx], i*NUMBER_RED_BITMAP[0].getWidth(), 0, new Paint());
        }
        return bitmap;
    }
}
