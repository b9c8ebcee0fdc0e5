/*
 * Keeps every value of a setting by priority and answers the typed getters from the highest layer.
 * A getter falls back to the caller's default when the setting is absent or unreadable. Lookups
 * ignore case and surrounding spaces.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Config values in layers: for each section and key the value added with the highest
 * priority wins; a later value of the same priority replaces the earlier one.
 */
public class LayeredConfig {

	private static final String logname = "LayeredConfig";

	// "section\nkey" -> priority -> value
	private final Map<String, TreeMap<Integer, String>> mValues = new HashMap<String, TreeMap<Integer, String>>();

	/**
	 * Section " GPS " and key "Location_Log" give "gps\nlocation_log"; a null section maps to the
	 * empty section, but key must not be null.
	 */
	private static String name(String section, String key) {
		return (section == null ? "" : section.trim().toLowerCase()) + "\n" + key.trim().toLowerCase();
	}

	public synchronized void add(int priority, String section, String key, String value, String source) {
		String name = name(section, key);
		TreeMap<Integer, String> layers = mValues.get(name);
		if (layers == null) {
			layers = new TreeMap<Integer, String>();
			mValues.put(name, layers);
		}
		// A layer map is created only together with this put, so get never sees an empty one and
		// can call lastEntry unchecked.
		layers.put(priority, value);
		DebugLogger.D5(logname, source + ": [" + section + "] " + key.trim() + "=" + value + " (" + priority + ")");
	}

	private synchronized String get(String section, String key) {
		TreeMap<Integer, String> layers = mValues.get(name(section, key));
		// lastEntry is the highest priority; a stored null reads as absent, so the getters return
		// their default.
		return layers == null ? null : layers.lastEntry().getValue();
	}

	public String getString(String section, String key, String defaultValue) {
		String value = get(section, key);
		return value == null ? defaultValue : value;
	}

	public boolean getBool(String section, String key, boolean defaultValue) {
		String value = get(section, key);
		if (value == null)
			return defaultValue;
		value = value.trim();
		// Words are compared after trimming and ignoring case, so " Yes" is true and "OFF" false;
		// anything else, such as "2", is logged and yields the default.
		if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
			return true;
		if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off"))
			return false;
		DebugLogger.D2(logname, "not a boolean: [" + section + "] " + key + "=" + value);
		return defaultValue;
	}

	public int getInt(String section, String key, int defaultValue) {
		return parse(section, key, defaultValue, Integer::valueOf);
	}

	public long getLong(String section, String key, long defaultValue) {
		return parse(section, key, defaultValue, Long::valueOf);
	}

	public double getDouble(String section, String key, double defaultValue) {
		return parse(section, key, defaultValue, Double::valueOf);
	}

	/** The value read as a number, or the default when it is absent or not a number. */
	private <T> T parse(String section, String key, T defaultValue, Function<String, T> parser) {
		String value = get(section, key);
		try {
			// The value is trimmed first, so "12 " reads as 12, while "1.5" for getInt throws
			// NumberFormatException and the default is returned.
			return value == null ? defaultValue : parser.apply(value.trim());
		} catch (NumberFormatException e) {
			DebugLogger.D2(logname, "not a number: [" + section + "] " + key + "=" + value);
			return defaultValue;
		}
	}
}
