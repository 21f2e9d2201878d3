/*
 * Wraps an input stream and, while buffering is on, records each byte taken through the
 * single-byte read into a growable array, so the caller can get the captured bytes back later.
 * readLine builds on that read: it drops CR, stops at LF, and counts the bytes it consumed so that
 * undoLastRead can take that line back out of the capture. The bulk read goes straight to the
 * wrapped stream and records nothing. Buffering must be started before reading for anything to be
 * captured.
 */
package com.zallarix.mychildren.network.http;

import java.io.IOException;
import java.io.InputStream;

public class HTTPInputStream extends InputStream {

	private static final int BUFFER_CAPACITY = 1024 * 100; // 100 KB
	
	private InputStream is;
	private byte buffer[] = new byte[BUFFER_CAPACITY];
	private int bufferOffset = 0;
	/**
	 * Only while this flag is set does read() copy bytes into the buffer.
	 */
	private boolean bufferInput = false;
	/**
	 * Bytes consumed by the most recent readLine, with CR and LF included, so that undoLastRead
	 * can drop exactly that line.
	 */
	private int bytesLastRead = 0;
	
	public HTTPInputStream(InputStream is) throws IOException {
		this.is = is;
	}
	
	public void startBuffering() {
		this.bufferInput = true;
		// Restarting sets the offset to zero, so a new capture overwrites the earlier one and does
		// not add to it.
		this.bufferOffset = 0;
	}
	
	public void stopBuffering() {
		this.bufferInput = false;
	}
	
	public byte[] getBufferContent() {
		// Only the first bufferOffset bytes are copied, so unused capacity is never returned.
		byte result[] = new byte[this.bufferOffset];
		System.arraycopy(this.buffer, 0, result, 0, result.length);
		return result;
	}
	
	@Override
	public int read() throws IOException {
		int nRead = this.is.read();
		// Growth happens before the store, so the write below never runs past the end. For
		// example, a full 102400-byte buffer grows to 204800.
		if (this.bufferOffset == this.buffer.length) {
			byte b[] = new byte[this.buffer.length + BUFFER_CAPACITY];
			System.arraycopy(this.buffer, 0, b, 0, this.buffer.length);
			this.buffer = b;
		}
		if (this.bufferInput && nRead >= 0)
			this.buffer[this.bufferOffset++] = (byte) nRead;
		return nRead;
	}
	
	public String readLine() throws IOException {
		StringBuffer result = new StringBuffer();
		
		int nRead = read();
		if (nRead == -1)
			return null;
		// A sample line "Host: x\r\n" is 9 bytes, and this count ends at 9 with the trailing LF
		// included.
		this.bytesLastRead = 1;
		
		while (nRead != -1 && nRead != 0x0a) {
			if (nRead != 0x0d)
				result.append((char) nRead);
			nRead = read();
			if (nRead != -1)
				this.bytesLastRead++;
		}
		
		return result.toString();
	}
	
	public void undoLastRead() {
		this.bufferOffset -= this.bytesLastRead;
		this.bytesLastRead = 0;
	}
	
	@Override
	public int read(byte[] bData, int nOffset, int nLength) throws IOException {
		// The end index is exclusive. Reading repeats until the wrapped stream returns zero or end
		// of stream, so the call can block until the stream ends.
		int nRcvTotal = nOffset + nLength;
		int nRcvOffset = nOffset;
		
		while (true) {
			int nRcvLength = this.is.read(bData, nRcvOffset, nRcvTotal - nRcvOffset);
			
			if (nRcvLength <= 0)
				break;
			nRcvOffset += nRcvLength;
		}

		// The count read, or -1 when the stream was already at its end.
		return (nRcvOffset == nOffset && nLength > 0) ? -1 : nRcvOffset - nOffset;
	}

}
