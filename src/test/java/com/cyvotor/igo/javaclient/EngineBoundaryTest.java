/*
 * Tests the boundary between the app and the engine: start-up behind the licence check up to the
 * intro screen, functors answered by name, the exit and destroy paths, and the default location
 * sent when there is none. Each test starts and ends with EngineStandIn reset and trapExit
 * toggled, and tearDown clears the static exitOnDestroy. startToIntro waits for a ProgramPhases
 * callback at INTROSCREEN and for the map view to have a parent before any test checks engine
 * calls.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;
import com.cyvotor.program.ProgramPhases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class EngineBoundaryTest {

	@Before
	public void setUp() {
		// Empties the engine call lists, so each test counts only its own calls.
		EngineStandIn.reset();
		TestSupport.trapExit(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		TestSupport.trapExit(false);
		EngineStandIn.reset();
		Application.exitOnDestroy = false;
	}

	/** Starts behind the licence check and waits until the engine reports the intro and the map view is content. */
	private static ActivityController<TestSupport.LicensedMainActivity> startToIntro() throws InterruptedException {
		ActivityController<TestSupport.LicensedMainActivity> controller = TestSupport.startLicensed();
		final AtomicBoolean intro = new AtomicBoolean();
		// The Runnable sets the flag once INTROSCREEN is reached; the await also needs the map
		// view to be set and to have a parent.
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.INTROSCREEN, false, () -> intro.set(true));
		await(() -> intro.get() && Application.getMapView() != null && Application.getMapView().asView().getParent() != null);
		return controller;
	}

	@Test
	public void startLoadsEngineBindsServiceRunsEngineAndShowsMapAtIntro() throws Exception {
		IgoActivity activity = startToIntro().get();

		assertTrue(Application.NNG_FullyLoaded);
		// Start-up calls reInit and startServerAfterMediaScan once each and leaves at least one
		// service bound.
		assertEquals(1, EngineStandIn.callsNamed("NNG.reInit").size());
		assertFalse(shadowOf(Application.anApplication).getBoundServiceConnections().isEmpty());
		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.startServerAfterMediaScan").size());
		assertTrue(ServerRunner.isEngineRunning());
		View mapView = Application.getMapView().asView();
		assertSame(activity.findViewById(android.R.id.content), mapView.getParent());
		// The newest dialog is the loading one, which is no longer showing at the intro.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertFalse(loading.isShowing());

		// a phase already passed runs its Runnable at once
		AtomicBoolean ran = new AtomicBoolean();
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, () -> ran.set(true));
		assertTrue(ran.get());
	}

	@Test
	public void functorsAnswerByNameThroughTheEngineEntry() throws Exception {
		IgoActivity activity = startToIntro().get();

		assertEquals(activity.getCurrentOrientation(), AndroidGo.callFunctor("android.getCurrentOrientation"));
		assertEquals(Application.anApplication.getDisplayDensityDpi(), AndroidGo.callFunctor("android.getdisplaydensity"));
		// getSurfaceSize answers with an OutArgs of three values, the first one positive.
		OutArgs size = (OutArgs) AndroidGo.callFunctor("android.getSurfaceSize");
		assertEquals(3, size.size());
		assertTrue((Integer) size.get(0) > 0);

		// the engine calls from its own thread; the title is set on the UI thread
		Thread engine = new Thread(() -> AndroidGo.callFunctor("android.activity.setTitle", "Route"));
		engine.start();
		engine.join();
		// join waits for the functor call, and the idle then runs what it posted to the main
		// looper, so the title is read only after that.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Route", activity.getTitle().toString());
		// the method is found by name and argument count; nothing else is called
		assertNull(AndroidGo.callFunctor("android.activity.setTitle", "a", "b"));
		assertNull(AndroidGo.callFunctor("android.no_such_functor"));
		assertEquals("Route", activity.getTitle().toString());
	}

	@Test
	public void exitStopsTheEngineAndFinishesTheActivity() throws Exception {
		ActivityController<TestSupport.LicensedMainActivity> controller = startToIntro();
		// The activity is finishing right after exit returns, before any wait.
		Application.exit(true); // the process ends, if at all, in onDestroy
		assertTrue(controller.get().isFinishing());
		// Waits up to 5000 ms, giving the engine time to stop before the checks below.
		ServerRunner.waitForWait(5000);

		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.stopServer").size());
		assertFalse(ServerRunner.isEngineRunning() || ServerRunner.isEngineStopping());
	}

	@Test
	public void destroyOnExitStopsTheEngineAndDropsTheFunctors() throws Exception {
		ActivityController<TestSupport.LicensedMainActivity> controller = startToIntro();
		// With exitOnDestroy set, destroying the activity stops the engine, unbinds the service
		// and drops the functors, so a later call answers null.
		Application.exitOnDestroy = true;
		controller.get().finish();
		controller.pause().stop().destroy();

		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.stopServer").size());
		assertFalse(ServerRunner.isEngineRunning() || ServerRunner.isEngineStopping());
		assertFalse(shadowOf(Application.anApplication).getUnboundServiceConnections().isEmpty());
		assertNull(AndroidGo.callFunctor("android.getdisplaydensity"));
	}

	@Test
	public void noLocationSendsConfigDefaultLocation() {
		// The defaults are static; finally sets them back to NaN even when the call throws.
		Config.default_latitude = 47.5;
		Config.default_longitude = 19.05;
		try {
			// A null location makes onLocationChanged send a Location built from these defaults.
			ServerRunner.onLocationChanged(null);
		} finally {
			Config.default_latitude = Double.NaN;
			Config.default_longitude = Double.NaN;
		}
		Location sent = (Location) EngineStandIn.callsNamed("ServerRunner.onLocationChanged").get(0)[0];
		assertEquals(47.5, sent.getLatitude(), 0);
		assertEquals(19.05, sent.getLongitude(), 0);
	}
}
