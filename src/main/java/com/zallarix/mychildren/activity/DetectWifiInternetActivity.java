/*
 * Shows a one-off alert chosen by the COMMAND extra, with its data in the VALUE extra. For a Wi-Fi
 * check it shows the alert only when the active network is Wi-Fi and connected to the given SSID.
 * For a suspicious SMS it parses JSON and shows the sender, time and escaped text. In both cases
 * it acquires wake locks through PushWakeLock and plays a notification sound before the dialog.
 * The Wi-Fi dialog also carries a checkbox that saves WIFI_INTERNET_CHECK and buttons to push the
 * network down the saved list, open Wi-Fi settings or close. finish undoes the receiver, wake
 * locks, sound and dialog, and it is reached from any button, screen-off, a failure, or after 10 s
 * on the Wi-Fi path.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.altato.mychildren.R;
import com.zallarix.mychildren.CustomBroadcastReceiver;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;

import org.json.JSONObject;

public class DetectWifiInternetActivity extends CommonActivity {
	private Ringtone ringtone = null;
	private AlertDialog alertDialog = null;
	private CustomBroadcastReceiver screenOffReceiver = new CustomBroadcastReceiver() {
		// Closes the alert as soon as the screen turns off.
		@Override public void onReceive(Context context, Intent intent) { if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) DetectWifiInternetActivity.this.finish(); }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_activity);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver.registerReceiver(this, filter);

		String command = getIntent().getStringExtra("COMMAND");
		String value = getIntent().getStringExtra("VALUE");

		// An exception from either check, such as a missing extra or malformed JSON, ends the
		// activity instead of crashing it; an unknown command finishes at once.
		if ("DETECT_WIFI_INTERNET_IS_AVAILABLE".equals(command)) {
			try {
				checkWifiInternet(value);
			} catch (Exception e) {
				finish();
			}
		} else if ("DETECT_SMS_SMISHING".equals(command)) {
			try {
				checkSmsSmishing(value);
			} catch (Exception e) {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		screenOffReceiver.unregisterReceiver(this);
		PushWakeLock.releaseCpuLock();
		PushWakeLock.releaseWakeUp(this);
		if (ringtone != null) {
			try { ringtone.stop(); } catch (Exception e) {}
		}
		if (alertDialog != null) alertDialog.dismiss();
		super.finish();
	}

	public void checkWifiInternet( final String detectedSSID ) {
		final WifiManager wifiManager	=	(WifiManager) getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null with no network, and the resulting exception reaches
		// onCreate's catch and finishes. getSSID may wrap the name in double quotes, so they are
		// stripped: "HomeAP" in quotes becomes HomeAP and matches homeap ignoring case.
		if ( (nInfo.getType() == ConnectivityManager.TYPE_WIFI) &&
				(nInfo.isConnected()) &&
				(detectedSSID.equalsIgnoreCase(wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "")))	) {

			PushWakeLock.acquireWakeUp(this, true, true, false, true);

			ringtone = NotificationCenter.NotifyMode.notify(this);

			final SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
			// Defaults to true when the key has never been saved; each toggle is committed
			// immediately.
			boolean wifiInternetCheck = pref.getBoolean("WIFI_INTERNET_CHECK",true);
			LinearLayout linearLayout = new LinearLayout(this);
			CheckBox checkBox = new CheckBox(this);
			checkBox.setChecked( wifiInternetCheck );
			checkBox.setText(R.string.detect_wifi_internet_check);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("WIFI_INTERNET_CHECK",isChecked);
					editor.commit();
				}
			});
			linearLayout.addView(checkBox,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT));
			linearLayout.setGravity(Gravity.CENTER);
			
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(String.format((java.util.Locale) null, "%s [%s]", new Object[]{getString(R.string.detect_wifi_internet_title), detectedSSID}))
			.setMessage(R.string.detect_wifi_internet_message)
			.setPositiveButton(R.string.detect_wifi_internet_ap_disconnect, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Only the first saved network whose unquoted SSID matches is changed;
						// setting it to the lowest priority before disconnect and reconnect ranks
						// it below other saved networks for the reconnection.
						for(WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
				    		if (config.SSID.replaceAll("\"", "").equalsIgnoreCase(detectedSSID)) {
				    			config.priority = Integer.MIN_VALUE;
				    			wifiManager.updateNetwork(config);
				    			wifiManager.disconnect();
				    			wifiManager.reconnect();
				    			break;
				    		}
				    	}	            				
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			})
			.setNeutralButton(R.string.detect_wifi_internet_wifi_setting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					finish();
				}
			})
			.setNegativeButton(R.string.detect_wifi_internet_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.setView(linearLayout)
			.show();
			
			// Auto-closes after 10 s if no button was pressed; finish is posted back to the UI
			// thread.
			new Thread(new Runnable() {
				public void run() {
					try { Thread.sleep(10000); } catch(Exception e) {}
					
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								finish();
							} catch (Exception e) {
							}
						}
					});
				}
			}).start();			
		} else {
			finish();
		}
	}
	
	public void checkSmsSmishing( String smsJSONString ) throws Exception {
		// getString and getLong throw when a key is missing, before any wake lock or sound, and
		// onCreate then finishes.
		JSONObject smsJSONObject = new JSONObject(smsJSONString);

		String callingLine = PhoneNumberUtils.formatNumber(smsJSONObject.getString("CALLING_LINE"));
		long receiveTimeMillis = smsJSONObject.getLong("RECEIVE_TIME_MILLIS");
		String message = smsJSONObject.getString("MESSAGE");
		
		PushWakeLock.acquireWakeUp(this, true, true, false, true);
		
		ringtone = NotificationCenter.NotifyMode.notify(this);

		alertDialog = new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small>%s</small>", new Object[]{getString(R.string.detect_sms_smishing_title), getString(R.string.detect_sms_smishing_message)})))
		// the received SMS text is escaped so it is shown as plain text inside the HTML
		.setMessage(Html.fromHtml(String.format((java.util.Locale) null, "%s [%s]<br/>%s", new Object[]{callingLine, DateFormatUtil.format("HH:mm:ss", new Date(receiveTimeMillis)), TextUtils.htmlEncode(message)})))
		.setNegativeButton(R.string.detect_sms_smishing_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}

}
