// Stand-in for the GCM server library's Result: the outcome of one send by this machine's push service.
package com.google.android.gcm.server;

public final class Result {
	private final String messageId;
	private final String errorCodeName;

	Result(String messageId, String errorCodeName) {
		this.messageId = messageId;
		this.errorCodeName = errorCodeName;
	}

	public String getMessageId() {
		return messageId;
	}

	/** This push service never moves a phone to a new id. */
	public String getCanonicalRegistrationId() {
		return null;
	}

	public String getErrorCodeName() {
		return errorCodeName;
	}
}
