package com.cyvotor.igo.javaclient;

import android.location.Location;

import com.cyvotor.program.ProgramPhases;

/**
 * The engine's state and thread, and the calls that forward device events to the engine.
 */
public final class ServerRunner {
	private static final String logname = "ServerRunner";

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_STOPPING = 3;

	private static final Object lock = new Object();
	private static int status = STATUS_STOPPED;
	private static Thread engineThread = null;

	private ServerRunner() {
	}

	public static boolean isEngineRunning() {
		return getStatus() == STATUS_RUNNING;
	}

	public static boolean isEngineStarting() {
		return getStatus() == STATUS_STARTING;
	}

	public static boolean isEngineStopping() {
		return getStatus() == STATUS_STOPPING;
	}

	private static int getStatus() {
		synchronized (lock) {
			return status;
		}
	}

	private static void setStatus(int newStatus) {
		synchronized (lock) {
			DebugLogger.D3(logname, "engine status " + status + " -> " + newStatus);
			status = newStatus;
			lock.notifyAll();
		}
	}

	/**
	 * Starts the engine on its own thread once media scanning is over and the Java interfaces
	 * are registered. Does nothing while the engine is not stopped.
	 */
	public static void startServerAfterMediaScan(final boolean background) {
		synchronized (lock) {
			if (status != STATUS_STOPPED) {
				DebugLogger.D3(logname, "startServerAfterMediaScan: engine status is " + status);
				return;
			}
			setStatus(STATUS_STARTING);
			engineThread = new Thread("ServerRunner") {
				@Override
				public void run() {
					runEngine(background);
				}
			};
			engineThread.start();
		}
	}

	private static void runEngine(boolean background) {
		final Application app = Application.anApplication;
		try {
			Application.waitMediaScanning();
			app.registerInterfaces();
			synchronized (lock) {
				// stopServer may have come while the interfaces were registered
				if (status == STATUS_STARTING)
					setStatus(STATUS_RUNNING);
			}
			if (isEngineRunning()) {
				DebugLogger.D3(logname, "engine runs, background = " + background);
				nativeRun(background); // returns when the engine has stopped
			}
		} finally {
			ProgramPhases.getInstance().setPhase(null);
			app.unregisterInterfaces();
			setStatus(STATUS_STOPPED);
			DebugLogger.D3(logname, "engine stopped");
		}
	}

	/** Asks a starting or running engine to stop; waitForWait waits until it has. */
	public static void stopServer() {
		synchronized (lock) {
			if (status != STATUS_STARTING && status != STATUS_RUNNING)
				return;
			boolean started = (status == STATUS_RUNNING);
			setStatus(STATUS_STOPPING);
			if (!started)
				return; // runEngine sees the status and does not run the engine
		}
		nativeStop();
	}

	/** Sends a running engine to the background without stopping it. */
	public static void suspendServer() {
		if (isEngineRunning())
			nativeSuspend();
	}

	/** Waits until the engine thread has ended, at most timeoutMs (forever if negative or 0). */
	public static void waitForWait(long timeoutMs) {
		Thread t;
		synchronized (lock) {
			t = engineThread;
		}
		if (t == null || t == Thread.currentThread())
			return;
		try {
			t.join(Math.max(timeoutMs, 0));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits at most timeoutMs until the engine status is the one given; tells whether it is. */
	public static boolean waitForEngineStatus(int timeoutMs, int wantedStatus) throws InterruptedException {
		synchronized (lock) {
			for (int waited = 0; status != wantedStatus && waited < timeoutMs; waited += 50)
				lock.wait(50);
			return status == wantedStatus;
		}
	}

	/** Sends a fix to the engine; null sends Config's default location. */
	public static void onLocationChanged(Location location) {
		if (location == null) {
			location = new Location("default");
			location.setLatitude(Config.default_latitude);
			location.setLongitude(Config.default_longitude);
		}
		nativeOnLocationChanged(location);
	}

	public static void setOrientation(int orientation) {
		nativeSetOrientation(orientation);
	}

	public static void onLowMemory() {
		nativeOnLowMemory();
	}

	/** The engine's wish for GPS: switches the location and NMEA listeners and tells the engine. */
	public static void uiWantGpsListener(boolean want) {
		LocationListenerImpl.setLocationListenerBody(want);
		NmeaListenerImpl.setNmeaListenerBody(want);
		setGpsListener(want);
	}

	/** Tells the engine whether the GPS listener is on. */
	public static void setGpsListener(boolean on) {
		nativeSetGpsListener(on);
	}

	public static void onSatellitesChanged() {
		nativeOnSatellitesChanged(Application.getSatellites());
	}

	private static native void nativeRun(boolean background);

	private static native void nativeStop();

	private static native void nativeSuspend();

	private static native void nativeOnLocationChanged(Location location);

	private static native void nativeSetOrientation(int orientation);

	private static native void nativeOnLowMemory();

	private static native void nativeSetGpsListener(boolean on);

	private static native void nativeOnSatellitesChanged(int[] satellites);
}
