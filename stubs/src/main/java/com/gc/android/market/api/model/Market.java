// Stand-in for android-market-api's Market (protocol model classes): the store server can't be had, so the
// only response made is an empty AppsResponse (no apps).
package com.gc.android.market.api.model;

import java.util.Collections;
import java.util.List;

public final class Market {

	private Market() {
	}

	/** An app search of the store, by query text (e.g. "pname:<package>"). */
	public static final class AppsRequest {

		private AppsRequest() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {

			private Builder() {
			}

			/** The store can't be had, so the query changes nothing. */
			public Builder setQuery(String query) {
				return this;
			}

			public AppsRequest build() {
				return new AppsRequest();
			}
		}
	}

	/** The answer to an AppsRequest: here always without apps. */
	public static final class AppsResponse {
		private final List<App> apps;

		AppsResponse(List<App> apps) {
			this.apps = apps;
		}

		public static AppsResponse empty() {
			return new AppsResponse(Collections.<App>emptyList());
		}

		/** Throws IndexOutOfBoundsException past the apps (always, for the empty response). */
		public App getApp(int index) {
			return apps.get(index);
		}
	}

	/** One app of a store answer; the stand-in never has any. */
	public static final class App {
		private final int versionCode;
		private final String version;

		private App(int versionCode, String version) {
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
