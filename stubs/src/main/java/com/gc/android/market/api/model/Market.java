// Stand-in for android-market-api's Market (protocol model classes): the store server can't be had, so these
// carry the requests to MarketSession's stand-in and its answers.
package com.gc.android.market.api.model;

import java.util.List;

public final class Market {

	private Market() {
	}

	/** An app search of the store, by query text (e.g. "pname:<package>"). */
	public static final class AppsRequest {
		private final String query;

		private AppsRequest(String query) {
			this.query = query;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getQuery() {
			return query;
		}

		public static final class Builder {
			private String query = "";

			private Builder() {
			}

			public Builder setQuery(String query) {
				this.query = query;
				return this;
			}

			public AppsRequest build() {
				return new AppsRequest(query);
			}
		}
	}

	/** The answer to an AppsRequest: the apps that match its query. */
	public static final class AppsResponse {
		private final List<App> apps;

		public AppsResponse(List<App> apps) {
			this.apps = apps;
		}

		/** Throws IndexOutOfBoundsException past the apps (always, when none matched). */
		public App getApp(int index) {
			return apps.get(index);
		}
	}

	/** One app of a store answer. */
	public static final class App {
		private final int versionCode;
		private final String version;

		public App(int versionCode, String version) {
			this.versionCode = versionCode;
			this.version = version;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String getVersion() {
			return version;
		}
	}

	/** The context of a store answer. */
	public static final class ResponseContext {

		public ResponseContext() {
		}
	}
}
