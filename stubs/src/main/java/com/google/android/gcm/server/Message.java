// Stand-in for the GCM server library's Message: the data of one push (collapse key, idle delay and time to
// live are accepted and have no effect on this machine's push service).
package com.google.android.gcm.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Message {
	private final Map<String, String> data;

	private Message(Map<String, String> data) {
		this.data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
	}

	public Map<String, String> getData() {
		return data;
	}

	public static final class Builder {
		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder collapseKey(String value) {
			return this;
		}

		public Builder delayWhileIdle(boolean value) {
			return this;
		}

		public Builder timeToLive(int value) {
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Message build() {
			return new Message(data);
		}
	}
}
