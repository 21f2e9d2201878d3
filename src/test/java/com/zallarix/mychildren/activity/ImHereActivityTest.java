/*
 * Tests the feature that shares the phone's location. One helper sets a GPS fix in the shadow
 * LocationManager; another opens ImHereActivity from the main screen's menu, types a message and
 * picks a share target from its list dialog. Target 0 sends to family members by push, and the
 * test runs the push round trip on one phone registered as its own child to check the received
 * dialog, map, call and tracking buttons. Target 1 sends SMS to a number list without repeats, and
 * targets 2 to 4 hand a map link to a chat link scheme, mail and any text app. The widget path
 * reports an unknown location when there is no fix.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.google.android.gms.maps.MapView;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.WidgetProviderImHere;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImHereActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void locatedAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the shadow LocationManager, where the app reads its
		// position.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Opens the share dialog (from the main screen's menu) and chooses a target; returns its next dialog. */
	private AlertDialog share(int target, String message) {
		// The MENU_IM_HERE item starts ImHereActivity; the recorded intent is then built into an
		// activity, since Robolectric does not launch it by itself.
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(Constants.MENU_IM_HERE));
		Robolectric.buildActivity(ImHereActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(message);
		// The message goes into the first child of the dialog's view. clickOnItem selects the
		// target row and the positive button confirms it. The latest dialog is returned, which is
		// the same dialog when the target opens no new one.
		shadowOf(dialog).clickOnItem(target);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tapFirstLink(TextView textView) {
		// One pixel inside the padding lands on the first character of the first line, where the
		// first link in the list begins.
		float x = textView.getTotalPaddingLeft() + 1, y = textView.getTotalPaddingTop() + 1;
		long now = SystemClock.uptimeMillis();
		// A DOWN followed by an UP at the same point is handled as a tap on the link span under
		// it.
		textView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		textView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void sentByPushItOpensTheDialogWithTheSenderAndTheMap() {
		String pushID = Phone.installAsOwnChild();
		locatedAt(37.5, 127.0);
		// This line number is sent with the message and read back from IM_HERE_PHONE_NUMBER to
		// build the call URI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-5555-6666");

		// The family: this phone itself, chosen.
		AlertDialog users = share(0, "at school");
		// The second dialog lists family members; item 0 is this phone, because it is registered
		// as its own child.
		shadowOf(users).clickOnItem(0);
		users.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent received = null;
		// Delivery goes through push and services on other threads, so up to 30 rounds of running
		// started services wait for the receiving screen to be started.
		for (int i = 0; i < 30 && received == null; i++) {
			Phone.runStartedServices();
			received = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("RECEIVE_IM_HERE", received.getStringExtra("COMMAND"));
		assertEquals(pushID, received.getStringExtra("PERSON_PUSH_REGISTRATION_ID"));
		// The chosen members are stored as device IDs, each followed by ';'; here there is just
		// one.
		assertEquals(Phone.DEVICE_ID + ";", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("IM_HERE_SHARE_MYCHILDREN_LIST", ""));

		ImHereActivity receive = Robolectric.buildActivity(ImHereActivity.class, received).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// "Me" is the name that installAsOwnChild gave the child row.
		assertEquals("I'm here from Me", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// The message starts with the send time formatted as yyyy-MM-dd HH:mm:ss, followed by the
		// sender and the typed text.
		assertTrue(message, message.startsWith(DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", received.getLongExtra("IM_HERE_TIME", 0))));
		assertTrue(message, message.contains("Me is at") && message.contains("at school"));
		MapView map = (MapView) dialog.findViewById(8323075);
		assertEquals(37.5, map.getMap().getCameraPosition().target.latitude, 0.0001);
		// The map fills the dialog's width.
		assertEquals(((View) map.getParent()).getWidth(), map.getWidth());
		// Positive sizes show the dialog was laid out with the map, not left at zero size.
		assertTrue(map.getWidth() > 0 && map.getHeight() > 0);

		// A number came: "call" dials it; "tracking" opens the map of the person.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://" + received.getStringExtra("IM_HERE_PHONE_NUMBER"), call.getData().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent tracking = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistZoneActivity.class.getName(), tracking.getComponent().getClassName());
		MyChildren.Person person = tracking.getParcelableExtra("PERSON");
		// The tracking map gets the sender marked with this flag, and the received position is the
		// first entry in its history.
		assertEquals("ImHereActivity.receiveImHere", person.flag);
		assertEquals(127.0f, person.locationHistory.get(0).longitude, 0.0001f);
		// Pressing these buttons leaves the receiving screen finishing.
		assertTrue(receive.isFinishing());
	}

	@Test
	public void smsGoesOnceToEachListedNumber() throws Exception {
		Phone.installAsOwnChild();
		locatedAt(37.5, 127.0);
		// The saved list holds one number twice; the dialog shows each number once, as the next
		// assertion proves.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("IM_HERE_SHARE_SMS_CONTACTLIST", "010-1111;010-2222;010-1111;").commit();

		AlertDialog contacts = share(1, "");
		ViewGroup layoutContact = (ViewGroup) shadowOf(contacts).getView();
		TextView txtContactList = (TextView) layoutContact.getChildAt(0);
		EditText edtContactNumber = (EditText) ((ViewGroup) layoutContact.getChildAt(1)).getChildAt(0);
		// Numbers are separated by no-break spaces, which are replaced here so the comparison uses
		// plain spaces.
		assertEquals("010-1111 010-2222 ", txtContactList.getText().toString().replace('\u00a0', ' '));
		edtContactNumber.setText("010-2222");
		// Adding a number that is already listed is refused with the
		// imhere_share_contacts_input_exist toast.
		contacts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.imhere_share_contacts_input_exist), ShadowToast.getTextOfLatestToast());

		// Tapping a number takes it off the list (it is not opened).
		tapFirstLink(txtContactList);
		// After the tap, only the second number is left in the list.
		assertEquals("010-2222 ", txtContactList.getText().toString().replace('\u00a0', ' '));
		contacts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowSmsManager.TextSmsParams sms = null;
		// The SMS is sent off the main thread, so each round advances the looper and sleeps 100
		// ms, for up to about 3 s.
		for (int i = 0; i < 30 && sms == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		}
		assertEquals("010-2222", sms.getDestinationAddress());
		// With an empty message the text is the prefix followed by a map query with both
		// coordinates at six decimals; 37.5 becomes 37.500000.
		assertEquals("I'm Here http://maps.google.com/maps?q=37.500000,127.000000", sms.getText());
		// The list saved back holds only the remaining number, so a removal by tap is kept.
		assertEquals("010-2222;", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("IM_HERE_SHARE_SMS_CONTACTLIST", ""));
	}

	@Test
	public void kakaoTalkEmailAndOtherAppsGetTheMapLink() {
		Phone.installAsOwnChild();
		locatedAt(37.5, 127.0);
		// The nickname appears in square brackets after the prefix in every text shared below.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("CHAT_NICK_NAME", "Kim").commit();
		String link = "http://maps.google.com/maps?q=37.500000,127.000000";

		share(2, "hi");
		Intent kakao = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, kakao.getAction());
		// Target 2 opens a link-scheme URI that carries the message, the map link and the app's
		// package as appid.
		assertTrue(kakao.getDataString().startsWith("kakaolink://sendurl?msg=I'm Here[Kim] hi&url=" + link + "&appid=com.altato.mychildren"));

		AlertDialog addresses = share(3, "hi");
		ViewGroup layoutEmail = (ViewGroup) shadowOf(addresses).getView();
		((EditText) ((ViewGroup) layoutEmail.getChildAt(1)).getChildAt(0)).setText("kim-lee@my-mail.com");
		// The positive button adds the typed address to the list, and the neutral button then
		// sends to the list as an ACTION_SEND.
		addresses.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		addresses.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent email = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "kim-lee@my-mail.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The text is the prefix, the bracketed nickname, a space, the message, a space, then the
		// link.
		assertEquals("I'm Here[Kim] hi " + link, email.getStringExtra(Intent.EXTRA_TEXT));

		share(4, "");
		Intent other = shadowOf(app).getNextStartedActivity();
		assertEquals("text/plain", other.getType());
		// With an empty message both spaces stay, which leaves a double space before the link.
		assertEquals("I'm Here[Kim]  " + link, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutALocationTheWidgetGivesUnknownLocation() throws Exception {
		Phone.installAsOwnChild();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		// createWidget inflates the widget layout for WidgetProviderImHere; clicking its image
		// starts ImHereActivity, which is read back below.
		int widgetID = shadowOf(appWidgetManager).createWidget(WidgetProviderImHere.class, R.layout.widget_imhere_layout);
		shadowOf(appWidgetManager).getViewFor(widgetID).findViewById(R.id.imgImHere).performClick();
		ImHereActivity send = Robolectric.buildActivity(ImHereActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		// With no simulated fix the activity gives up on its own; 70 rounds of 100 ms allow about
		// 7 s before the assertions.
		for (int i = 0; i < 70 && !send.isFinishing(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertEquals(app.getString(R.string.imhere_share_unknown_location), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}
}
