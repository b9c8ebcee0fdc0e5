package com.cyvotor.igo.javaclient.gps;

import android.location.GpsSatellite;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

import java.util.Iterator;

/**
 * Helpers that derive a horizontal accuracy figure either from NMEA GPGGA messages or, when none
 * arrive, from the count of satellites used in the fix. All state is static and shared.
 */
public final class GpsHacks {
    private static final int NMEA_GPGGA_MINLEN = 10;
    /**
     * Zero-based field indexes after splitting on commas: field 6 is the GPGGA fix quality and
     * field 8 is HDOP.
     */
    private static final int NMEA_GPGGA_FIX = 6;
    private static final int NMEA_GPGGA_ACC = 8;
    public static final double DOP_AVERAGE_VALUE = 3.0;
    public static final double DOP_BAD_VALUE = 6.0;
    
    private static boolean ovrHasAccuracy = false;
    private static float ovrFlAccuracy = 0f;
    private static boolean hasNmea = false; // true when we have seen a valid GPGGA message
    
    public static boolean getOvrHasAccuracy() {
	return ovrHasAccuracy;
    }
    public static float getOvrFlAccuracy() {
	return ovrFlAccuracy;
    }
    /**
     * Once any GPGGA message has been seen, only NMEA-sourced values update the override and
     * satellite-count guesses are ignored. Before that, every caller's value is stored.
     */
    public static void overrideAccuracy(boolean hasLocation, float flAccuracy,
	    boolean source_is_nmea) {
	if (source_is_nmea) {
	    if (hasNmea == false) {
		DebugLogger.D3("accuracy_workaround", "NMEA works and sends GPGGA messages.");
	    }
	    hasNmea = true; // we have an NMEA GPGGA message!
	}
	if (source_is_nmea || !hasNmea) {
	    ovrHasAccuracy = hasLocation;
	    ovrFlAccuracy = flAccuracy;
	}
    }
    /**
     * getting status when there is no NMEA source
     * we guess horizontal accuracy by number of satellites used in fix
     * @param it available satellites
     */
    public static void guessAccuracy(Iterable<GpsSatellite> it) {
	int usedSatCount = 0;
	Iterator<GpsSatellite> iter = it.iterator();
	while (iter.hasNext()) {
	    final GpsSatellite s = iter.next();
	    usedSatCount += s.usedInFix() ? 1 : 0;
	}
	boolean hasacc = false;
	float accuracy = 0.0f;;
	if (usedSatCount >= 5) {
	    hasacc = true;
	    accuracy = 25.0f;
	    if (usedSatCount >= 6) {
		accuracy = 5.0f;
	    }
	}
	// Passes false as the source, so this guess is dropped after the first GPGGA message.
	overrideAccuracy(hasacc, accuracy, false);
    }
    /**
     * If the GPS reports NMEA GPGGA messages, we are able to fetch the
     * horizontal dilution of position (HDOP), from which the horizontal
     * accuracy can be estimated.
     * 
     * @param nmea
     *            String to check
     * @return true if nmea was a valid GPGGA message, false if not
     */
    public static boolean ovrAccuracyNmea(String nmea) {
	if (!nmea.startsWith("$GPGGA,")) {
	    return false;
	}
	String values[] = nmea.split(",");
	// String.split drops trailing empty fields, so a short array means fields are missing. A
	// length of at least 10 guarantees that index 8 exists.
	if (values.length < NMEA_GPGGA_MINLEN) { // no reported GPGGA fields
	    DebugLogger.D3(
		    "accuracy_workaround",
		    "Malformed NMEA message, $GPGAA has " + values.length
			    + " fields: " + nmea);
	    return false;
	}
	// we got a GPGGA message...
	float hdop = 0f;
	int fixtype;
	boolean hasLocation;
	try {
	    fixtype = Integer.parseInt(values[NMEA_GPGGA_FIX]);
	    // Fix quality 0 means no fix. HDOP then stays 0, giving accuracy 0 with hasLocation false.
	    hasLocation = (fixtype != 0);
	    if (hasLocation) {
		hdop = Float.parseFloat(values[NMEA_GPGGA_ACC]);
	    }
	} catch (NumberFormatException e) { // an empty field, e.g. before the first fix
	    DebugLogger.D3("accuracy_workaround", "Malformed NMEA message: " + nmea);
	    return false;
	}
	float hacc = convertHdopToMeters(hdop);
	overrideAccuracy(hasLocation, hacc, true);
	return true;
    }
    /**
     * Linear scale where an HDOP of DOP_BAD_VALUE (6.0) maps exactly to the configured threshold.
     * For example, an HDOP of 3.0 gives half the threshold.
     */
    public static float convertHdopToMeters(float hdop) {
	return (float) (Config.horizontal_accuracy_treshold * hdop / DOP_BAD_VALUE);
    }
}
