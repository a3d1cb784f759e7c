/*
 * Reads bytes from an IByteSequence through a position, pos, that each read advances, while mark
 * saves pos and reset restores it. The sequence length is fetched on every call, so bytes added to
 * the sequence later become readable.
 */
package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which uses the content of an byte sequence as data source
 * 
 */
public class ByteSequenceInputStream extends InputStream {

	private final IByteSequence byteSequence;

	protected int mark = 0;

	protected int pos;

	public ByteSequenceInputStream(IByteSequence byteSequence) {
		this.byteSequence = byteSequence;
	}

	@Override
	public int available() throws IOException {
		int length = byteSequence.length();
		return pos >= length ? 0 : length - pos;
	}

	public IByteSequence getSequence() {
		return byteSequence;
	}

	@Override
	public void mark(int readAheadLimit) {
		// readAheadLimit is ignored, so any number of bytes may be read before reset returns here.
		mark = pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		if (pos >= byteSequence.length()) {
			return -1;
		}
		byte b = byteSequence.get(pos);
		++pos;
		// Masking turns a stored byte of -1 into 255, so it is never confused with the -1
		// end-of-stream result.
		return 0xFF & b;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		if (bytes == null) {
			throw new NullPointerException();
		} else if ((offset < 0) || (length < 0) || (length > bytes.length - offset)) {
			throw new IndexOutOfBoundsException();
		}
		if (pos >= byteSequence.length()) {
			return -1;
		}
		// The count that get returns may be smaller than length near the end, and only that many
		// bytes advance pos.
		int bytesRead = byteSequence.get(pos, length, bytes, offset);
		pos += bytesRead;
		return bytesRead;
	}

	@Override
	public synchronized void reset() {
		pos = mark;
	}
}
