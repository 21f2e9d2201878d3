// Stand-in for android-market-api's MarketSession: the store server can't be had. Its catalogue of published
// apps is empty unless a test publishes one (nothing in the app does). flush() answers every appended
// request at once, on the calling thread: a "pname:<package>" query with the catalogue's app of that
// package, any other query with no app.
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarketSession {
	private static final Map<String, Market.App> catalogue = new ConcurrentHashMap<String, Market.App>();

	private final List<Market.AppsRequest> requests = new ArrayList<Market.AppsRequest>();
	private final List<Callback<Market.AppsResponse>> pending = new ArrayList<Callback<Market.AppsResponse>>();

	public MarketSession() {
	}

	/** Puts a version of a package in the store, in place of the one published before. */
	public static void publish(String packageName, int versionCode, String version) {
		catalogue.put(packageName, new Market.App(versionCode, version));
	}

	/** Takes a package out of the store. */
	public static void unpublish(String packageName) {
		catalogue.remove(packageName);
	}

	public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
		requests.add(request);
		pending.add(callback);
	}

	/**
	 * No login() is needed before flush() here; the library's session must be logged in before it
	 * can reach the store.
	 */
	public void flush() {
		List<Market.AppsRequest> asked = new ArrayList<Market.AppsRequest>(requests);
		List<Callback<Market.AppsResponse>> callbacks = new ArrayList<Callback<Market.AppsResponse>>(pending);
		requests.clear();
		pending.clear();
		for (int i = 0; i < callbacks.size(); i++) {
			List<Market.App> apps = new ArrayList<Market.App>();
			String query = asked.get(i).getQuery();
			Market.App app = query.startsWith("pname:") ? catalogue.get(query.substring("pname:".length())) : null;
			if (app != null) {
				apps.add(app);
			}
			callbacks.get(i).onResult(new Market.ResponseContext(), new Market.AppsResponse(apps));
		}
	}

	public interface Callback<T> {
		void onResult(Market.ResponseContext context, T response);
	}
}
