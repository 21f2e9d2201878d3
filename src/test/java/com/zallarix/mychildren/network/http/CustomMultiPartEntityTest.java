/*
 * Writes a multipart entity with one 20000-byte part and checks its progress listener. The
 * listener must report a rising byte count that ends at the total written. The entity's content
 * length must equal that total.
 */
package com.zallarix.mychildren.network.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomMultiPartEntityTest {
	@Test
	public void progressCountsEveryByteWritten() throws Exception {
		final long[] last = { 0 };
		final int[] calls = { 0 };
		CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Each report is the running total written so far, so it must be larger
						// than the one before.
						assertTrue(num > last[0]);
						last[0] = num;
						calls[0]++;
					}
				});
		entity.addPart("data", new CustomInputStreamBody(new ByteArrayInputStream(new byte[20000]),
				ContentType.APPLICATION_OCTET_STREAM, "picture.jpg").setContentLength(20000));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);

		assertTrue(calls[0] > 1);
		// The final total includes the boundaries and part headers, not just the 20000 data bytes.
		assertEquals(out.size(), last[0]);
		// The part's length is known, so the whole request's is too.
		assertEquals(out.size(), entity.getContentLength());
	}
}
