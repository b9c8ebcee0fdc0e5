/*
 * Tests the application-level functors the engine reaches through AndroidGo.callFunctor, along
 * with static Application helpers, under Robolectric. setUp clears shared state with
 * ActivityFunctorsTest.clean and registers the functors on Application.anApplication before each
 * test. tearDown undoes that with cleanUp. Most tests set configuration text with sysTxt or change
 * Application state, such as the surface size, satellites, media scanning or locale. They then
 * read the result back through a functor, a getter or the calls that EngineStandIn records.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.ActivityFunctorsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.pm.*;
import android.media.AudioManager;
import android.os.Environment;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.androidgo.*;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFunctorsTest {

	/**
	 * One mebibyte in bytes, used to state the expected memory budgets.
	 */
	private static final int MiB = 1024 * 1024;
	private Application app;

	@Before
	public void setUp() throws Exception {
		ActivityFunctorsTest.clean();
		// The shared Application instance, whose system services and shadows the tests adjust.
		app = Application.anApplication;
		app.registerApplicationFunctors(); // as registerInterfaces does before the engine runs
	}

	@After
	public void tearDown() throws Exception {
		ActivityFunctorsTest.cleanUp();
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "hdpi")
	public void deviceFunctorsAnswerFromTheDevice() {
		// The hdpi qualifier gives a density of 240 dpi, and the functor is expected to return
		// that number unchanged.
		assertEquals(240, AndroidGo.callFunctor("android.getdisplaydensity"));
		assertEquals("com.cyvotor.igo.javaclient", AndroidGo.callFunctor("android.getPackageName"));
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0 and
		// 0x10001 is 1.1. The test relies on the shadow keeping this same object, so the change
		// below alters what the functor reads.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		assertEquals(true, AndroidGo.callFunctor("android.is_gles2_supported"));
		gl.reqGlEsVersion = 0x10001;
		assertEquals(false, AndroidGo.callFunctor("android.is_gles2_supported"));
	}

	@Test
	public void multitouchSupportIsTheRichestFeature() {
		String[] features = { PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH,
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND };
		for (String f : features)
			shadowOf(app.getPackageManager()).setSystemFeature(f, false);
		assertEquals(0, AndroidGo.callFunctor("android.display.get_multitouch_support"));
		// With every feature off the answer is 0. Turning the features on in this order gives 1, 2
		// and then 3, so the functor reports the highest feature present.
		for (int i = 0; i < features.length; i++) {
			shadowOf(app.getPackageManager()).setSystemFeature(features[i], true);
			assertEquals(i + 1, AndroidGo.callFunctor("android.display.get_multitouch_support"));
		}
	}

	@Test
	public void surfaceSizeAndMemoryBudgetFollowTheSurface() throws Exception {
		// budget: 16 MiB per 800x480 of surface (RAM's share off here), at most max_memory_limit
		sysTxt("[gtmc]\nmemory_per_max_memory_ratio=0\nmax_memory_limit=" + 32 * MiB + "\n");
		app.surfaceSizeChanged(800, 480);
		OutArgs size = (OutArgs) AndroidGo.callFunctor("android.getSurfaceSize");
		// getSurfaceSize answers with OutArgs of width, height and a flag that is true while a
		// surface exists.
		assertArrayEquals(new Object[] { 800, 480, true }, new Object[] { size.get(0), size.get(1), size.get(2) });
		assertEquals(16 * MiB, AndroidGo.callFunctor("android.getDeviceDependentMaxMemory"));
		// 1600x960 is four times the area of 800x480, which gives 64 MiB. That is then capped at
		// the configured 32 MiB limit.
		app.surfaceSizeChanged(1600, 960);
		assertEquals(32 * MiB, AndroidGo.callFunctor("android.getDeviceDependentMaxMemory"));
		app.surfaceSizeChanged(0, 0);
		// A zero-sized surface gives -1, not a zero budget.
		assertEquals(-1, AndroidGo.callFunctor("android.getDeviceDependentMaxMemory"));
		app.surfaceDestroyed();
		assertEquals(false, ((OutArgs) AndroidGo.callFunctor("android.getSurfaceSize")).get(2));
	}

	@Test
	public void requestedOrientationWaitsForAnActivity() throws Exception {
		// With no activity registered, the orientation request cannot be applied yet and has to
		// wait.
		Application.setIgoActivity(null, false);
		AndroidGo.callFunctor("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		IgoActivity activity = start().get();
		// locked at start; the queued request applies once loading has finished
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void sleepModeFunctorTogglesKeepScreenOn() throws Exception {
		WindowManager.LayoutParams window = start().get().getWindow().getAttributes();
		// The attributes object is fetched only once, so the test expects the functor to change
		// the flags on that same object. true clears FLAG_KEEP_SCREEN_ON and false sets it.
		AndroidGo.callFunctor("android.setSleepMode", true);
		assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AndroidGo.callFunctor("android.setSleepMode", false);
		assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Applies a surface size and returns the chosen ScreenSizes as {x, y, x2, y2, 1 if the
	 * orientation is fixed else 0}.
	 */
	private int[] sizes(int w, int h) {
		app.surfaceSizeChanged(w, h);
		Application.ScreenSizes s = app.getScreenSizes();
		return new int[] { s.mSize_x, s.mSize_y, s.mSize_x2, s.mSize_y2, s.isOrientationFixed() ? 1 : 0 };
	}

	@Test
	public void screenSizeRulesTakeTheLargestFittingEntry() throws Exception {
		// The entries are separated by commas. The malformed "bad" entry is expected to be
		// skipped. The 1280_720 entry is the largest one that fits a 1280x800 surface, and it
		// carries the fullscreen flag.
		sysTxt("[rawdisplay]\nscreen_xy=\"800_480:800x480/480x800,bad,1280_720:1280x720/720x1280:fullscreen\"\n");
		assertArrayEquals(new int[] { 1280, 720, 720, 1280, 0 }, sizes(1280, 800));
		assertTrue(Config.fullscreen);
		assertArrayEquals(new int[] { 1280, 720, 720, 1280, 0 }, sizes(1279, 719)); // odd: rounded up
		assertArrayEquals(new int[] { 720, 1280, 1280, 720, 0 }, sizes(720, 1280)); // portrait: turned back
		assertArrayEquals(new int[] { 800, 480, 480, 800, 0 }, sizes(640, 360)); // smaller: the first
		// Config.fullscreen follows the chosen entry, so it drops back to false once the 800_480
		// entry, which has no flag, wins.
		assertFalse(Config.fullscreen);
		// equal areas: the later entry; one size alone fixes the orientation
		sysTxt("[rawdisplay]\nscreen_xy=\"800_480:800x480/480x800,800_480:800x480/0x0\"\n");
		// At 1024x600 both entries fit with equal areas. The second one wins, and its 0x0 rotated
		// size leaves x2 and y2 at 0.
		assertArrayEquals(new int[] { 800, 480, 0, 0, 1 }, sizes(1024, 600));
	}

	@Test
	public void checkForSdCardFollowsTheCardAndClosesTheInsertScreen() throws Exception {
		// Config and the notification flag are static, so both are restored in finally for the
		// tests that follow.
		String sdcardDir = Config.sdcardDir;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Config.sdcardDir = new File(app.getCacheDir(), "card").getPath() + "/";
		Application.setSDNotificationCleared(true);
		try {
			// Asked with false, a missing card is reported without posting a notification. Asked
			// with true, the notification is posted.
			assertFalse(Application.checkForSDCard(false));
			assertNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));
			assertFalse(Application.checkForSDCard(true));
			assertNotNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));
			// The insert-card screen is started here so the test can check that it finishes once
			// the card appears.
			InsertSDCard insert = Robolectric.buildActivity(InsertSDCard.class).setup().get();
			new File(Config.sdcardDir).mkdirs(); // the folder counts as the card
			assertTrue(Application.checkForSDCard(false));
			assertNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));
			assertTrue(insert.isFinishing());
		} finally {
			Config.sdcardDir = sdcardDir;
			Application.setSDNotificationCleared(true);
		}
	}

	@Test
	public void satellitesReachTheEngineAsCopies() {
		int[] sats = { 7, 1, 40, 120, 60 };
		Application.setSatellites(sats);
		// Writing into the returned array must not change the stored values, so getSatellites
		// hands out a copy.
		Application.getSatellites()[0] = 99;
		assertArrayEquals(sats, Application.getSatellites());
		// The engine is expected to get the same values. clearSatellites then sends it an empty
		// array as its second call.
		assertArrayEquals(sats, (int[]) EngineStandIn.callsNamed("ServerRunner.onSatellitesChanged").get(0)[0]);
		Application.clearSatellites();
		assertEquals(0, ((int[]) EngineStandIn.callsNamed("ServerRunner.onSatellitesChanged").get(1)[0]).length);
	}

	@Test
	public void waitMediaScanningEndsWithTheScanOrItsTimeout() throws Exception {
		Application.setMediaScanning(true);
		// Scanning stops 200 ms later on another thread, which should end the wait long before the
		// timeout.
		CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> Application.setMediaScanning(false));
		long t0 = System.nanoTime();
		Application.waitMediaScanning();
		assertTrue(System.nanoTime() - t0 < 10_000_000_000L); // not the 20 s timeout
		Application.setMediaScanning(true);
		// While scanning is still flagged, the wait should return at once because the clock is
		// past the timeout. The flag is cleared afterwards so later tests do not wait.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21)); // a scan older than the timeout
		t0 = System.nanoTime();
		Application.waitMediaScanning();
		Application.setMediaScanning(false);
		assertTrue(System.nanoTime() - t0 < 5_000_000_000L);
	}

	/**
	 * Reads one kB figure for the given key from the host's /proc/meminfo.
	 */
	private static long meminfoKb(String key) throws Exception {
		Matcher m = Pattern.compile(key + ":\\s+(\\d+)").matcher(Files.readString(Path.of("/proc/meminfo")));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void memoryFiguresComeFromProcMeminfoInBytes() throws Exception {
		assertEquals(meminfoKb("MemTotal") * 1024, Application.maxMemory());
		// free memory changes from read to read; an int holds it up to 2 GiB - 1
		long free = Math.min(Integer.MAX_VALUE, meminfoKb("MemFree") * 1024);
		// The allowed difference is 20 % of the expected value.
		assertEquals(free, Application.freeMemory(), free * 0.2);
	}

	@Test
	public void audioPathIsSetOnlyWhenConfigured() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(true);
		// Without setup_audio_path the call leaves the speakerphone setting as it was.
		Application.setupAudioPath(am);
		assertTrue(am.isSpeakerphoneOn());
		sysTxt("[android]\nsetup_audio_path=1\n"); // default route 16: Bluetooth SCO, no speakerphone
		Application.setupAudioPath(am);
		assertTrue(am.isBluetoothScoOn() && !am.isSpeakerphoneOn());
		// bt_route=2 selects the speakerphone and turns Bluetooth SCO off.
		sysTxt("[android]\nsetup_audio_path=1\nbt_route=2\n");
		Application.setupAudioPath(am);
		assertTrue(!am.isBluetoothScoOn() && am.isSpeakerphoneOn());
	}

	@Test
	public void sentinelMatchComparesTheBundledAndTheInstalledFile() throws Exception {
		// The installed copy lives in Config.serverFolder, and it is deleted in finally so later
		// tests start without it.
		Path installed = Path.of(Config.serverFolder, "sentinel.txt");
		Files.createDirectories(installed.getParent());
		try {
			assertFalse(Application.sentinelMatch(app.getResources()));
			// An exact byte copy of the bundled R.raw.sentinel resource must match.
			Files.write(installed, StreamUtility.readInputStream(app.getResources().openRawResource(R.raw.sentinel), 100));
			assertTrue(Application.sentinelMatch(app.getResources()));
			// One extra byte is enough to make the match fail.
			Files.write(installed, "x".getBytes(), StandardOpenOption.APPEND);
			assertFalse(Application.sentinelMatch(app.getResources()));
		} finally {
			Files.delete(installed);
		}
	}

	@Test
	public void localeChangeIsSeenUntilSavedAgain() {
		// The current locale is saved as the baseline. Changing the qualifiers then counts as a
		// change until saveCurrentLocale is called again.
		Application.saveCurrentLocale();
		assertFalse(Application.localeHasBeenChanged());
		RuntimeEnvironment.setQualifiers("de-rDE");
		assertTrue(Application.localeHasBeenChanged());
		Application.saveCurrentLocale();
		assertFalse(Application.localeHasBeenChanged());
	}

	/** The first speaker request while an orientation request holds the application's lock (runActivityCommand). */
	@Test
	public void firstSpeakerRequestLeavesShortLockFreeWhileItWaits() throws Exception {
		// Clearing the cached speaker makes getTTSSpeaker take its first-creation path.
		org.robolectric.util.ReflectionHelpers.setStaticField(Application.class, "mTtsSpeaker", null);
		Thread speaker = new Thread(Application::getTTSSpeaker);
		Thread reader = new Thread(Application::getIgoActivity);
		// Holding the application's monitor makes the speaker thread block on it. getIgoActivity,
		// run on the other thread, must still finish within 2 s, which shows the blocked thread
		// does not hold shortLock.
		synchronized (app) {
			speaker.start();
			while (speaker.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			reader.start();
			reader.join(2000);
			assertFalse("shortLock held while waiting for the application", reader.isAlive());
		}
		// Once the monitor is released, the speaker request is expected to complete.
		speaker.join(5000);
		assertFalse(speaker.isAlive());
	}

	@Test
	public void blockWhileExitSuspendsAndFinishes() throws Exception {
		IgoActivity activity = start().get();
		// Exiting with false is expected to clear exitOnDestroy and finish the activity. The
		// engine is suspended exactly once and never stopped.
		Application.blockWhileExit(false);
		assertFalse(Application.exitOnDestroy);
		assertTrue(activity.isFinishing());
		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.suspendServer").size());
		assertTrue(EngineStandIn.callsNamed("ServerRunner.stopServer").isEmpty());
	}
}
