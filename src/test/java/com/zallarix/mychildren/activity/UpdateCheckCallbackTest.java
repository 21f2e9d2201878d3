package com.zallarix.mychildren.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckCallbackTest {
	@Test
	public void noNewerVersionShowsNothingAndTheUpdateButtonOpensTheStorePage() {
		Application app = RuntimeEnvironment.getApplication();
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The store stand-in never has a newer version, so the dialog's button is pressed by hand.
		new UpdateDialogClickListener(new UpdateCheckCallback(main), main).onClick(null, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.altato.mychildren", store.getDataString());
	}
}
