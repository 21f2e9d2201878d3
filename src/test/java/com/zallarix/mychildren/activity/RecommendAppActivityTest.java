/*
 * Drives the recommend screen through its chain of dialogs. The first dialog's list picks the
 * share way (0 SMS, 1 the kakaolink route, 2 e-mail), and the dialogs after it collect recipients
 * until the neutral button sends. The SMS number comes from a picked contact served by a faked
 * content-resolver cursor. E-mail addresses are kept in the "pref" shared preferences as one
 * semicolon-terminated string, and the chosen way and number are read back on the next run. The
 * link route starts from the home-screen widget. The helpers always act on the latest alert
 * dialog, so each step needs the dialog that the previous click opened.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.WidgetProviderRecommendApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {
	/**
	 * Every message is expected to end with this link, joined after a space.
	 */
	private static final String STORE_LINK = "https://market.android.com/details?id=com.altato.mychildren";

	@Test
	public void bySmsToAPickedNumberKeptForNextTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		// The menu item only records an intent; the activity under test is built from it.
		shadowOf(main).clickMenuItem(Constants.MENU_RECOMMEND_APP);
		RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		share(0);

		Uri contact = Uri.parse("content://com.android.contacts/data/7");
		// A single NUMBER column and one row are registered for the exact URI the picker result
		// returns later, so the activity's query of that URI gets this number.
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
		cursor.setResults(new Object[][] { { "555-123-4567" } });
		shadowOf(app.getContentResolver()).setCursor(contact, cursor);
		// In the SMS dialog's layout, the second child holds the item whose second child opens the
		// contact picker.
		ViewGroup contactItem = (ViewGroup) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
		contactItem.getChildAt(1).performClick();
		// Hands back the picker's own intent with RESULT_OK and the contact URI as data, as a real
		// picker would.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contact));
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_NEUTRAL);
		// Polls at most 100 rounds of 100 ms, ten seconds in all, idling the main looper each
		// time; it stops as soon as the activity is finishing, and the asserts below catch a
		// timeout.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-123-4567", sms.getDestinationAddress());
		// No nickname is saved in this test, and the text carries no bracket part.
		assertEquals("Recommend APP " + STORE_LINK, sms.getText());

		// Next time SMS is chosen again with the number listed.
		Robolectric.buildActivity(RecommendAppActivity.class).setup();
		// No item is clicked here, yet the positive button reaches the SMS dialog, which shows
		// that the earlier way was kept.
		click(DialogInterface.BUTTON_POSITIVE);
		TextView txtContactList = (TextView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertEquals("555-123-4567\u00a0", txtContactList.getText().toString());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void byEmailToKeptAddressesWithAMessageForAnEmptyOrRepeatedOne() {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so both values are in place before the activity reads
		// them during setup.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("CHAT_NICK_NAME", "Dad")
				.putString("RECOMMEND_APP_SHARE_EMAIL_LIST", "ann@mail.example;").commit();
		RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Try it");
		// The typed message goes into the first dialog's EditText before the e-mail way is picked.
		share(2);

		ViewGroup layoutEmail = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("ann@mail.example\u00a0", ((TextView) layoutEmail.getChildAt(0)).getText().toString());
		// The address input is the first child of the layout's second child.
		EditText edtEmailAddress = (EditText) ((ViewGroup) layoutEmail.getChildAt(1)).getChildAt(0);
		click(DialogInterface.BUTTON_POSITIVE);
		// An empty input only shows a toast; the dialog stays the latest one, so the next clicks
		// still reach it.
		assertEquals("Input an e-mail address.", ShadowToast.getTextOfLatestToast());
		edtEmailAddress.setText("ann@mail.example");
		click(DialogInterface.BUTTON_POSITIVE);
		// An address already in the stored list is rejected the same way.
		assertEquals("The address is already in the list.", ShadowToast.getTextOfLatestToast());
		edtEmailAddress.setText("kim-lee@mail.example");
		click(DialogInterface.BUTTON_POSITIVE);
		// The new address is added with the positive button, then the neutral button sends.
		click(DialogInterface.BUTTON_NEUTRAL);

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Stored addresses come first and the new one is appended in order.
		assertArrayEquals(new String[] { "ann@mail.example", "kim-lee@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Built as the prefix, the nickname in brackets, the typed text, then the link, separated
		// by spaces.
		assertEquals("Recommend APP[Dad] Try it " + STORE_LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The stored list now ends with the new address, each entry still followed by ";".
		assertEquals("ann@mail.example;kim-lee@mail.example;", app.getSharedPreferences("pref", Context.MODE_PRIVATE)
				.getString("RECOMMEND_APP_SHARE_EMAIL_LIST", null));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The widget's click starts its intent from the application, so the intent is taken from the
	 * application's shadow and not from an activity's.
	 */
	@Test
	public void byKakaoTalkLinkFromTheWidget() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetID = widgets.createWidget(WidgetProviderRecommendApp.class, R.layout.widget_recommend_app_layout);
		widgets.getViewFor(widgetID).findViewById(R.id.imgRecommendApp).performClick();
		RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Tom & Ann");
		// Way 1 opens no recipient dialog; it goes straight to a kakaolink view intent.
		share(1);

		Uri link = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("kakaolink", link.getScheme());
		// The brackets are empty because no nickname is stored; getQueryParameter decodes the
		// value, so the "&" comes back intact.
		assertEquals("Recommend APP[] Tom & Ann", link.getQueryParameter("msg"));
		assertEquals(STORE_LINK, link.getQueryParameter("url"));
		assertTrue(activity.isFinishing());
	}

	/** Picks the share way (SMS, KakaoTalk, e-mail) in the first dialog. */
	private static void share(int way) {
		// Always acts on the newest dialog, so it must run while the share-way list is on top.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(way);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(int button) {
		// Idling after the click lets any work posted by the button's listener run before the next
		// assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
