/*
 * Shows one child's profile for editing and manages that child's zones. The child arrives as a
 * parcelable extra in onCreate and is kept in myChildren. Its ID and push registration ID address
 * the local save and every remote zone request. Edits are saved locally through Helper, and then
 * the widget is refreshed. Zone lists come either from RegistZoneActivity as an activity result or
 * from a push request and response sent to the child's push registration ID, and each path ends in
 * makeZoneList. That method stores the list as the container's tag and tags each row's buttons
 * with its zone, which the map, view, history and delete handlers read back.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyChildrenActivity extends CommonActivity implements Constants {
	/**
	 * Set once in onCreate from the MY_CHILDREN extra; it must be non-null, since onCreate and
	 * most handlers dereference it without a check.
	 */
	private MyChildren myChildren;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_children_activity);
		
		this.myChildren = getIntent().getParcelableExtra("MY_CHILDREN");
		ImageView imgProfileImage = (ImageView) findViewById(R.id.imgProfileImage);
		EditText edtChildrenName = (EditText) findViewById(R.id.edtChildrenName);
		EditText edtChildrenTel = (EditText) findViewById(R.id.edtChildrenTel);
		imgProfileImage.setImageBitmap(this.myChildren.profileImage);
		edtChildrenName.setText(this.myChildren.childrenName);
		edtChildrenTel.setText(this.myChildren.childrenTel);
		
		// The banner is added as the only view in layoutADMOB so that onDestroy can find it again
		// with getChildAt(0).
		AdView adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
	    LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
	    layoutADMOB.addView(adView);
	    // Ads are requested only on API level 9 and above; older devices keep an empty banner
	    // view.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    	adView.loadAd(new AdRequest.Builder().build());
	}
	@Override
	protected void onDestroy() {
        LinearLayout layoutADMOB = (LinearLayout) findViewById(R.id.layoutADMOB);
        // If layoutADMOB is missing, adView is null and destroy throws; the empty catch absorbs
        // that and any other failure so super.onDestroy still runs.
        AdView adView = layoutADMOB == null ? null : (AdView) layoutADMOB.getChildAt(0);
        try { adView.destroy(); } catch(Exception e) {;}
        super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A picked image only replaces what the ImageView shows; nothing is stored until
		// onModifyChildren reads the bitmap back from the view.
		if(requestCode == REQUEST_CODE_IS_GET_PROFILE_IMAGE) {
			try {
			    // resultCode is not checked, so a cancelled pick with a null intent throws here
			    // and lands in the catch, leaving the current image.
			    Uri fileUri = intent.getData();
			    String filePath = Util.getPath(this, fileUri);
			    
			    // The file is decoded with sampling as ARGB_4444, and the bitmap is then rotated
			    // according to the EXIF orientation read from the same path.
			    Bitmap profileImage = Util.GetRotatedBitmap(
			    	Util.decodeImageWithSampling(filePath, 120, 90, Bitmap.Config.ARGB_4444)
			    	, Util.GetExifOrientation(filePath));
				ImageView imgProfileImage = (ImageView) findViewById(R.id.imgProfileImage);
				imgProfileImage.setImageBitmap(profileImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(requestCode == REQUEST_CODE_IS_REGIST_ZONE) {
			// Only a RESULT_OK registration carries ZONE_LIST; the returned list replaces the
			// displayed zones wholesale.
			if(resultCode == Activity.RESULT_OK) {
				ArrayList<MyChildren.Zone> zoneList = intent.getParcelableArrayListExtra("ZONE_LIST");
				makeZoneList(zoneList);
			}
		}
	}
	public void onBack(View view) {
		finish();
	}
	public void onReservation(View view) {
		Intent reservationIntent = new Intent(ModifyChildrenActivity.this, WidgetActivity.class);
		reservationIntent.putExtra("COMMAND", "RESERVATION");
		// WIDGET_ID is passed as the String "0", not as an int extra, so the receiver must read it
		// as a string.
		reservationIntent.putExtra("WIDGET_ID", Integer.toString(0));
		reservationIntent.putExtra("WIDGET_CHILDREN_ID", this.myChildren.childrenID);
		startActivity(reservationIntent);
	}
	public void onProfileImage(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(String.format((java.util.Locale) null, "%s/*", "image"));
		startActivityForResult(intent, REQUEST_CODE_IS_GET_PROFILE_IMAGE);
	}
	public void onModifyChildren(View view) {
		try {
			EditText edtChildrenName = (EditText) findViewById(R.id.edtChildrenName);
			EditText edtChildrenTel = (EditText) findViewById(R.id.edtChildrenTel);
			String childrenName = edtChildrenName.getText().toString();
			String childrenTel = edtChildrenTel.getText().toString();
			// Dashes are stripped before saving, so a value typed as 12-34-56 is stored as 123456.
			childrenTel = childrenTel.replaceAll("-", "");
			// Stays empty if reading or re-encoding the image fails; the record is still saved,
			// with an empty image string.
			String profileImageEncoded = "";
			try {
				// Whatever the ImageView shows is saved: the original profile image or one just
				// picked in onActivityResult. A drawable that is not a BitmapDrawable makes this
				// cast throw.
				Bitmap _bitmapProfileImage = ((BitmapDrawable)((ImageView)findViewById(R.id.imgProfileImage)).getDrawable()).getBitmap(); 
				ByteArrayOutputStream _stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 70 has no effect; these bytes only feed
				// the sampled decode below.
				_bitmapProfileImage.compress(Bitmap.CompressFormat.PNG, 70, _stream);
				byte[] _bitmapBuffer = _stream.toByteArray();
				
				// Re-decoding from the bytes with the same 120, 90 and ARGB_4444 arguments that
				// onActivityResult uses gives the stored image the same decode settings as a
				// freshly picked file.
				Bitmap bitmapProfileImage = Util.decodeImageWithSampling(_bitmapBuffer, 0, _bitmapBuffer.length, 120, 90, Bitmap.Config.ARGB_4444);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmapProfileImage.compress(Bitmap.CompressFormat.PNG, 70, stream);
				byte[] bitmapBuffer = stream.toByteArray();
				profileImageEncoded = Base64.encodeBytes(bitmapBuffer);
			} catch(Exception e) {
				e.printStackTrace();
			}
			// The push registration ID is written back unchanged from myChildren; only the image,
			// name and telephone come from the form.
			Helper.setChildren(this
				, myChildren.childrenID
				, profileImageEncoded
				, childrenName
				, childrenTel
				, myChildren.pushRegistrationID
			);
			WidgetActivity.updateWidget(this);
			toasting(R.string.modify_children_finish_message, Toast.LENGTH_LONG);
			// RESULT_OK is set only when both the save and the widget refresh succeed. The
			// activity stays open, so the caller receives the result only after the user leaves.
			setResult(Activity.RESULT_OK);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Delegates with a null view, so both buttons start the same inquiry.
	 */
	public void onInquiryZone01(View view) throws JSONException {
		onInquiryZone02(null);
	}
	public void onInquiryZone02(View view) throws JSONException {
		final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
		// The request carries this device's push registration ID as the requester, so an empty one
		// stops here with a toast and nothing is sent.
		if("".equals(myPushRegistrationID)) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			return;
		}
		LinearLayout layoutZoneList = (LinearLayout) findViewById(R.id.layoutZoneList);
		// The old rows are cleared before sending, so a failed or unanswered request leaves the
		// list empty rather than stale.
		layoutZoneList.removeAllViews();
		
		// The current time in milliseconds is the message ID, both inside the payload and as the
		// first argument to requestWithProgress.
		long messageID = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MESSAGE_ID", messageID);
		jsonObject.put("PROCESSOR", "InquiryZoneListImpl");							// processor
		jsonObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));		// deviceID
		jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);	// 보내는사람(현재 단말)
		
		String message = jsonObject.toString();
		// The request goes to the child's push registration ID. The listener is told whether the
		// message was delivered, whether a reply came, and what the reply text is.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, this, commonHandler, this.myChildren.pushRegistrationID, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(final boolean deliveryMessage, final boolean noResponse, final String responseString) {
				
				// Toasts are posted to the root view, so they run on the UI thread whichever
				// thread calls the listener.
				if(!deliveryMessage) {
					getRootView().post(new Runnable() {
						@Override
						public void run() {
							toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
						}
					});
				} else if(noResponse) {
					getRootView().post(new Runnable() {
						@Override
						public void run() {
							toasting(R.string.no_response, Toast.LENGTH_LONG);
						}
					});
				} else {
					// The panels are swapped before parsing, so a malformed reply still switches
					// panels but builds no list.
					findViewById(R.id.layoutInquiryZone_01).setVisibility(View.GONE);
					findViewById(R.id.layoutInquiryZone_02).setVisibility(View.VISIBLE);

					try {
						// ZONE_LIST holds a Base64 string of compressed data. Decoding and then
						// decompressing it yields a JSON array of zone objects with short keys.
						String zoneListString = Util.decompress(Base64.decode(new JSONObject(responseString).getString("ZONE_LIST")));
						JSONArray responseArray = new JSONArray(zoneListString);
						ArrayList<MyChildren.Zone> zoneList = new ArrayList<MyChildren.Zone>();
						for(int i = 0; i < responseArray.length(); i++) {
							JSONObject zoneObject = responseArray.getJSONObject(i);
							MyChildren.Zone zone = new MyChildren.Zone();
							zone.zoneID = zoneObject.getString("ZI");
							zone.childrenID = zoneObject.getString("CI");
							zone.wifiID = zoneObject.getString("WI");
							zone.name = zoneObject.getString("N");
							zone.address = zoneObject.getString("A");
							// LA1/LA2 and LO1/LO2 arrive as strings and become the minimum and
							// maximum latitude and longitude. A non-numeric value throws and
							// discards the whole list.
							zone.minLatitude = Float.parseFloat(zoneObject.getString("LA1"));
							zone.maxLatitude = Float.parseFloat(zoneObject.getString("LA2"));
							zone.minLongitude = Float.parseFloat(zoneObject.getString("LO1"));
							zone.maxLongitude = Float.parseFloat(zoneObject.getString("LO2"));
							// The latest location comes from the local database, not from the
							// reply, and may be null, which makeZoneList shows as no known
							// location.
							zone.latestLocation = Helper.getLatestZoneLocation(
								ModifyChildrenActivity.this
								, zone.childrenID
								, zone.zoneID
							);
							zoneList.add(zone);
						}
						makeZoneList(zoneList);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
	public void onAddZone(View view) {
		Intent intent = new Intent(ModifyChildrenActivity.this, RegistZoneActivity.class);
		intent.putExtra("TITLE", getString(R.string.regist_zone_title));
		// The updated zone list comes back through onActivityResult under
		// REQUEST_CODE_IS_REGIST_ZONE.
		intent.putExtra("MY_CHILDREN", this.myChildren);
		startActivityForResult(intent, REQUEST_CODE_IS_REGIST_ZONE);
	}
	public void onViewWithMap(View view) {
		LinearLayout layoutZoneList = (LinearLayout) findViewById(R.id.layoutZoneList);
		@SuppressWarnings("unchecked")
		ArrayList<MyChildren.Zone> zoneList = (ArrayList<MyChildren.Zone>) layoutZoneList.getTag();
		Intent intent = new Intent(ModifyChildrenActivity.this, RegistZoneActivity.class);
		intent.putExtra("TITLE", this.myChildren.childrenName);
		intent.putExtra("ZONE_LIST", zoneList);
		startActivity(intent);
	}
	public void onViewZone(View view) {
		MyChildren.Zone zone = (MyChildren.Zone) view.getTag();
		// A null wifiID is treated as empty, which marks a GPS zone; otherwise the first
		// tab-separated entry goes into the title.
		String wifiID = Util.IsNull(zone.wifiID, "").toString();
        String[] wifiIDs = wifiID.split("\t");
		Intent intent = new Intent(this, RegistZoneActivity.class);
		// For a zone named Home with wifiID "netA\tnetB", the title is "Home (<wifi label>,
		// netA)"; with no wifiID it is "Home (<gps label>)".
		intent.putExtra("TITLE"
			, "".equals(wifiID) 
				? String.format((java.util.Locale) null, "%s (%s)", zone.name, getString(R.string.regist_gps_zone))
				: String.format((java.util.Locale) null, "%s (%s, %s)", zone.name, getString(R.string.regist_wifi_zone), wifiIDs.length > 0 ? wifiIDs[0] : "")
		);
		intent.putExtra("ZONE", zone);
		startActivity(intent);
	}
	public void onViewZoneHistory(View view) {
		// The zone comes from the clicked button's tag, set in makeZoneList.
		MyChildren.Zone zone = (MyChildren.Zone) view.getTag();
		Intent intent = new Intent(this, LocationHistoryActivity.class);
		intent.putExtra("MY_CHILDREN", this.myChildren);
		intent.putExtra("ZONE", zone);
		startActivity(intent);
	}
	public void onDeleteZone(View view) throws JSONException {
		final MyChildren.Zone zone = (MyChildren.Zone) view.getTag();
		final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
		if("".equals(myPushRegistrationID)) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			return;
		}		
		
		long messageID = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MESSAGE_ID", messageID);
		jsonObject.put("PROCESSOR", "UnRegistZoneImpl");							// processor
		jsonObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));		// deviceID
		jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);	// 보내는사람(현재 단말)
		// Same request shape as the zone inquiry plus ZONE_ID. The success reply is read for both
		// UNREGIST_RESULT and a fresh ZONE_LIST.
		jsonObject.put("ZONE_ID", zone.zoneID);
		String message = jsonObject.toString();
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, this, commonHandler, this.myChildren.pushRegistrationID, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(final boolean deliveryMessage, final boolean noResponse, final String responseString) {
				if(!deliveryMessage) {
					getRootView().post(new Runnable() {
						@Override
						public void run() {
							toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
						}
					});
				} else if(noResponse) {
					getRootView().post(new Runnable() {
						@Override
						public void run() {
							toasting(R.string.no_response, Toast.LENGTH_LONG);
						}
					});
				} else {
					try {
						final JSONObject jsonObject = new JSONObject(responseString);
						// getBoolean throws if UNREGIST_RESULT is absent, which ends in the catch
						// with no toast.
						boolean unregistResult = jsonObject.getBoolean("UNREGIST_RESULT");
						if(unregistResult) {
							toasting(R.string.unregist_zone_result_succ, Toast.LENGTH_LONG);
							// After 500 ms, the list is rebuilt on the root view's thread from the
							// ZONE_LIST of this same reply, parsed the same way as in
							// onInquiryZone02.
							getRootView().postDelayed(new Runnable() {
								public void run() {
									try {
										String zoneListString = Util.decompress(Base64.decode(jsonObject.getString("ZONE_LIST")));
										JSONArray responseArray = new JSONArray(zoneListString);
										ArrayList<MyChildren.Zone> zoneList = new ArrayList<MyChildren.Zone>();
										for(int i = 0; i < responseArray.length(); i++) {
											JSONObject zoneObject = responseArray.getJSONObject(i);
											MyChildren.Zone zone = new MyChildren.Zone();
											zone.zoneID = zoneObject.getString("ZI");
											zone.childrenID = zoneObject.getString("CI");
											zone.wifiID = zoneObject.getString("WI");
											zone.name = zoneObject.getString("N");
											zone.address = zoneObject.getString("A");
											zone.minLatitude = Float.parseFloat(zoneObject.getString("LA1"));
											zone.maxLatitude = Float.parseFloat(zoneObject.getString("LA2"));
											zone.minLongitude = Float.parseFloat(zoneObject.getString("LO1"));
											zone.maxLongitude = Float.parseFloat(zoneObject.getString("LO2"));
											zone.latestLocation = Helper.getLatestZoneLocation(
												ModifyChildrenActivity.this
												, zone.childrenID
												, zone.zoneID
											);
											zoneList.add(zone);
										}
										makeZoneList(zoneList);
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}, 500);
						} else {
							toasting(R.string.unregist_zone_result_fail, Toast.LENGTH_LONG);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
	/**
	 * Rebuilds the zone container from zoneList, which must be non-null because size() is called
	 * on it.
	 */
	public void makeZoneList(ArrayList<MyChildren.Zone> zoneList) {
		LinearLayout layoutZoneList = (LinearLayout) findViewById(R.id.layoutZoneList);
		layoutZoneList.removeAllViews();
		// This tag is what onViewWithMap later sends to the map screen.
		layoutZoneList.setTag(zoneList);
		
		// An empty list hides the map button and the container and shows the no-zone text instead.
		if(zoneList.size() == 0) {
			findViewById(R.id.btnViewWithMap).setVisibility(View.GONE);
			findViewById(R.id.txtNoneZone).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutZoneList).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnViewWithMap).setVisibility(View.VISIBLE);
			findViewById(R.id.txtNoneZone).setVisibility(View.GONE);
			findViewById(R.id.layoutZoneList).setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(MyChildren.Zone zone : zoneList) {
				// Inflated with no parent, then appended below with addView.
				View zoneItem = inflater.inflate(R.layout.zone_item, null);
				TextView txtZoneName = (TextView) zoneItem.findViewById(R.id.txtZoneName);
				Button btnViewZone = (Button) zoneItem.findViewById(R.id.btnViewZone);
				Button btnViewZoneHistory = (Button) zoneItem.findViewById(R.id.btnViewZoneHistory);
				Button btnDeleteZone = (Button) zoneItem.findViewById(R.id.btnDeleteZone);
				TextView txtZoneAddress = (TextView) zoneItem.findViewById(R.id.txtZoneAddress);
				TextView txtZoneDescription = (TextView) zoneItem.findViewById(R.id.txtZoneDescription);
				
				// With a latest location, the line shows its description followed by its
				// registration time in yyyy-MM-dd HH:mm:ss in parentheses; without one, only the
				// none_latest_location text appears.
				String latestZoneDescription = zone.latestLocation != null ? zone.latestLocation.zoneDescription : getString(R.string.none_latest_location);
				String latestRegistTimeMillis = zone.latestLocation != null ? DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", new Date(zone.latestLocation.registTimeMillis)) : "";
				String s = zone.latestLocation != null ? String.format((java.util.Locale) null, "%s (%s)", latestZoneDescription, latestRegistTimeMillis)
					: String.format((java.util.Locale) null, "%s", latestZoneDescription);
				
				txtZoneName.setText(zone.name);
				// All three buttons carry the zone as a tag; onViewZone, onViewZoneHistory and
				// onDeleteZone read it back from the clicked view.
				btnViewZone.setTag(zone);
				btnViewZoneHistory.setTag(zone);
				btnDeleteZone.setTag(zone);
				txtZoneAddress.setText(zone.address);
				txtZoneDescription.setText(s);
				layoutZoneList.addView(zoneItem);
			}
		}
	}
}
