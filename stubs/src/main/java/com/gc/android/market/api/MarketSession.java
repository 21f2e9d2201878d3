// Stand-in for android-market-api's MarketSession: the store server can't be had, so flush() answers every
// appended request at once, on the calling thread, with an empty AppsResponse (no apps, so no newer version).
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.List;

public class MarketSession {
	private final List<Callback<Market.AppsResponse>> pending = new ArrayList<Callback<Market.AppsResponse>>();

	public MarketSession() {
	}

	public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
		pending.add(callback);
	}

	public void flush() {
		List<Callback<Market.AppsResponse>> callbacks = new ArrayList<Callback<Market.AppsResponse>>(pending);
		pending.clear();
		for (Callback<Market.AppsResponse> callback : callbacks) {
			callback.onResult(new Market.ResponseContext(), Market.AppsResponse.empty());
		}
	}

	public interface Callback<T> {
		void onResult(Market.ResponseContext context, T response);
	}
}
