/*
 * Tests that device broadcasts and platform services reach the engine as named calls: connectivity
 * changes, media eject and mount, a voice-result broadcast, speech recognizer events, geo view
 * intents, GPS fixes, satellite status and NMEA sentences. Most tests start the licensed launcher
 * with startEngine, drive Robolectric shadows, idle the main looper so queued work runs, then read
 * the newest arguments EngineStandIn holds under a name through last(). Engine, receiver and
 * config state are static and outlive a test, so setUp and tearDown stop the engine and clear the
 * receiver's registered flag, and tearDown writes neutral gps keys back when a test wrote sys.txt.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;
import com.cyvotor.igo.javaclient.receiver.NetworkStatusReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/**
	 * Set by writeSysTxt, so tearDown knows it must write the neutral gps keys back and reload the
	 * config.
	 */
	private boolean wroteSysTxt = false;

	@Before
	public void setUp() throws Exception {
		stopEngine();
		// an engine an earlier test left running was stopped under this test's Application, so the
		// static flag of the receiver it registered was never cleared
		Field registered = NetworkStatusReceiver.class.getDeclaredField("registered");
		registered.setAccessible(true);
		// Null is passed as the target because the field is static; the write only works after
		// setAccessible above.
		registered.set(null, false);
		// Turned off again in tearDown, so the setting never carries over to the next test.
		TestSupport.trapExit(true);
		// The external storage reads as mounted, so the card folder under Config.sdcardDir counts
		// as present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.trapExit(false);
		// exitOnDestroy is static; resetting it keeps a later activity destroy from taking the
		// exit path.
		Application.exitOnDestroy = false;
		// The GPS test asks for a listener; the request is dropped before the engine is stopped.
		ServerRunner.uiWantGpsListener(false);
		stopEngine();
		if (wroteSysTxt) {
			// the layered config outlives the test
			writeSysTxt("[gps]\naccuracy_workaround=0\nlocation_nmea=0\n");
			// The rewritten file is read back, so the zeros replace what the test wrote for the
			// next test.
			Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		}
	}

	/**
	 * Resets EngineStandIn, then waits up to 5000 ms for the server status to become
	 * STATUS_STOPPED.
	 */
	private static void stopEngine() throws InterruptedException {
		EngineStandIn.reset();
		ServerRunner.waitForEngineStatus(5000, ServerRunner.STATUS_STOPPED);
	}

	/**
	 * Runs every task queued on the main looper; broadcasts and posted work from the code under
	 * test are only handled after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Application app() {
		return Application.anApplication;
	}

	/**
	 * Overwrites sys.txt in the card folder and marks it for restoring; it does not reload,
	 * leaving that to the engine start or the mount broadcast the tests send afterwards.
	 */
	private void writeSysTxt(String text) throws Exception {
		File f = new File(Config.sdcardDir, "sys.txt");
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		wroteSysTxt = true;
	}

	/** Starts behind the licence check, waits for the loader to end and the engine to run (receivers registered). */
	private static ActivityController<TestSupport.LicensedMainActivity> startEngine() throws InterruptedException {
		ActivityController<TestSupport.LicensedMainActivity> c = TestSupport.startLicensed();
		// await polls until the engine reports it is running.
		TestSupport.await(ServerRunner::isEngineRunning);
		// Running alone does not show the loader is done, so each thread named LoaderThread is
		// joined, up to 10 s each.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("LoaderThread"))
				t.join(10000);
		// Delivers what the loader posted to the main thread before the test goes on.
		idle();
		return c;
	}

	/**
	 * Returns the arguments of the newest call under name and fails when there is none; after wifi
	 * then mobile, last("android.network.set_status") gives {2}.
	 */
	private static Object[] last(String name) {
		List<Object[]> calls = EngineStandIn.callsNamed(name);
		assertTrue("no " + name, calls.size() > 0);
		return calls.get(calls.size() - 1);
	}

	@Test
	public void connectivityBroadcastSendsWifiMobileAndNone() throws Exception {
		startEngine();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row pairs a network type with the expected status: wifi gives 3, mobile 2, and -1,
		// meaning no active network, gives 0.
		int[][] cases = { { ConnectivityManager.TYPE_WIFI, 3 }, { ConnectivityManager.TYPE_MOBILE, 2 }, { -1, 0 } };
		for (int[] c : cases) {
			// A negative type sets no active network, as when the device is offline.
			shadowOf(cm).setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
			app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			// Checking after each broadcast shows that every broadcast sends its own status.
			assertArrayEquals(new Object[] { c[1] }, last("android.network.set_status"));
		}
	}

	@Test
	public void mediaEjectOnTheCardExitsOtherVolumeIgnoredMountReloadsAndStarts() throws Exception {
		ActivityController<TestSupport.LicensedMainActivity> c = startEngine();
		// the volume holding the data folder (.../Android/data/<package>/files/)
		Uri card = Uri.fromFile(new File(Config.sdcardDir, "../../../..").getCanonicalFile());
		// An eject of another volume goes first; the one stopServer call counted at the end shows
		// it stopped nothing.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File("/mnt/usb_other"))));
		idle();

		// Written before the mount, so the reload the mount causes is seen: the key reads 7
		// afterwards.
		writeSysTxt("[android]\nh7_mount_probe=7\n");
		// Empties the started-activity queue, so the next entry read is the one the mount starts.
		while (shadowOf(app()).getNextStartedActivity() != null) { }
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		idle();
		assertEquals(7, Config.getInt("android", "h7_mount_probe", 0));
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.cyvotor.igo.javaclient.MainActivity", started.getComponent().getClassName());

		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
		idle();
		// Only the eject of the card's own volume finishes the activity and stops the server,
		// once.
		assertTrue(c.get().isFinishing());
		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.stopServer").size());
	}

	@Test
	public void trueVoiceDirectionResultGoesToTheFreetextResults() {
		Bundle keyword = new Bundle();
		keyword.putString("city", "Budapest");
		Bundle result = new Bundle();
		result.putFloat("confidence", 0.75f);
		result.putString("command", "DIRECTION");
		result.putBundle("keyword", keyword);
		// Confidence 0.75 arrives as 75, and the command and keyword entry are joined as
		// "DIRECTION: city = Budapest".
		app().sendBroadcast(new Intent("MBTK_RESULT_ACCEPT").putExtra("result", result));
		idle();
		assertEquals(1, EngineStandIn.callsNamed("asr.freetext.on_begin_results").size());
		assertArrayEquals(new Object[] { 75, "DIRECTION: city = Budapest" }, last("asr.freetext.on_add_result"));
		assertEquals(1, EngineStandIn.callsNamed("asr.freetext.on_end_results").size());
	}

	@Test
	public void googleVrFunctorsAndRecognizerEventsReachTheEngine() throws Exception {
		startEngine();
		AndroidGo.callFunctor("google_vr.init", true);
		idle();
		// no speech service here answers the language query
		assertArrayEquals(new Object[] { false }, last("asr.freetext.init_done"));
		// one that answers with its languages: the list is the answer's, also after a shutdown and a new init
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The language list goes into the ordered broadcast's result extras, where a
				// recognition service puts its answer.
				getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
						new ArrayList<String>(Arrays.asList("en-US", "de-DE", "hu-HU")));
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		// Run twice, so every shutdown and new init asks for the languages again and counts the
		// same 3.
		for (int i = 0; i < 2; i++) {
			AndroidGo.callFunctor("google_vr.shutdown");
			AndroidGo.callFunctor("google_vr.init", true);
			idle();
			assertArrayEquals(new Object[] { true }, last("asr.freetext.init_done"));
			assertEquals(3, AndroidGo.callFunctor("google_vr.getNumSupportedLocales"));
		}

		// an error before speech readiness restarts listening once; a second one is reported
		AndroidGo.callFunctor("google_vr.start");
		idle();
		// The recognizer that start created; the triggers below fire its listener.
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		idle();
		assertArrayEquals(new Object[] { SpeechRecognizer.ERROR_NETWORK }, last("asr.freetext.on_error"));

		AndroidGo.callFunctor("google_vr.start");
		idle();
		Intent listen = shadowOf(sr).getLastRecognizerIntent();
		// No extra languages are asked for, so the extra is an empty array rather than absent.
		assertArrayEquals(new String[0], listen.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
		shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
		// An RMS of 4 reaches the engine as 127.
		shadowOf(sr).triggerOnRmsChanged(4f);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Budapest", "Bucharest")));
		results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.75f, 0.5f });
		shadowOf(sr).triggerOnResults(results);
		// A no-match error after the results is still reported to the engine.
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		idle();

		assertEquals(1, EngineStandIn.callsNamed("asr.freetext.on_ready_for_speech").size());
		assertArrayEquals(new Object[] { 127 }, last("asr.freetext.on_rms_changed"));
		// The results stay readable by index after delivery: there are 2, and index 1 is
		// Bucharest.
		assertEquals(2, AndroidGo.callFunctor("google_vr.getNumResults"));
		assertEquals("Bucharest", AndroidGo.callFunctor("google_vr.getResult", 1));
		List<Object[]> added = EngineStandIn.callsNamed("asr.freetext.on_add_result");
		// Confidences 0.75 and 0.5 become 75 and 50, in the order of the results.
		assertArrayEquals(new Object[] { 75, "Budapest" }, added.get(0));
		assertArrayEquals(new Object[] { 50, "Bucharest" }, added.get(1));
		assertEquals(1, EngineStandIn.callsNamed("asr.freetext.on_end_results").size());
		assertArrayEquals(new Object[] { SpeechRecognizer.ERROR_NO_MATCH }, last("asr.freetext.on_error"));
	}

	@Test
	public void geoIntentReachesTheEngineAsItsCoordinates() throws Exception {
		ActivityController<TestSupport.LicensedMainActivity> c = startEngine();
		// newIntent hands the VIEW intent to the running activity; a plain geo:lat,lon gives its
		// coordinates directly.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,19.05")));
		GCoor coor = (GCoor) last("android.intent.geo")[0];
		// A delta of 0 means the parsed values must match exactly.
		assertEquals(47.5, coor.latitude, 0);
		assertEquals(19.05, coor.longitude, 0);
		// a 0,0 point gives way to the coordinates of the query
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-33.9,18.4(Cape Town)")));
		coor = (GCoor) last("android.intent.geo")[0];
		assertEquals(-33.9, coor.latitude, 0);
		assertEquals(18.4, coor.longitude, 0);
	}

	@Test
	public void gpsFixAndNmeaReachTheEngineWithGpsHacksAccuracy() throws Exception {
		// Turned on before the engine starts, so the started engine has the workaround.
		writeSysTxt("[gps]\naccuracy_workaround=1\n");
		startEngine();
		// Asks for GPS updates the way the engine does, through its functor.
		AndroidGo.callFunctor("android.wantGpsListener", 1);
		ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));

		// 6 satellites in the fix: 5 m
		GnssStatus.Builder sats = new GnssStatus.Builder();
		// Seven GPS satellites, with only svids 1 to 6 marked as used in the fix, which gives the
		// 5 m case.
		for (int svid = 1; svid <= 7; svid++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid <= 6, false, 0f, false, 0f);
		lm.simulateGnssStatus(sats.build());
		idle();
		// The array holds SAT_DATA_COUNT ints for each of all 7 satellites, not just the 6 in the
		// fix.
		assertEquals(7 * Application.SAT_DATA_COUNT, ((int[]) last("ServerRunner.onSatellitesChanged")[0]).length);
		// The fix is sent with 300 m but arrives with 5 m, so the workaround has replaced the
		// reported accuracy.
		assertEquals(5f, sendFix(lm).getAccuracy(), 0);

		// GPGGA with HDOP 3.0: half the 100 m threshold
		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,3.0,545.4,M,46.9,M,,*47";
		// The sentence reaches the engine unchanged, and the next fix's accuracy follows it rather
		// than the satellite count.
		lm.simulateNmeaMessage(gga, System.currentTimeMillis());
		idle();
		assertArrayEquals(new Object[] { gga }, last("android.gps.nmea"));
		assertEquals(50f, sendFix(lm).getAccuracy(), 0);
	}

	/**
	 * Sends one fix with 300 m accuracy and returns the Location the engine got, after checking it
	 * is that fix.
	 */
	private static Location sendFix(ShadowLocationManager lm) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(19.05);
		fix.setAccuracy(300f);
		// one fix a second gets through (Config.getGpsMinTime)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both times are taken after the clock moved on, so the fix carries the advanced time.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm.simulateLocation(fix);
		idle();
		Location sent = (Location) last("ServerRunner.onLocationChanged")[0];
		assertEquals(47.5, sent.getLatitude(), 0);
		return sent;
	}
}
