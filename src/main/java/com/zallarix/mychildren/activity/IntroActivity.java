/*
 * Splash screen: it applies the saved user language, shows the app's version name, and after 500
 * ms opens MyChildrenActivity and finishes itself. The delayed Runnable is posted to commonHandler
 * and removed in onDestroy, so leaving the screen early does not launch the main screen.
 */
package com.zallarix.mychildren.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.altato.mychildren.R;
import com.zallarix.mychildren.UserLanguage;

public class IntroActivity extends CommonActivity {
	// ************************************************************
	// Event methods
	// ************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLanguage.loadUserLanguage(this);

		setContentView(R.layout.intro_activity);

		// The version line is optional; any lookup or formatting failure leaves the view as laid
		// out.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView)findViewById(R.id.txtVersion)).setText(Html.fromHtml(String.format((java.util.Locale) null,
					"<font color='#cccccc'>Version</font> <big><b>%s<b/></big>", pi.versionName)));
		} catch (Exception e){
		}

		commonHandler.postDelayed(runnableGoMain, 500);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback stops a destroyed splash from starting the main activity.
		commonHandler.removeCallbacks(runnableGoMain);
		super.onDestroy();
	}

	private Runnable runnableGoMain = new Runnable(){
		@Override
		public void run() {
			Intent intent = new Intent(IntroActivity.this, MyChildrenActivity.class);
			startActivity(intent);
			finish();
		}
	};
}
