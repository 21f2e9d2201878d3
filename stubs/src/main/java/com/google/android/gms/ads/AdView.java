// Stand-in for Google Mobile Ads' AdView: ads are not rebuilt, so this is a View that takes no room and shows
// nothing; loadAd reports onAdFailedToLoad (no fill), posted to the main looper, to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private static final int ERROR_CODE_NO_FILL = 3;

	private volatile AdListener adListener;
	private volatile boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * Loading without an ad size or unit id set works here; Mobile Ads throws
	 * IllegalStateException for that.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = adListener;
				if (listener != null && !destroyed) {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
