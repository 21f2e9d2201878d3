/*
 * Multiplies dp by the screen density without rounding, so 16 dp at density 2.0 gives 32.0 px.
 */
package com.zallarix.mychildren.util;

import android.content.Context;

public class DisplayUtil {
	/**
	 * dp converted to pixels of this screen.
	 */
	public static float PixelFromDP(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
