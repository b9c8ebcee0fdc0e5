/*
 * Switches location input on and off through one shared listener registered on the main looper,
 * and optionally through a thread that replays recorded fixes into the same listener. Each fix
 * goes on to ServerRunner. Each satellite status is flattened into an int array for Application
 * and, with the workaround, also passed to GpsHacks.guessAccuracy.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Fixes from the GPS and network providers ([gps] location_gps, location_net) and from a recorded
 * log ([gps] location_log) go to the engine through ServerRunner, the GPS satellites through
 * Application. With Config.accuracy_workaround a GPS fix carries the accuracy GpsHacks derives from
 * the NMEA GPGGA sentences (NmeaListenerImpl) or, before any arrives, from the satellites in use.
 */
public final class LocationListenerImpl implements LocationListener {
	private static final String logname = "LocationListenerImpl";

	/**
	 * Non-null exactly while updates are on, which makes repeated on or off calls do nothing.
	 */
	private static LocationListenerImpl body = null;
	/**
	 * The running replay thread or null, guarded by the class lock of the synchronized static
	 * methods.
	 */
	private static Thread gpsLogPlayer = null;

	private final GnssStatus.Callback mGnssCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			onSatellites(status);
		}

		@Override
		public void onStopped() {
			Application.clearSatellites();
		}
	};

	static LocationManager getLocationManager() {
		return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized void setLocationListenerBody(boolean on) {
		DebugLogger.D4(logname, "setLocationListenerBody: " + on);
		LocationManager lm = getLocationManager();
		if (on && body == null) {
			body = new LocationListenerImpl();
			// Only providers present on the device are requested, since requesting an unknown one
			// throws.
			List<String> providers = lm.getAllProviders();
			if (Config.location_gps && providers.contains(LocationManager.GPS_PROVIDER)) {
				// Minimum distance 0 leaves Config.getGpsMinTime as the only limit on updates.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.getGpsMinTime, 0, body, Looper.getMainLooper());
				lm.registerGnssStatusCallback(body.mGnssCallback, new Handler(Looper.getMainLooper()));
			}
			if (Config.location_net && providers.contains(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.getGpsMinTime, 0, body, Looper.getMainLooper());
			}
			if (Config.location_log) {
				startGpsLogPlayer(body);
			}
		} else if (!on && body != null) {
			lm.removeUpdates(body);
			lm.unregisterGnssStatusCallback(body.mGnssCallback);
			stopGpsLogPlayer();
			body = null;
			Application.clearSatellites();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replayed fixes also carry the GPS provider name, so with the workaround their logged
		// accuracy is replaced too.
		if (Config.accuracy_workaround && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			// Without a derived accuracy the fix is sent with none, not with the receiver's own
			// value.
			if (GpsHacks.getOvrHasAccuracy())
				location.setAccuracy(GpsHacks.getOvrFlAccuracy());
			else
				location.removeAccuracy();
		}
		ServerRunner.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private void onSatellites(GnssStatus status) {
		int count = status.getSatelliteCount();
		// One row of Application.SAT_DATA_COUNT ints per satellite, each field at its SAT_ index;
		// satellite i starts at i * SAT_DATA_COUNT.
		int[] satellites = new int[count * Application.SAT_DATA_COUNT];
		for (int i = 0; i < count; i++) {
			int at = i * Application.SAT_DATA_COUNT;
			satellites[at + Application.SAT_PRN] = status.getSvid(i);
			satellites[at + Application.SAT_USED] = status.usedInFix(i) ? 1 : 0;
			satellites[at + Application.SAT_SNR] = Math.round(status.getCn0DbHz(i));
			satellites[at + Application.SAT_AZIMUTH] = Math.round(status.getAzimuthDegrees(i));
			satellites[at + Application.SAT_ELEVATION] = Math.round(status.getElevationDegrees(i));
		}
		if (Config.accuracy_workaround) {
			// GpsStatus.create needs API 30; below it, inside this callback, the manager's GpsStatus holds the same status
			GpsStatus gps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? GpsStatus.create(status, 0)
					: getLocationManager().getGpsStatus(null);
			GpsHacks.guessAccuracy(gps.getSatellites());
		}
		Application.setSatellites(satellites);
	}

	/**
	 * Replays the log [gps] location_log_filename in the data folder, a fix a line
	 * ("time_ms,latitude,longitude,altitude,accuracy,speed,bearing") at its own pace, from the
	 * start again while [gps] location_log_repeat.
	 */
	private static void startGpsLogPlayer(final LocationListenerImpl listener) {
		final File file = new File(Config.sdcardDir,
				Config.getString("gps", "location_log_filename", Config.def_location_log_filename));
		final boolean repeat = Config.getBool("gps", "location_log_repeat", Config.def_location_log_repeat);
		gpsLogPlayer = new Thread("GpsLogPlayer") {
			@Override
			public void run() {
				try {
					long last;
					do {
						// -1 means no fix has been sent in this pass, so the first one goes out at
						// once and a file with no usable line ends the loop even with repeat on.
						last = -1;
						BufferedReader in = new BufferedReader(new FileReader(file));
						try {
							String line;
							while ((line = in.readLine()) != null) {
								String[] f = line.trim().split(",");
								// Short lines are skipped; a field that is not a number throws and
								// ends the replay in the Exception handler.
								if (f.length < 7)
									continue;
								long time = Long.parseLong(f[0]);
								// Waits the recorded gap: times 1000 then 2500 sleep 1500 ms;
								// equal or earlier times are sent without waiting.
								if (last >= 0 && time > last)
									Thread.sleep(time - last);
								last = time;
								Location location = new Location(LocationManager.GPS_PROVIDER);
								// Stamped with the current clock; the recorded time only sets the
								// pace.
								location.setTime(System.currentTimeMillis());
								location.setLatitude(Double.parseDouble(f[1]));
								location.setLongitude(Double.parseDouble(f[2]));
								location.setAltitude(Double.parseDouble(f[3]));
								location.setAccuracy(Float.parseFloat(f[4]));
								location.setSpeed(Float.parseFloat(f[5]));
								location.setBearing(Float.parseFloat(f[6]));
								listener.onLocationChanged(location);
							}
						} finally {
							in.close();
						}
					} while (repeat && last >= 0 && !isInterrupted());
				} catch (InterruptedException e) {
					// An interrupt arriving while lines are sent is noticed at the next sleep or
					// at the end of the pass.
					DebugLogger.D4(logname, "GpsLogPlayer stopped");
				} catch (Exception e) {
					DebugLogger.D2(logname, "GpsLogPlayer: " + file, e);
				}
			}
		};
		gpsLogPlayer.start();
	}

	public static synchronized void stopGpsLogPlayer() {
		if (gpsLogPlayer != null) {
			// Only interrupts; the old thread may still send a fix, and a new player can start
			// before it ends.
			gpsLogPlayer.interrupt();
			gpsLogPlayer = null;
		}
	}
}
