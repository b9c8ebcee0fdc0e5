package com.cyvotor.igo.javaclient;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log levels 1 (error) to 5 (verbose). A message is written when its level is at most
 * Config.logcat_level: to logcat when also at most Config.logcat_oslevel, and to
 * Config.logcat_file (relative names are in Config.sdcardDir) once that folder is set up.
 * Config's fields are read as they are, also while Config is still being initialised.
 */
public class DebugLogger {

	private static final int[] priorities = { Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE };

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US);

	public static void init() {
		D3("DebugLogger", "init: level=" + Config.logcat_level + " oslevel=" + Config.logcat_oslevel
				+ " file=" + Config.logcat_file);
	}

	public static void D1(String tag, String msg) { log(1, tag, msg, null); }
	public static void D1(String tag, String msg, Throwable t) { log(1, tag, msg, t); }
	public static void D2(String tag, String msg) { log(2, tag, msg, null); }
	public static void D2(String tag, String msg, Throwable t) { log(2, tag, msg, t); }
	public static void D3(String tag, String msg) { log(3, tag, msg, null); }
	public static void D3(String tag, String msg, Throwable t) { log(3, tag, msg, t); }
	public static void D4(String tag, String msg) { log(4, tag, msg, null); }
	public static void D4(String tag, String msg, Throwable t) { log(4, tag, msg, t); }
	public static void D5(String tag, String msg) { log(5, tag, msg, null); }
	public static void D5(String tag, String msg, Throwable t) { log(5, tag, msg, t); }

	private static void log(int level, String tag, String msg, Throwable t) {
		if (level > Config.logcat_level)
			return;
		StringBuilder line = new StringBuilder();
		if (Config.logcat_date) {
			synchronized (dateFormat) {
				line.append(dateFormat.format(new Date()));
			}
		}
		if (Config.logcat_thread)
			line.append('[').append(Thread.currentThread().getName()).append("] ");
		line.append(tag).append(Config.logcat_pid == null ? ": " : Config.logcat_pid).append(msg);
		if (t != null)
			line.append('\n').append(Log.getStackTraceString(t));
		String text = line.toString();

		if (level <= Config.logcat_oslevel)
			Log.println(priorities[level], Config.logcat_tag == null ? "" : Config.logcat_tag, text);

		String file = Config.logcat_file;
		if (file != null && file.length() > 0 && Config.isLogFilePathSetup()) {
			writeFile(file.startsWith("/") ? file : Config.sdcardDir + file, text);
		}
	}

	/**
	 * Appends to the log file; past Config.logcat_max_file_size bytes the file is renamed to
	 * name.1 (older ones to name.2 ...), keeping at most Config.logcat_max_file_count files.
	 */
	private static synchronized void writeFile(String path, String text) {
		File file = new File(path);
		int maxSize = Config.logcat_max_file_size;
		if (maxSize > 0 && file.length() >= maxSize) {
			int count = Config.logcat_max_file_count;
			for (int i = count - 1; i >= 1; i--) {
				File older = new File(path + "." + i);
				if (i == count - 1)
					older.delete();
				new File(i == 1 ? path : path + "." + (i - 1)).renameTo(older);
			}
			file.delete();
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file, true);
			os.write((text + "\n").getBytes("UTF-8"));
		} catch (IOException e) {
			Log.w(Config.logcat_tag == null ? "" : Config.logcat_tag, "log file " + path + ": " + e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// nothing more to report
				}
			}
		}
	}
}
