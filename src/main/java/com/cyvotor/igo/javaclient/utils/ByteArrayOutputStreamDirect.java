package com.cyvotor.igo.javaclient.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its own array instead of a copy, so a buffer
 * can go to the engine without being copied again.
 */
public class ByteArrayOutputStreamDirect extends ByteArrayOutputStream {

	/** The written part of an array: length bytes starting at offset. */
	public static class ByteArrayRegion {
		public final byte[] buffer;
		public final int offset;
		public final int length;

		public ByteArrayRegion(byte[] buffer, int offset, int length) {
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;
		}
	}

	public ByteArrayOutputStreamDirect(int size) {
		super(size);
	}

	/** The stream's own array and the count written so far; later writes may replace the array. */
	public synchronized ByteArrayRegion getBuffer() {
		return new ByteArrayRegion(buf, 0, count);
	}
}
