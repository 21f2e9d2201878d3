// Stand-in for SlidingMenu's SlidingActivity: a plain Activity with a sliding menu whose behind view is kept,
// not shown.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity {
	private final SlidingMenu slidingMenu = new SlidingMenu();
	private View behindContentView;

	/**
	 * The view is only stored; the library also throws IllegalStateException after onCreate when
	 * no behind view was set.
	 */
	public void setBehindContentView(View view) {
		behindContentView = view;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
}
