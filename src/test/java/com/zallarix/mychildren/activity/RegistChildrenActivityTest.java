/*
 * Covers each way RegistChildrenActivity links a child's phone to a parent (itself, a QR code, a
 * Wi-Fi search, SMS, a kakaolink link) and the deletion of a child from the main list. One machine
 * plays both phones: becomePhone switches Settings.Secure.ANDROID_ID between Phone.DEVICE_ID as
 * the parent and "phone-2" as the child. Each switch is timed so that the queued work runs as the
 * phone it is meant for. runUntil pumps Phone.runStartedServices until a condition holds or 20 s
 * pass, which is why every test asserts again after it. On the child side, the four-digit number
 * in the WakeAlert intent is what the parent types back.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistChildrenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void selfRegistersThisPhoneFromTheMainScreen() {
		// install returns this phone's push ID, which self-registration must store as the
		// parent's.
		String pushID = Phone.install();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();

		main.onRegistChildren(null);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Pins the request code main uses; the result is later handed back with the same started
		// intent.
		assertEquals(538116609, started.requestCode);
		RegistChildrenActivity regist = Robolectric.buildActivity(RegistChildrenActivity.class, started.intent).setup().get();

		regist.onRegistChildrenSelf(null);
		ShadowLooper.idleMainLooper();
		// An empty name only shows a toast and does not finish.
		assertEquals("Input the child's name.", ShadowToast.getTextOfLatestToast());

		((EditText) regist.findViewById(R.id.edtChildrenName)).setText("Tom");
		regist.onRegistChildrenSelf(null);
		runUntil(regist::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		assertTrue(regist.isFinishing());
		// Self-registration records this phone in the parent list with its own push ID.
		assertEquals(pushID, Helper.getParentList(app).get(0).pushRegistrationID);
		// Feeding the result back to main is what refreshes its child list.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);
		assertEquals(1, lstChildren.getAdapter().getCount());
		// The only child is this same device.
		assertEquals(Phone.DEVICE_ID, ((MyChildren) lstChildren.getAdapter().getItem(0)).childrenID);
	}

	@Test
	public void deleteAsksThenRemovesTheChild() {
		Phone.installAsOwnChild();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		ListView lstChildren = (ListView) main.findViewById(R.id.lstChildren);

		// The row is built through the adapter so that its delete button can be clicked directly.
		lstChildren.getAdapter().getView(0, null, lstChildren).findViewById(R.id.btnDeleteChildren).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Me and its location history?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The row leaves the adapter and the database lookup for the device now returns null.
		assertEquals(0, lstChildren.getAdapter().getCount());
		assertNull(Helper.getChildren(app, Phone.DEVICE_ID));
	}

	@Test
	public void theChildsQRCodeIsScannedByTheParent() throws Exception {
		Phone.install();
		// The first switch to "phone-2" registers it and yields the child's push ID.
		String childPushID = becomePhone("phone-2");
		MyChildrenActivity child = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(child).clickMenuItem(Constants.MENU_SHOW_QRCODE);
		AlertDialog qrCode = ShadowAlertDialog.getLatestAlertDialog();
		// The QR dialog's view is an ImageView holding a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) shadowOf(qrCode).getView()).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Copies the pixels row by row with a stride of the bitmap width, which is the packed ARGB
		// layout RGBLuminanceSource reads.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		qrCode.dismiss();
		// The payload is a URI, and its push_id parameter must be the child's ID.
		assertEquals(childPushID, Uri.parse(scanned).getQueryParameter("push_id"));

		// The scan is handled by the parent, so the device switches back before the screen is
		// built.
		becomePhone(Phone.DEVICE_ID);
		RegistChildrenActivity regist = registChildrenActivity("Tom", "");
		regist.onRegistChildrenQRCode(null);
		ShadowActivity.IntentForResult scanner = shadowOf(regist).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.CaptureActivity", scanner.intent.getComponent().getClassName());
		// The scanner's intent is answered with RESULT_OK and the decoded text under SCAN_RESULT,
		// as the scanner app returns it.
		shadowOf(regist).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
		// The rest of the exchange needs the child's side, so runUntil pumps services as
		// "phone-2".
		becomePhone("phone-2");
		runUntil(regist::isFinishing);

		assertTrue(regist.isFinishing());
		assertEquals(childPushID, Helper.getChildren(app, "phone-2").pushRegistrationID);
		// The child's stored parent is the parent device.
		assertEquals(Phone.DEVICE_ID, Helper.getParentList(app).get(0).parentID);
	}

	@Test
	public void wifiListsTheChildShowingItsQRCode() throws Exception {
		Phone.install();
		// Registers the child first to get its push ID, then switches back to act as the parent.
		String childPushID = becomePhone("phone-2");
		becomePhone(Phone.DEVICE_ID);
		// This machine's Wi-Fi is the loopback network, so the broadcast stays on it.
		DhcpInfo dhcpInfo = new DhcpInfo();
		dhcpInfo.ipAddress = 0x0100007f;
		dhcpInfo.netmask = 0x000000ff;
		// The activity takes its Wi-Fi network from this DhcpInfo.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
		final RegistChildrenActivity regist = registChildrenActivity("Tom", "");

		regist.onRegistChildrenWifi(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no child showing its QR code, the search ends in this toast.
		runUntil(() -> "No child's phone was found on this Wi-Fi.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("No child's phone was found on this Wi-Fi.", ShadowToast.getTextOfLatestToast());

		becomePhone("phone-2");
		MyChildrenActivity child = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		// The child only answers the search while its QR code dialog is open, so the dialog is
		// left open during the second search.
		shadowOf(child).clickMenuItem(Constants.MENU_SHOW_QRCODE);
		AlertDialog qrCode = ShadowAlertDialog.getLatestAlertDialog();
		becomePhone(Phone.DEVICE_ID);
		regist.onRegistChildrenWifi(null);
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a new dialog to replace the confirm dialog as the latest one; that new dialog
		// is the list of phones found.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		qrCode.dismiss();

		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(found).getItems().length);
		// Each found phone is listed as its name, a line break, then its number or "(no phone
		// number)".
		assertEquals("robolectric\n(no phone number)", shadowOf(found).getItems()[0].toString());
		// Picking the phone starts the registration, which runs on as the child while services are
		// pumped.
		shadowOf(found).clickOnItem(0);
		becomePhone("phone-2");
		runUntil(regist::isFinishing);

		assertTrue(regist.isFinishing());
		assertEquals(childPushID, Helper.getChildren(app, "phone-2").pushRegistrationID);
	}

	@Test
	public void smsAnsweredByTheChildRegistersItWithTheShownNumber() throws Exception {
		Phone.install();
		String childPushID = becomePhone("phone-2");
		becomePhone(Phone.DEVICE_ID);
		// The number is typed with dashes; the asserts below expect it sent and stored as digits
		// only.
		final RegistChildrenActivity regist = registChildrenActivity("Tom", "010-1234-5678");

		regist.onRegistChildrenSms(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		final List<String> sent = new ArrayList<String>();
		// The shadow keeps only the last message, so each one is recorded and cleared before the
		// next can show; the loop waits for two parts.
		runUntil(() -> {
			if (smsManager.getLastSentTextMessageParams() != null) {
				assertEquals("01012345678", smsManager.getLastSentTextMessageParams().getDestinationAddress());
				sent.add(smsManager.getLastSentTextMessageParams().getText());
				smsManager.clearLastSentTextMessageParams();
			}
			return sent.size() == 2;
		});
		// The header shows the first of two parts.
		assertTrue(sent.get(0).startsWith("[MyChildren(reg) 1/2]"));
		regist.findViewById(R.id.btnRegistFinish).performClick();
		ShadowLooper.idleMainLooper();
		// Finishing before the child has answered only shows a toast.
		assertEquals("The child's phone has not answered yet.", ShadowToast.getTextOfLatestToast());

		// On the child the parts come last first: the first alone starts nothing.
		becomePhone("phone-2");
		// Parts are delivered in reverse order: the second part alone starts no activity, and the
		// first completes the message.
		app.sendBroadcast(sms(sent.get(1)));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(sms(sent.get(0)));
		ShadowLooper.idleMainLooper();
		// Builds the registration screen that the SMS receiver started on the child.
		Robolectric.buildActivity(RegistChildrenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		String certNumber = shownCertNumber();
		// The parent screen's finish button gets a tag once the child's answer has reached it.
		runUntil(() -> regist.findViewById(R.id.btnRegistFinish).getTag() != null);

		becomePhone(Phone.DEVICE_ID);
		EditText edtCertNumber = (EditText) regist.findViewById(R.id.edtCertNumber);
		// Picks a number sure to differ from the shown one: 0001 when 0000 was shown, otherwise
		// 0000.
		edtCertNumber.setText("0000".equals(certNumber) ? "0001" : "0000");
		regist.findViewById(R.id.btnRegistFinish).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Invalid number: type the number shown on the child's phone.", ShadowToast.getTextOfLatestToast());
		edtCertNumber.setText(certNumber);
		regist.findViewById(R.id.btnRegistFinish).performClick();
		becomePhone("phone-2");
		runUntil(regist::isFinishing);

		assertEquals(childPushID, Helper.getChildren(app, "phone-2").pushRegistrationID);
		// The number is stored as digits only.
		assertEquals("01012345678", Helper.getChildren(app, "phone-2").childrenTel);
	}

	@Test
	public void kakaoTalkLinkOpenedOnTheChildRegistersIt() throws Exception {
		Phone.install();
		String childPushID = becomePhone("phone-2");
		becomePhone(Phone.DEVICE_ID);
		// Registers a handler for a kakaolink view intent so that resolving the link finds an
		// installed app.
		ResolveInfo kakaoTalk = new ResolveInfo();
		kakaoTalk.activityInfo = new ActivityInfo();
		kakaoTalk.activityInfo.packageName = "com.kakao.talk";
		kakaoTalk.activityInfo.name = "KakaoTalk";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://sendurl?msg=msg&url=url&appid=appid&appver=appver")), kakaoTalk);
		final RegistChildrenActivity regist = registChildrenActivity("Tom", "");

		regist.onRegistChildrenKakaoTalkMode(null);
		// The mode button reveals the kakaolink layout.
		assertEquals(View.VISIBLE, regist.findViewById(R.id.layoutKakaoTalkMode).getVisibility());
		regist.onRegistChildrenKakaoTalk(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Intent[] sent = new Intent[1];
		// The array lets the lambda store the intent it found, since a lambda can only capture
		// effectively final locals.
		runUntil(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
		Uri link = sent[0].getData();
		assertEquals("kakaolink", link.getScheme());

		// What KakaoTalk opens on the child when the link is tapped.
		becomePhone("phone-2");
		// Rebuilds what the link opens on the child: the app's kakao_scheme with the link's
		// android_execparam as the query.
		Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.kakao_scheme) + "://kakaolink?" + link.getQueryParameter("android_execparam")));
		opened.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route this browsable intent to RegistChildrenActivity.
		assertEquals(RegistChildrenActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
		Robolectric.buildActivity(RegistChildrenActivity.class, opened).setup();
		String certNumber = shownCertNumber();
		runUntil(() -> regist.findViewById(R.id.btnRegistFinishKakaoTalk).getTag() != null);

		becomePhone(Phone.DEVICE_ID);
		((EditText) regist.findViewById(R.id.edtCertNumberKakaoTalk)).setText(certNumber);
		regist.findViewById(R.id.btnRegistFinishKakaoTalk).performClick();
		becomePhone("phone-2");
		runUntil(regist::isFinishing);

		assertTrue(regist.isFinishing());
		assertEquals(childPushID, Helper.getChildren(app, "phone-2").pushRegistrationID);
	}

	/**
	 * The parent's registration screen with the name and phone number typed.
	 */
	private static RegistChildrenActivity registChildrenActivity(String name, String tel) {
		// The text is typed after setup, so the fields exist by then.
		RegistChildrenActivity regist = Robolectric.buildActivity(RegistChildrenActivity.class).setup().get();
		((EditText) regist.findViewById(R.id.edtChildrenName)).setText(name);
		((EditText) regist.findViewById(R.id.edtChildrenTel)).setText(tel);
		return regist;
	}

	/**
	 * The SMS_RECEIVED broadcast of one GSM SMS (a UCS-2 SMS-DELIVER PDU) from the parent's number.
	 */
	private static Intent sms(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A fixed header, then one length byte and the UTF-16BE text; the length counts bytes, so
		// a 10-character text gives 20, and write(int) keeps only the low 8 bits, so this holds up
		// to 255 bytes.
		pdu.write(new byte[] { 0x00, 0x04, 0x0b, (byte) 0x81, 0x10, 0x10, (byte) 0x99, (byte) 0x99, (byte) 0x88, (byte) 0xf8, 0x00, 0x08,
				0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00 });
		byte[] userData = text.getBytes("UTF-16BE");
		pdu.write(userData.length);
		pdu.write(userData);
		// The pdus extra is an array of PDUs; here it holds exactly one.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][] { pdu.toByteArray() });
	}

	/**
	 * The number the child's phone shows in its WakeAlert.
	 */
	private static String shownCertNumber() {
		// The child's alert is the next activity started from the application, so any other
		// started activity in between would fail the class check.
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WakeAlert.class.getName(), alert.getComponent().getClassName());
		// Takes the first run of four digits in the alert's msg extra.
		Matcher matcher = Pattern.compile("\\d{4}").matcher(alert.getStringExtra("msg"));
		assertTrue(matcher.find());
		return matcher.group();
	}

	/**
	 * Makes this machine's phone the one with the device ID, after Phone.install() (a second phone
	 * gets its own push ID on its first turn); returns its push ID.
	 */
	private static String becomePhone(String deviceID) {
		Application app = RuntimeEnvironment.getApplication();
		// The device identity is read from ANDROID_ID, so changing it switches which phone this
		// machine is.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceID);
		// An empty registration ID means this device ID has not yet registered; registering it and
		// running the started services gives it one.
		if ("".equals(GCMIntentService.getRegistrationID(app))) {
			GCMRegistrar.register(app);
			Phone.runStartedServices();
		}
		return GCMIntentService.getRegistrationID(app);
	}

	/**
	 * Runs the phone until done, at most 20 s (work handed to threads may be slow to come back).
	 */
	private static void runUntil(BooleanSupplier done) {
		long start = System.currentTimeMillis();
		// Returns quietly after 20 s, so callers assert the outcome themselves.
		while (!done.getAsBoolean() && System.currentTimeMillis() - start < 20000) {
			Phone.runStartedServices();
		}
	}
}
