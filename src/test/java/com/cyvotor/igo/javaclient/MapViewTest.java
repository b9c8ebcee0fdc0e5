/*
 * Tests how the map view is picked, sized and wired to the engine: the view the loader makes
 * content, surface size and surface-destroyed calls, touch and key forwarding, copying a painted
 * region of the engine's pixel buffer onto the view, a fixed size from sys.txt, and the GL view on
 * a GLES 2 host. startAndAwaitMapView waits until the view is attached and laid out with a nonzero
 * width. writeSysTxt writes the card's sys.txt and reloads the config; the loaded config outlives
 * the test, so tearDown writes the rawdisplay keys back to unset values before deleting the file.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/**
	 * Non-null once a test wrote sys.txt; tearDown uses it to restore the keys and delete the
	 * file.
	 */
	private File sysTxt;

	@Before
	public void setUp() {
		TestSupport.trapExit(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The map view is static on Application; clearing it keeps a view from an earlier test out
		// of this one.
		Application.setMapView(null);
		EngineStandIn.reset();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.trapExit(false);
		Application.setMapView(null);
		if (sysTxt != null) {
			// The layered config outlives the test: set the keys back to their "not set" values.
			writeSysTxt("[rawdisplay]\nscreen_x=0\nscreen_y=0\ndriver=\"\"\n");
			sysTxt.delete();
		}
	}

	/** The user's sys.txt on the card, read as the app reads it. */
	private void writeSysTxt(String text) throws Exception {
		sysTxt = new File(Config.sdcardDir, "sys.txt");
		sysTxt.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(sysTxt)) {
			w.write(text);
		}
		// Reloaded at once, so the next createMapView or start sees the new keys.
		Config.reload();
	}

	/** Starts behind the licence check and waits until the loader has set the map view as content. */
	private static IgoActivity startAndAwaitMapView() throws InterruptedException {
		IgoActivity activity = TestSupport.startLicensed().get();
		// A width above zero shows layout has run, so sizes and window positions can be read.
		TestSupport.await(() -> Application.getMapView() != null
				&& Application.getMapView().asView().isAttachedToWindow() && Application.getMapView().asView().getWidth() > 0);
		return activity;
	}

	private static View mapView() {
		return Application.getMapView().asView();
	}

	@Test
	public void loaderSetsTheMapViewCreateMapViewPicksAsContent() throws Exception {
		IgoActivity activity = startAndAwaitMapView();
		View v = mapView();
		assertTrue("no GLES 2 on this host: the view drawn without GL", v instanceof MapView);
		assertSame(v, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The view set as content also holds the focus, which the key test relies on.
		assertTrue(v.hasFocus());
	}

	@Test
	public void surfaceSizeReachesTheEngine() throws Exception {
		IgoActivity activity = startAndAwaitMapView();
		// After this call, setting the content again gives exactly one surface_destroyed and one
		// size change carrying the view's width and height.
		AndroidGo.callFunctor("android.onGuiSurfaceCreated");
		// a recreated activity sets the same view as its content again
		activity.setMapViewAsContentView();
		shadowOf(Looper.getMainLooper()).idle();
		View v = mapView();
		assertEquals(1, EngineStandIn.callsNamed("android.surface_destroyed").size());
		List<Object[]> sizes = EngineStandIn.callsNamed("android.surface_size_changed");
		assertEquals(1, sizes.size());
		assertArrayEquals(new Object[] { v.getWidth(), v.getHeight() }, sizes.get(0));
	}

	@Test
	public void touchAndKeyReachTheEngine() throws Exception {
		IgoActivity activity = startAndAwaitMapView();
		int[] at = new int[2];
		mapView().getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Positions are given in window space and reach the engine relative to the view: at+10,
		// at+20 arrives as 10, 20.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 20, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 12, at[1] + 21, 0));
		List<Object[]> mouse = EngineStandIn.callsNamed("android.mouse_event");
		assertEquals(2, mouse.size());
		assertArrayEquals(new Object[] { MotionEvent.ACTION_DOWN, 0, 10, 20 }, mouse.get(0));
		assertArrayEquals(new Object[] { MotionEvent.ACTION_UP, 0, 12, 21 }, mouse.get(1));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		// volume keys keep the system's handling
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Only DPAD_CENTER reaches key_down, once; the volume key does not reach the engine.
		List<Object[]> down = EngineStandIn.callsNamed("android.key_down");
		assertEquals(1, down.size());
		assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, down.get(0)[0]);
		assertEquals(1, EngineStandIn.callsNamed("android.key_up").size());
	}

	@Test
	public void paintCallbackPutsTheEnginesPixelsOnTheView() throws Exception {
		startAndAwaitMapView();
		IMapView mv = Application.getMapView();
		int w = mv.get_Width(), h = mv.get_Height();
		int[] buffer = new int[w * h];
		// The whole frame is red except a 4 × 5 block at x 2..5, y 3..7, indexed row by row with
		// stride w.
		Arrays.fill(buffer, 0xFFFF0000);
		for (int y = 3; y < 8; y++)
			for (int x = 2; x < 6; x++)
				buffer[y * w + x] = 0xFF336699;
		Application.bufferB_ARGB8888 = buffer;
		// Paints the region at x 2, y 3, width 4, height 5, so pixels (2,3) and (5,7) are the
		// block's corners.
		mv.onPaintCallback(2, 3, 4, 5, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shown = ((BitmapDrawable) mapView().getBackground()).getBitmap();
		assertEquals(0xFF336699, shown.getPixel(2, 3));
		assertEquals(0xFF336699, shown.getPixel(5, 7));
		// only the painted region is copied
		assertNotEquals(0xFFFF0000, shown.getPixel(6, 3));
		assertNotEquals(0xFFFF0000, shown.getPixel(2, 8));
	}

	@Test
	public void configuredScreenSizeGivesAFixedSizeLayout() throws Exception {
		// A 300 × 200 size from sys.txt puts the view in a LinearLayout at exactly that size.
		writeSysTxt("[rawdisplay]\nscreen_x=300\nscreen_y=200\n");
		startAndAwaitMapView();
		View v = mapView();
		assertTrue(v.getParent() instanceof LinearLayout);
		assertEquals(300, v.getWidth());
		assertEquals(200, v.getHeight());
	}

	@Test
	public void gles2HostGetsTheGLViewWhichFailsSoftlyWithoutEGL() throws Exception {
		Application app = Application.anApplication;
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// reqGlEsVersion 0x20000 is OpenGL ES 2.0, with the major version in the high 16 bits.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		// the user's driver choice in the card's sys.txt comes first
		writeSysTxt("[rawdisplay]\ndriver=\"SOFTWARE\"\n");
		// A quoted SOFTWARE driver gives a view without GL even on a GLES 2 host.
		assertFalse(app.createMapView() instanceof GLMapView);
		// Cleared, so the second createMapView starts again from the new config.
		Application.setMapView(null);
		writeSysTxt("[rawdisplay]\ndriver=GLES\n");
		IMapView mv = app.createMapView();
		assertTrue(mv instanceof GLMapView);
		// the host gives a surface of that size, but no EGL display
		((ShadowSurfaceView) Shadow.extract(mv.asView())).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
		// With no EGL display, creating buffers and starting a paint return false rather than
		// throwing, and the surface reads as invalid.
		assertFalse(mv.OpenGL_CreateBuffers());
		assertFalse(mv.BeginPaint());
		assertFalse(mv.isSurfaceValid());
	}
}
