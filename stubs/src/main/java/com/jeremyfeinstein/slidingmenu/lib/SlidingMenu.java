// Stand-in for SlidingMenu's SlidingMenu: the app never opens the menu (touch mode NONE, empty behind view),
// so the menu only keeps the touch mode it is given.
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
	public static final int TOUCHMODE_NONE = 2;

	private int touchModeAbove;

	public SlidingMenu() {
	}

	/**
	 * Any value is kept here; the library throws IllegalStateException for a mode other than
	 * margin, fullscreen or none.
	 */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}
}
