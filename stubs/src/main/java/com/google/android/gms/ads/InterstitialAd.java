// Stand-in for Google Mobile Ads' InterstitialAd: ads are not rebuilt, so loadAd reports onAdFailedToLoad
// (no fill), posted to the main looper, to its listener, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private static final int ERROR_CODE_NO_FILL = 3;

	private volatile AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * Loading before setAdUnitId does not throw here, unlike Mobile Ads.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = adListener;
				if (listener != null) {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void show() {
	}
}
