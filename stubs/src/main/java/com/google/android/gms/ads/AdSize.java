// Stand-in for Google Mobile Ads' AdSize: the banner sizes the app names (no ad is shown on this machine).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize FULL_BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();
	public static final AdSize WIDE_SKYSCRAPER = new AdSize();

	/**
	 * An AdSize here carries no width or height, unlike the Mobile Ads class.
	 */
	private AdSize() {
	}
}
