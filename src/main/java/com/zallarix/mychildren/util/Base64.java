/*
 * Wraps android.util.Base64. Encoding uses NO_WRAP, so the output has no line breaks. Decoding
 * turns the IllegalArgumentException of malformed input into an IOException.
 */
package com.zallarix.mychildren.util;

import java.io.IOException;

/**
 * Standard Base64 in one line (no line breaks), as it goes into JSON, URLs, prefs and the DB.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		// Encodes the whole array, and a null source fails on source.length.
		return encodeBytes(source, 0, source.length);
	}

	public static String encodeBytes(byte[] source, int offset, int length) {
		return android.util.Base64.encodeToString(source, offset, length, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
