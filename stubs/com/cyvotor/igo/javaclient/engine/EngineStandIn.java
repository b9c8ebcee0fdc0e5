// Stand-in for the native navigation engine (library igo_jni), which can't be had: Robolectric shadows of the native methods.
package com.cyvotor.igo.javaclient.engine;

import android.location.Location;

import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.program.ProgramPhases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records every call the Java side hands to the engine (under its call name, or the name of the
 * Java method that hands it over), answers load and init with success, and once run reports the
 * phases up to INTROSCREEN, then runs until it is asked to stop.
 */
public final class EngineStandIn {

	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();
	private static boolean stopRequested = false;

	private EngineStandIn() {
	}

	/** Stops an engine an earlier test left running, and forgets the calls so far. */
	public static void reset() {
		if (ServerRunner.isEngineRunning()) {
			ServerRunner.stopServer();
			ServerRunner.waitForWait(5000);
		}
		synchronized (EngineStandIn.class) {
			calls.clear();
		}
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	public static synchronized List<Object[]> callsNamed(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Call c : calls)
			if (c.name.equals(name))
				found.add(c.args);
		return found;
	}

	static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args == null ? new Object[0] : args));
	}

	static void run(boolean background) {
		record("ServerRunner.startServerAfterMediaScan", background);
		ProgramPhases.getInstance().setPhase(ProgramPhases.Phase.STARTUP);
		ProgramPhases.getInstance().setPhase(ProgramPhases.Phase.INTROSCREEN);
		synchronized (EngineStandIn.class) {
			try {
				while (!stopRequested)
					EngineStandIn.class.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			stopRequested = false;
		}
	}

	static synchronized void stop() {
		record("ServerRunner.stopServer");
		stopRequested = true;
		EngineStandIn.class.notifyAll();
	}

	@Implements(AndroidGo.class)
	public static class ShadowAndroidGo {
		@Implementation
		protected static Object nativeCallIgo(String name, OutArgs out, Object[] args) {
			record(name, args);
			return null;
		}

		@Implementation
		protected static Object nativeCallIgoSync(String name, Object[] args) {
			record(name, args);
			return null;
		}

		@Implementation
		protected static Object nativeCallUI(String name, OutArgs out, Object[] args) {
			record(name, args);
			return null;
		}
	}

	@Implements(NNG.class)
	public static class ShadowNNG {
		@Implementation
		protected static boolean init(String startDir, String dataDir) {
			record("NNG.reInit", startDir, dataDir);
			return true;
		}

		@Implementation
		protected static boolean IsIntroEnded() {
			record("NNG.IsIntroEnded");
			return false;
		}

		@Implementation
		protected static void SendFirstFrameEvent() {
			record("NNG.SendFirstFrameEvent");
		}

		@Implementation
		protected static byte[] loadImage(String name) {
			record("NNG.loadImageAsDrawable", name);
			return null;
		}
	}

	@Implements(ServerRunner.class)
	public static class ShadowServerRunner {
		@Implementation
		protected static void nativeRun(boolean background) {
			run(background);
		}

		@Implementation
		protected static void nativeStop() {
			stop();
		}

		@Implementation
		protected static void nativeSuspend() {
			record("ServerRunner.suspendServer");
		}

		@Implementation
		protected static void nativeOnLocationChanged(Location location) {
			record("ServerRunner.onLocationChanged", location);
		}

		@Implementation
		protected static void nativeSetOrientation(int orientation) {
			record("ServerRunner.setOrientation", orientation);
		}

		@Implementation
		protected static void nativeOnLowMemory() {
			record("ServerRunner.onLowMemory");
		}

		@Implementation
		protected static void nativeSetGpsListener(boolean on) {
			record("ServerRunner.setGpsListener", on);
		}

		@Implementation
		protected static void nativeOnSatellitesChanged(int[] satellites) {
			record("ServerRunner.onSatellitesChanged", (Object) satellites);
		}
	}

	@Implements(GLMapView.class)
	public static class ShadowGLMapView extends ShadowGLSurfaceView {
		@Implementation
		protected static boolean GrabSurfaceFast(int displayID, ByteBuffer dest) {
			record("GLMapView.GrabSurfaceFast", displayID, dest);
			return false;
		}
	}
}
