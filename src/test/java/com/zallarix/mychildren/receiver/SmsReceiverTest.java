/*
 * Feeds hand-built SMS_RECEIVED broadcasts into the app. The first test serves two pages from a
 * local HttpServer. A text linking a page that holds an .apk link must start
 * DetectWifiInternetActivity with the smishing command and a dialog showing the sender, time and
 * text, while a plain page starts nothing. In the second test the phone plays both sides: the
 * emergency location request is answered by an SMS to the child's stored number, and that answer,
 * fed back in, becomes the child's latest location. Background work is awaited by polling with
 * short sleeps.
 */
package com.zallarix.mychildren.receiver;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.altato.mychildren.R;
import com.sun.net.httpserver.HttpServer;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.activity.DetectWifiInternetActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anSmsLinkingAnApkOpensTheWarningAndAPlainOneNothing() throws Exception {
		// Two web pages: one links an APK, one does not.
		final List<String> fetched = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each requested path so the test can see which URLs the app fetched. Only /parcel
		// returns a link to an .apk.
		server.createContext("/", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			byte[] page = ("/parcel".equals(exchange.getRequestURI().getPath()) ? "<a href='http://example.com/track.apk'>Track</a>" : "<p>News</p>").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			app.sendBroadcast(sms("Today's news " + site + "/news"));
			ShadowLooper.idleMainLooper();
			// The fetch happens off the main thread, so the loop polls up to 50 × 100 ms for the
			// first request. The extra 300 ms gives a late activity start time to show up before
			// the null check.
			for (int i = 0; i < 50 && fetched.isEmpty(); i++) {
				Thread.sleep(100);
			}
			Thread.sleep(300);
			// Exactly one fetch, of /news.
			assertEquals("[/news]", fetched.toString());
			assertNull(shadowOf(app).getNextStartedActivity());

			app.sendBroadcast(sms("Your parcel is held: " + site + "/parcel"));
			ShadowLooper.idleMainLooper();
			Intent warning = null;
			// The warning is started only after the page is fetched and scanned, so the loop polls
			// for up to five seconds.
			for (int i = 0; i < 50 && (warning = shadowOf(app).getNextStartedActivity()) == null; i++) {
				Thread.sleep(100);
			}
			assertEquals("DETECT_SMS_SMISHING", warning.getStringExtra("COMMAND"));
			// The warning intent is handed to the activity, which builds the dialog read on the
			// next line.
			Robolectric.buildActivity(DetectWifiInternetActivity.class, warning).setup();
			String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			// The caller, the time it came and the text.
			assertTrue(shown, shown.matches("010-199-99888 \\[\\d\\d:\\d\\d:\\d\\d\\]\\n" + Pattern.quote("Your parcel is held: " + site + "/parcel")));
			assertEquals(app.getString(R.string.detect_sms_smishing_close), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theSmsQuestionGetsAnSmsAnswerThatIsStoredAsTheChildsLocation() throws Exception {
		String pushID = Phone.install();
		// The sender of every built SMS is registered as a child, so the request comes from a
		// known number and the answer is addressed back to it.
		Helper.addChildren(app, Phone.DEVICE_ID, "", "Me", "01019999888", pushID);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.0);
		location.setAccuracy(25);
		// A fixed time lets registTimeMillis be compared exactly below. This shows the stored time
		// is the fix's own time, carried in the answer, not the time the answer arrived.
		location.setTime(1700000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the SMS manager outlives a test
		// The parent's question, as the main screen sends it, reaches the child.
		app.sendBroadcast(sms(Constants.PREFIX_CHILDREN_EMERGENCY_LOCATION_REQ));
		ShadowSmsManager.TextSmsParams answer = null;
		// The answer goes out only after a location lookup, so each round idles the main looper to
		// run posted work before checking again.
		for (int i = 0; i < 50 && (answer = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertEquals("01019999888", answer.getDestinationAddress());
		assertTrue(answer.getText().startsWith(Constants.PREFIX_CHILDREN_EMERGENCY_LOCATION_RES));

		// The answer reaches the parent from the child's number.
		app.sendBroadcast(sms(answer.getText()));
		ShadowLooper.idleMainLooper();
		MyChildren.Location stored = Helper.getLatestLocation(app, Phone.DEVICE_ID);
		// Coordinates are stored as floats, so they are compared with a tolerance.
		assertEquals(37.5f, stored.latitude, 0.0001f);
		assertEquals(127.0f, stored.longitude, 0.0001f);
		assertEquals(25f, stored.accuracy, 0.0001f);
		assertEquals(1700000000000L, stored.registTimeMillis);
		assertEquals(app.getString(R.string.children_current_location_emergency), stored.zoneDescription);
	}

	/**
	 * The SMS_RECEIVED broadcast of one GSM SMS (a UCS-2 SMS-DELIVER PDU) from 01019999888.
	 */
	private static Intent sms(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The header bytes are fixed, so every built message has the same sender and fields; only
		// the user-data length and body vary with the text.
		pdu.write(new byte[] { 0x00, 0x04, 0x0b, (byte) 0x81, 0x10, 0x10, (byte) 0x99, (byte) 0x99, (byte) 0x88, (byte) 0xf8, 0x00, 0x08,
				0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00 });
		byte[] userData = text.getBytes("UTF-16BE");
		// write(int) keeps only the low eight bits, and the length counts UTF-16BE bytes (two per
		// character of plain text). Texts must therefore stay within 127 such characters for the
		// count to be right.
		pdu.write(userData.length);
		pdu.write(userData);
		// The "pdus" extra is an array with one entry per message part; here there is a single
		// part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][] { pdu.toByteArray() });
	}
}
