package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Config;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Tells a text stream's charset by its byte order mark, UTF-8 when there is none.
 */
public class EncodingDetector {

	/**
	 * @return the charset name; the stream is left where it was, past the byte order mark
	 *         only, so that the rest decodes with the returned charset
	 */
	public static String detect(BufferedInputStream in) throws IOException {
		return Config.detectCharsetFromBOM(in, "UTF-8", false);
	}
}
