package com.zallarix.mychildren.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream without synchronization and without the copy on reading: getByteArray
 * returns the backing array itself, which may be longer than the getSize() bytes written.
 */
public class FastByteArrayOutputStream extends OutputStream {
	private byte[] buf;
	private int size = 0;

	public FastByteArrayOutputStream(int initialSize) {
		buf = new byte[initialSize];
	}

	public byte[] getByteArray() {
		return buf;
	}

	public int getSize() {
		return size;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(buf.length << 1, capacity));
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(size + 1);
		buf[size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(size + len);
		System.arraycopy(b, off, buf, size, len);
		size += len;
	}
}
