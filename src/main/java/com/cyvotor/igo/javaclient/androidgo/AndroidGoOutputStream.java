package com.cyvotor.igo.javaclient.androidgo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the buffers the engine reads: an int is 4 bytes big-endian, a string is its UTF-8 byte
 * count as such an int followed by the bytes (null is written as the empty string).
 */
public class AndroidGoOutputStream extends DataOutputStream {

	public AndroidGoOutputStream(OutputStream out) {
		super(out);
	}

	public void writeUtf8(String s) throws IOException {
		byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes);
	}
}
