/*
 * Tests the launcher's start-up under Robolectric: the runtime permission request, the user's
 * answer to it, and whether the app then starts, exits or asks again; then GpsHacks' accuracy
 * rules, the manufacturer ID check and the network status functor. Each test begins and ends with
 * ActivityFunctorsTest's clean-up, because the app's state is static and outlives a test. The
 * functor "android.getCurrentOrientation" is the probe for a started app: it gives null before
 * start and 1 after. A started engine runs on its own thread, so tests that start it wait on
 * ServerRunner.isEngineRunning.
 */
package com.cyvotor.igo.javaclient;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.net.*;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.receiver.NetworkStatusReceiver;
import com.cyvotor.igo.javaclient.start.Host;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndGpsTest {

	/**
	 * Config.sdcardDir as it was before the test, so tearDown can put it back.
	 */
	private String sdcardDir;

	@Before
	public void setUp() throws Exception {
		ActivityFunctorsTest.clean();
		sdcardDir = Config.sdcardDir;
	}

	@After
	public void tearDown() throws Exception {
		ActivityFunctorsTest.cleanUp();
		Config.sdcardDir = sdcardDir; // a granted start points it at this test's SD folder
	}

	/** The launcher before the user has answered: it asks for what it lacks, and waits. */
	private static IgoActivity startAsking() {
		Host.setUpDevice();
		// Nothing is granted yet, so setup() leaves the activity asking rather than starting.
		IgoActivity activity = Robolectric.buildActivity(TestSupport.LicensedMainActivity.class).setup().get();
		assertNull(AndroidGo.callFunctor("android.getCurrentOrientation"));
		return activity;
	}

	/** The platform hands back the answer to the last request: all granted but denied ("" none); null: interrupted. */
	private static void answer(IgoActivity activity, String denied) {
		// The pending request supplies both the names to answer and the request code that ties the
		// answer to it.
		PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
		Intent answer = null;
		if (denied != null) {
			TestSupport.grantPermissions();
			shadowOf(activity.getApplication()).denyPermissions(denied);
			// One result per requested name, in the same order; e.g. denying RECORD_AUDIO sets
			// only its slot to PERMISSION_DENIED (-1), and every other slot stays 0,
			// PERMISSION_GRANTED.
			int[] results = new int[r.requestedPermissions.length];
			for (int i = 0; i < results.length; i++)
				results[i] = r.requestedPermissions[i].equals(denied) ? PackageManager.PERMISSION_DENIED : 0;
			answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		}
		// With a null answer this delivers RESULT_OK and no data, which the launcher treats as an
		// interrupted request.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, answer);
	}

	@Test
	public void checkAndAskRequestTheWholeMissingGroups() {
		PermissionHandler.PermissionOnStart onStart = new PermissionHandler.PermissionOnStart();
		shadowOf(Application.anApplication).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
		// Phone state and fine location alone do not pass the start check: coarse location,
		// storage and audio are still missing.
		assertFalse(PermissionHandler.get().checkPermission(onStart));
		PermissionsRequest r = shadowOf(startAsking()).getLastRequestedPermission();
		// One bit per missing group, 2|4|8|16 = 30; fine location is asked again with coarse, as
		// the whole location group is requested.
		assertEquals(2 | 4 | 8 | 16, r.requestCode);
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION,
				ACCESS_COARSE_LOCATION, RECORD_AUDIO }, r.requestedPermissions);
		TestSupport.grantPermissions();
		assertTrue(PermissionHandler.get().checkPermission(onStart));
	}

	@Test
	public void allGrantedStartsTheApplicationAndTheActivity() throws Exception {
		answer(startAsking(), "");
		assertEquals(1, AndroidGo.callFunctor("android.getCurrentOrientation"));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("onPermissionsGranted done")));
		// The engine starts on its own thread, so this polls until it runs.
		TestSupport.await(ServerRunner::isEngineRunning);
	}

	@Test
	public void criticalDenialExits() {
		IgoActivity activity = startAsking();
		answer(activity, ACCESS_FINE_LOCATION);
		// Fine location is critical: without it the activity finishes and the app never starts.
		assertTrue(activity.isFinishing());
		assertNull(AndroidGo.callFunctor("android.getCurrentOrientation"));
	}

	@Test
	public void nonCriticalDenialStillStarts() throws Exception {
		IgoActivity activity = startAsking();
		// Audio is not critical: the app starts without it.
		answer(activity, RECORD_AUDIO);
		assertFalse(activity.isFinishing());
		assertEquals(1, AndroidGo.callFunctor("android.getCurrentOrientation"));
		TestSupport.await(ServerRunner::isEngineRunning);
	}

	@Test
	public void interruptedRequestIsAskedAgain() {
		IgoActivity activity = startAsking();
		PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		answer(activity, null);
		PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
		// A new request object with the same names shows the interrupted request was asked again,
		// not left pending.
		assertNotSame(first, again);
		assertArrayEquals(first.requestedPermissions, again.requestedPermissions);
	}

	/**
	 * Eight satellites, PRN 1 to 8; the first usedInFix are marked used, through the private field
	 * since GpsSatellite has no setter for it.
	 */
	private static List<GpsSatellite> satellites(int usedInFix) {
		List<GpsSatellite> sats = new ArrayList<GpsSatellite>();
		for (int prn = 1; prn <= 8; prn++) {
			GpsSatellite s = ReflectionHelpers.callConstructor(GpsSatellite.class, ClassParameter.from(int.class, prn));
			ReflectionHelpers.setField(s, "mUsedInFix", prn <= usedInFix);
			sats.add(s);
		}
		return sats;
	}

	@Test
	public void gpsHacksAccuracyRules() {
		ReflectionHelpers.setStaticField(GpsHacks.class, "hasNmea", false); // as before any GPGGA in this JVM
		GpsHacks.guessAccuracy(satellites(4));
		assertFalse(GpsHacks.getOvrHasAccuracy());
		// Four used satellites give no accuracy and five give 25 m, so the rule's threshold lies
		// between them.
		GpsHacks.guessAccuracy(satellites(5));
		assertTrue(GpsHacks.getOvrHasAccuracy());
		assertEquals(25f, GpsHacks.getOvrFlAccuracy(), 0);
		// not GPGGA, or too few fields: nothing taken
		assertFalse(GpsHacks.ovrAccuracyNmea("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
		// The sentence stops after the satellite count, before the later fields that carry the
		// accuracy, so it is refused.
		assertFalse(GpsHacks.ovrAccuracyNmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08"));
		assertFalse(GpsHacks.ovrAccuracyNmea("$GPGGA,123519,,,,,,00,,,M,,M,,*66")); // empty fix quality, before a fix
		assertEquals(25f, GpsHacks.getOvrFlAccuracy(), 0);
		// fix quality 0: no location
		assertTrue(GpsHacks.ovrAccuracyNmea("$GPGGA,123519,4807.038,N,01131.000,E,0,00,9.9,545.4,M,46.9,M,,*47"));
		assertFalse(GpsHacks.getOvrHasAccuracy());
		assertEquals(0f, GpsHacks.getOvrFlAccuracy(), 0);
		// after a GPGGA, satellite counts are no longer taken
		GpsHacks.guessAccuracy(satellites(6));
		assertFalse(GpsHacks.getOvrHasAccuracy());
		// Later tests in this JVM start as if no GPGGA had been seen.
		ReflectionHelpers.setStaticField(GpsHacks.class, "hasNmea", false);
	}

	@Test
	public void manufacturerIdIsValidWhenNotEmpty() {
		ManufacturerIDProvider id = ManufacturerIDProvider.getInstace();
		// The same instance on each call, so the ID set here stays for later callers.
		assertSame(id, ManufacturerIDProvider.getInstace());
		id.setID(null);
		assertFalse(id.isValid());
		id.setID("");
		assertFalse(id.isValid());
		id.setID("CYV-0042");
		assertTrue(id.isValid());
	}

	@Test
	public void networkStatusFunctorMapsTheActiveNetwork() throws Exception {
		// an engine an earlier test left running was stopped under this test's app: it could not unregister
		ReflectionHelpers.setStaticField(NetworkStatusReceiver.class, "registered", false);
		ActivityFunctorsTest.start();
		ConnectivityManager cm = (ConnectivityManager) Application.anApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each pair is an active network type and the status the functor must give for it.
		int[][] cases = { { ConnectivityManager.TYPE_ETHERNET, 3 },
				{ ConnectivityManager.TYPE_BLUETOOTH, 1 }, { ConnectivityManager.TYPE_MOBILE_MMS, 0 }, { -1, 0 } };
		for (int[] c : cases) {
			// -1: a Wi-Fi still connecting
			NetworkInfo.State state = c[0] < 0 ? NetworkInfo.State.CONNECTING : NetworkInfo.State.CONNECTED;
			// Math.max turns -1 into 1, TYPE_WIFI, which is set CONNECTING, so a network not yet
			// connected maps to 0.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, Math.max(c[0], 1), 0, true, state));
			assertEquals(c[1], AndroidGo.callFunctor("android.network.getCurrentStatus"));
		}
	}
}
