package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class StreamUtility {

	public static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/**
	 * Reads the stream to its end (files such as /proc/meminfo report no length).
	 */
	public static byte[] readInputStream(InputStream is, int initialSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
		copy(is, out);
		return out.toByteArray();
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * @return whether both streams hold the same bytes
	 */
	public static boolean compareFiles(InputStream a, InputStream b) throws IOException {
		BufferedInputStream ba = new BufferedInputStream(a);
		BufferedInputStream bb = new BufferedInputStream(b);
		int c;
		do {
			c = ba.read();
			if (c != bb.read())
				return false;
		} while (c != -1);
		return true;
	}

	/**
	 * Reads a text file; the charset comes from its byte order mark, UTF-8 without one.
	 */
	public static String readFile(String path) throws IOException {
		return readText(new FileInputStream(path));
	}

	public static String readFile(Context context, int rawId) throws IOException {
		return readText(context.getResources().openRawResource(rawId));
	}

	private static String readText(InputStream is) throws IOException {
		try {
			BufferedInputStream in = new BufferedInputStream(is);
			String charset = EncodingDetector.detect(in);
			return new String(readInputStream(in, 4096), charset);
		} finally {
			is.close();
		}
	}

	/**
	 * Writes the asset into dest; an asset too big to pack whole follows in parts
	 * name.1, name.2, ... which are joined in that order.
	 */
	public static void unsplitAsset(Resources resources, String name, String dest) throws IOException {
		AssetManager assets = resources.getAssets();
		List<String> names = Arrays.asList(assets.list(""));
		if (!names.contains(name))
			throw new FileNotFoundException("asset " + name);
		File out = new File(dest);
		File tmp = new File(dest + ".tmp");
		out.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(tmp);
		try {
			String part = name;
			for (int i = 1; names.contains(part); part = name + "." + i++) {
				InputStream is = assets.open(part);
				try {
					copy(is, os);
				} finally {
					is.close();
				}
			}
		} finally {
			os.close();
		}
		if (!tmp.renameTo(out)) {
			tmp.delete();
			throw new IOException("cannot write " + dest);
		}
	}
}
