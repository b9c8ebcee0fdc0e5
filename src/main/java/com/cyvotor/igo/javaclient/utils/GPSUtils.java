package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinate text, written as encodeGPSCoord writes it: "N47.498010 E19.039910" (hemisphere, then
 * degrees with six decimals). Reading also takes signed degrees, e.g. "47.49801,-19.03991".
 */
public class GPSUtils {

	private static final Pattern COORD = Pattern.compile(
			"([NSns])?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*[,;\\s]\\s*([EWew])?\\s*([-+]?\\d+(?:\\.\\d+)?)");

	/** An invalid GCoor when text holds no coordinate pair in range. */
	public static GCoor parseGCoorFromString(String text) {
		Matcher m = COORD.matcher(text);
		return m.find() ? toGCoor(m) : new GCoor(Double.NaN, Double.NaN);
	}

	public static String encodeGPSCoord(GCoor coor) {
		return String.format(Locale.US, "%c%.6f %c%.6f",
				coor.latitude < 0 ? 'S' : 'N', Math.abs(coor.latitude),
				coor.longitude < 0 ? 'W' : 'E', Math.abs(coor.longitude));
	}

	/**
	 * The first coordinate pair in text from fromIndex on, as encodeGPSCoord writes it; that part
	 * of text unchanged when it holds none.
	 */
	public static String normalizeGPSFormatted(String text, int fromIndex) {
		Matcher m = COORD.matcher(text);
		if (m.find(fromIndex)) {
			GCoor coor = toGCoor(m);
			if (coor.isValid())
				return encodeGPSCoord(coor);
		}
		return text.substring(fromIndex);
	}

	private static GCoor toGCoor(Matcher m) {
		double lat = Double.parseDouble(m.group(2));
		double lon = Double.parseDouble(m.group(4));
		if (m.group(1) != null && m.group(1).equalsIgnoreCase("S"))
			lat = -lat;
		if (m.group(3) != null && m.group(3).equalsIgnoreCase("W"))
			lon = -lon;
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
			return new GCoor(Double.NaN, Double.NaN);
		return new GCoor(lat, lon);
	}
}
