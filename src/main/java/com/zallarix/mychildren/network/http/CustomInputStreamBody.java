package com.zallarix.mychildren.network.http;

import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * An InputStreamBody whose length is known (InputStreamBody itself reports -1).
 */
public class CustomInputStreamBody extends InputStreamBody {
	private long contentLength = -1;

	public CustomInputStreamBody(InputStream in, ContentType contentType, String filename) {
		super(in, contentType, filename);
	}

	public CustomInputStreamBody setContentLength(long contentLength) {
		this.contentLength = contentLength;
		return this;
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}
}
