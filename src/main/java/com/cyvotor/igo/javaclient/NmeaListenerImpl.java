package com.cyvotor.igo.javaclient;

import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.gps.GpsHacks;

/**
 * The GPS's NMEA sentences ([gps] location_nmea) go to the engine; with Config.accuracy_workaround
 * their GPGGA accuracy also sets the one LocationListenerImpl gives the GPS fixes.
 */
public final class NmeaListenerImpl implements OnNmeaMessageListener {
	private static final String logname = "NmeaListenerImpl";

	private static NmeaListenerImpl body = null;

	public static synchronized void setNmeaListenerBody(boolean on) {
		DebugLogger.D4(logname, "setNmeaListenerBody: " + on);
		LocationManager lm = LocationListenerImpl.getLocationManager();
		if (on && body == null && Config.location_nmea) {
			body = new NmeaListenerImpl();
			lm.addNmeaListener(body, new Handler(Looper.getMainLooper()));
		} else if (!on && body != null) {
			lm.removeNmeaListener(body);
			body = null;
		}
	}

	@Override
	public void onNmeaMessage(String message, long timestamp) {
		if (Config.accuracy_workaround) {
			GpsHacks.ovrAccuracyNmea(message.trim());
		}
		AndroidGo.getInstance().callIgo("android.gps.nmea", null, message);
	}
}
