/*
 * Robolectric tests of the functors the launcher activity registers with the engine, and of its
 * orientation locking, message boxes, activity results, new intents and background notification.
 * Each test starts the licensed Launcher through start(), which returns only after the engine is
 * running and loading has ended. The test then drives functors through AndroidGo.callFunctor or
 * activity methods, and checks the activity's state or the engine calls listed by
 * EngineStandIn.callsNamed. Work posted to the main looper runs only when idle() is called.
 * clean() runs before each test and cleanUp() after it.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.*;
import android.view.Menu;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.start.Host;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ActivityFunctorsTest {

	/** The licensed launcher. Android's showDialog asks onCreateDialog(id, args), Robolectric's onCreateDialog(id). */
	public static class Launcher extends TestSupport.LicensedMainActivity {
		/**
		 * Goes up on each openOptionsMenu and down on each closeOptionsMenu, so the show and hide
		 * functors can be checked.
		 */
		int menuShown = 0; // Robolectric opens no menu panel
		@Override
		protected Dialog onCreateDialog(int id) {
			return onCreateDialog(id, null);
		}

		@Override
		public void openOptionsMenu() {
			menuShown++;
		}

		@Override
		public void closeOptionsMenu() {
			menuShown--;
		}
	}

	private ActivityController<Launcher> controller;
	private IgoActivity activity;

	/** No engine, no functors, the card mounted, System.exit trapped. */
	static void clean() throws InterruptedException {
		EngineStandIn.reset();
		// Waits up to 5000 ms for an engine left by an earlier test to stop before AndroidGo is
		// destroyed.
		ServerRunner.waitForEngineStatus(5000, ServerRunner.STATUS_STOPPED);
		AndroidGo.destroy();
		TestSupport.trapExit(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The layered config outlives the test: neutral values for what these tests set. */
	static void cleanUp() throws Exception {
		TestSupport.trapExit(false);
		EngineStandIn.reset();
		// sysTxt reloads Config at once, so the next test starts from these values even though the
		// file is removed again.
		sysTxt("[android]\nregister_functors=1\nsetup_audio_path=0\nbt_route=16\n[rawdisplay]\nscreen_xy=auto\n"
				+ "[gtmc]\nmemory_per_max_memory_ratio=83886080\nmax_memory_limit=314572800\n");
	}

	@Before
	public void setUp() throws Exception {
		clean();
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sys.txt in the SD folder, read at once; the file and the folders made for it are removed, the values stay. */
	static void sysTxt(String text) throws Exception {
		Path dir = Path.of(Config.sdcardDir), made = Files.exists(dir) ? null : dir;
		// made ends as the topmost folder that did not exist yet, or null when dir already
		// existed; e.g. with only /a present and dir /a/b/c, made becomes /a/b.
		while (made != null && !Files.exists(made.getParent()))
			made = made.getParent();
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("sys.txt"), text);
		// Config.reload reads the file here, while it still exists.
		Config.reload();
		Files.delete(dir.resolve("sys.txt"));
		// Deletes from dir up to and including made, deepest first; in the example, /a/b/c and
		// then /a/b, stopping at /a. When made is null the loop does not run.
		for (Path d = dir; made != null && d.startsWith(made); d = d.getParent())
			Files.delete(d);
	}

	/** Starts the launcher behind the licence check; returns once the loader has ended and loading has finished. */
	static ActivityController<Launcher> start() throws InterruptedException {
		// Permissions and device setup come first, because setup() runs the activity through
		// onCreate and onResume at once.
		TestSupport.grantPermissions();
		Host.setUpDevice();
		ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
		// The engine starts on its own thread, so this polls for it instead of assuming it is up
		// once setup returns.
		await(ServerRunner::isEngineRunning);
		// A join on a thread that has already ended returns at once; each live loader gets up to
		// 10 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("LoaderThread"))
				t.join(10000);
		// the engine finishes loading as it reports its intro screen, then waits to be stopped
		await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t.getName().equals("ServerRunner") && t.getState() == Thread.State.WAITING));
		// Runs what the loader and the engine posted to the main looper before any test looks at
		// the activity.
		idle();
		return c;
	}

	private void startHere() throws InterruptedException {
		controller = start();
		activity = controller.get();
	}

	@Test
	public void optionsMenuFunctorsBuildTheMenuAndTellTheEngine() throws Exception {
		startHere();
		AndroidGo.callFunctor("android.optionsMenu.clear");
		AndroidGo.callFunctor("android.optionsMenu.addItem", "Route", "route.bmp");
		AndroidGo.callFunctor("android.optionsMenu.addItem", "Map", "map.bmp");
		// As the asserts below show, setItemProperties(1, 0, 0) leaves item 1 ("Map") disabled and
		// hidden, while item 0 stays enabled and visible.
		AndroidGo.callFunctor("android.optionsMenu.setItemProperties", 1, 0, 0);
		// The menu is read only after the main looper has run the functors' work.
		idle();
		Menu menu = activity.mMenu;
		assertEquals("Map", menu.getItem(1).getTitle().toString());
		assertTrue(menu.getItem(0).isEnabled() && menu.getItem(0).isVisible());
		assertFalse(menu.getItem(1).isEnabled() || menu.getItem(1).isVisible());
		// Even a hidden, disabled item reports its index to the engine when selected.
		activity.onOptionsItemSelected(menu.getItem(1));
		assertArrayEquals(new Object[] { 1 }, EngineStandIn.callsNamed("sc_on_options_menu_item_selected").get(0));

		AndroidGo.callFunctor("android.optionsMenu.show");
		idle();
		// show then hide returns the counter to 0.
		assertEquals(1, controller.get().menuShown);
		AndroidGo.callFunctor("android.optionsMenu.hide");
		idle();
		assertEquals(0, controller.get().menuShown);
		// onOptionsMenuClosed is called directly to check that it sends exactly one close to the
		// engine.
		activity.onOptionsMenuClosed(menu);
		assertEquals(1, EngineStandIn.callsNamed("sc_on_options_menu_closed").size());
		AndroidGo.callFunctor("android.optionsMenu.clear");
		idle();
		assertEquals(0, menu.size());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void landscapeReportsZeroAndLocksLandscape() throws Exception {
		startHere();
		// In landscape the functor answers 0, and the lock asks for sensor landscape, so either
		// landscape turn stays allowed.
		assertEquals(0, AndroidGo.callFunctor("android.getCurrentOrientation"));
		activity.lockCurrentOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void rotationKeepsTheActivityAndItsFunctorsAndTellsTheEngine() throws Exception {
		// the test launcher takes the configuration changes the manifest gives the launcher
		PackageManager pm = Application.anApplication.getPackageManager();
		// Without this entry Robolectric would recreate the activity on configurationChange and
		// assertSame below would fail.
		ActivityInfo info = new ActivityInfo(pm.getActivityInfo(new ComponentName(Application.anApplication, MainActivity.class), 0));
		info.name = Launcher.class.getName();
		shadowOf(pm).addOrUpdateActivity(info);
		startHere();
		// Only the reports after this count are checked, so the ones made during start do not
		// matter.
		int told = EngineStandIn.callsNamed("ServerRunner.setOrientation").size();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertSame(activity, controller.get());
		List<Object[]> orientations = EngineStandIn.callsNamed("ServerRunner.setOrientation");
		// 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT: one report for
		// each change, in order.
		assertArrayEquals(new Object[] { 2 }, orientations.get(told));
		assertArrayEquals(new Object[] { 1 }, orientations.get(told + 1));
		assertEquals(activity.getPackageName(), AndroidGo.callFunctor("android.getPackageName"));
	}

	@Test
	public void orientationIsFreeOnceLoadedAndRequestsWaitWhileLocked() throws Exception {
		startHere();
		// the lock taken at start is gone with the loading screen
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		int told = EngineStandIn.callsNamed("ServerRunner.setOrientation").size();
		// The functor's request is applied once the main looper runs, and it is reported to the
		// engine once.
		AndroidGo.callFunctor("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(told + 1, EngineStandIn.callsNamed("ServerRunner.setOrientation").size());

		activity.lockCurrentOrientation(); // portrait
		// While the lock holds, the request is kept back: sensor portrait stays and nothing new is
		// reported.
		activity.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(told + 1, EngineStandIn.callsNamed("ServerRunner.setOrientation").size());
		// Releasing the lock applies the request held back and reports it, which brings the count
		// to told + 2.
		activity.releaseFixedOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(told + 2, EngineStandIn.callsNamed("ServerRunner.setOrientation").size());
		activity.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR + 1); // out of range: dropped
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		// Locking again takes the current portrait orientation, not the reverse landscape that was
		// requested.
		activity.lockCurrentOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void backgroundHomeAndShutdownReasonFunctors() throws Exception {
		startHere();
		// go_to_background moves the task to the back, and goToHomeScreen starts an intent with
		// the home category.
		AndroidGo.callFunctor("android.go_to_background");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		shadowOf(activity).clearNextStartedActivities();
		AndroidGo.callFunctor("android.goToHomeScreen");
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// the reason names the screen sizes (auto: the surface and its turn); thrown on the UI thread
		Application.anApplication.surfaceSizeChanged(800, 480);
		// The functor runs on a thread of its own, as calls from the engine do, so the exception
		// is raised only when idle() runs the posted UI work. fail() is reached only if idle()
		// throws nothing.
		Thread engine = new Thread(() -> AndroidGo.callFunctor("android.throwshutdownreasonexception", "exit <resolutionnotsupported>"));
		engine.start();
		engine.join();
		try {
			idle();
			fail();
		} catch (RuntimeException e) {
			assertEquals("exit <Resolution not supported: [800x480] [480x800]>", e.getMessage());
		}
	}

	@Test
	public void registerFunctorsOffLeavesOutTheTaskFunctors() throws Exception {
		// With register_functors=0, getCurrentOrientation still answers (1 in this portrait
		// setup), but the background and home functors start nothing and move nothing.
		sysTxt("[android]\nregister_functors=0\n");
		startHere();
		assertEquals(1, AndroidGo.callFunctor("android.getCurrentOrientation"));
		shadowOf(activity).clearNextStartedActivities();
		AndroidGo.callFunctor("android.go_to_background");
		AndroidGo.callFunctor("android.goToHomeScreen");
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** MessageBox called from another thread, as the engine does; the button (0: cancel) pressed on the UI thread. */
	private int messageBox(int opts, int button) throws Exception {
		// -1 stays if MessageBox has not returned within the join below.
		AtomicInteger result = new AtomicInteger(-1);
		Thread t = new Thread(() -> result.set(activity.MessageBox("Route lost", null, opts)));
		t.start();
		// The caller waits inside MessageBox until the dialog is answered; the WAITING state shows
		// it has reached that point.
		await(() -> t.getState() == Thread.State.WAITING);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals("Route lost", shadowOf(dialog).getMessage().toString());
		// Button 0 cancels the dialog instead of pressing one of its buttons.
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		// Runs the click or cancel handling, which lets the waiting caller return.
		idle();
		t.join(5000);
		return result.get();
	}

	@Test
	public void messageBoxOkReturnsOne() throws Exception {
		startHere();
		assertEquals(1, messageBox(0, DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void messageBoxButtonsAndCancelGiveTheirCodes() throws Exception {
		startHere();
		// As asserted: opts 0 gives 2 on cancel. Opts 1 gives 2 for the negative button or cancel,
		// and with opts 3 the negative button gives 3. Opts 2 gives 4 for neutral and 5 for
		// positive or cancel.
		assertEquals(2, messageBox(0, 0));
		assertEquals(2, messageBox(1, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(2, messageBox(1, 0));
		assertEquals(3, messageBox(3, DialogInterface.BUTTON_NEGATIVE)); // bit 2 wins: abort/retry/ignore
		assertEquals(4, messageBox(2, DialogInterface.BUTTON_NEUTRAL));
		assertEquals(5, messageBox(2, DialogInterface.BUTTON_POSITIVE));
		assertEquals(5, messageBox(2, 0));
		// Called straight from the test thread with opts 4, MessageBox returns 3 without any
		// dialog being answered.
		assertEquals(3, activity.MessageBox("x", "t", 4));
		// Once the activity is paused, MessageBox returns 5 without waiting for a dialog.
		controller.pause();
		assertEquals(5, activity.MessageBox("x", "t", 0));
	}

	/** Paused after the caller's check but before the UI step, which ends before the caller waits: 5 (ignore). */
	@Test
	public void messageBoxPausedBeforeItsDialogReturnsIgnore() throws Exception {
		startHere();
		// ran opens when the posted UI step has been dispatched; sendMessageAtTime blocks on it.
		CountDownLatch ran = new CountDownLatch(1);
		Handler uiHandler = new Handler(Looper.getMainLooper()) { // a post returns once its action has run
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				boolean queued = super.sendMessageAtTime(msg, uptimeMillis);
				try {
					ran.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return queued;
			}

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				ran.countDown();
			}
		};
		// Replaces Activity's own mHandler so that runOnUiThread posts through the handler above.
		ReflectionHelpers.setField(Activity.class, activity, "mHandler", uiHandler);
		AtomicInteger result = new AtomicInteger(-1);
		Thread t = new Thread(() -> result.set(activity.MessageBox("Route lost", null, 0)));
		t.start();
		while (t.getState() != Thread.State.WAITING) // in runOnUiThread
			Thread.sleep(5);
		controller.pause();
		// The pause is already in place when idle() dispatches the queued step, which opens ran
		// and lets the caller's post return.
		idle();
		t.join(5000);
		assertEquals(5, result.get());
	}

	@Test
	public void messageBoxesFromTwoThreadsShowOneAfterTheOther() throws Exception {
		startHere();
		AtomicInteger first = new AtomicInteger(-1), second = new AtomicInteger(-1);
		// Both callers enter MessageBox at nearly the same time; b is held behind a until a's
		// dialog is answered.
		Thread a = new Thread(() -> first.set(activity.MessageBox("First", null, 0)));
		Thread b = new Thread(() -> second.set(activity.MessageBox("Second", null, 0)));
		a.start();
		await(() -> a.getState() == Thread.State.WAITING);
		b.start();
		// Either state shows that b has started and is held behind a.
		await(() -> b.getState() == Thread.State.BLOCKED || b.getState() == Thread.State.WAITING);
		for (Thread t : new Thread[] { a, b }) {
			// For b this waits until a has returned and b has reached its own dialog.
			await(() -> t.getState() == Thread.State.WAITING);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(t == a ? "First" : "Second", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			t.join(5000);
		}
		assertEquals(1, first.get());
		assertEquals(1, second.get());
	}

	@Test
	public void activityResultGoesToTheHandlerOfItsRequestCode() throws Exception {
		startHere();
		List<Object> got = new ArrayList<Object>();
		for (String name : new String[] { "first", "second" })
			activity.addActivityResultHandler(new IActivityResultHandler() {
				public int getHandledRequestCode() {
					return 5;
				}

				public void handleActivityResult(int resultCode, Intent data) {
					got.add(name + resultCode);
				}
			});
		// Code 5 is answered with result 7 and code 6 with result 8. Only "second7" arrives, so
		// code 6 finds no handler, and of the two handlers for code 5 only the second is called.
		for (int code = 5; code <= 6; code++) {
			Intent pick = new Intent("pick" + code);
			activity.startActivityForResult(pick, code);
			shadowOf(activity).receiveResult(pick, code + 2, null);
		}
		assertEquals(List.of("second7"), got);
	}

	@Test
	public void newIntentIsProcessedStoredAndStartlocksRetestsTheForeground() throws Exception {
		startHere();
		List<Intent> processed = new ArrayList<Intent>();
		activity.addIntentProcesser(new IIntentProcesser() {
			public boolean matchesIntent(Intent i) {
				return "show".equals(i.getAction());
			}

			public boolean processIntent(Intent i) {
				return processed.add(i);
			}
		});
		// An intent launched from history is not handed to the processers.
		controller.newIntent(new Intent("show").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		assertTrue(processed.isEmpty());
		// brought to the front without onResume: a second later the foreground state is taken from the focus
		controller.pause().windowFocusChanged(true);
		// An INTENT_STARTLOCKS intent is processed, marked INTENT_HANDLED and becomes the
		// activity's intent.
		controller.newIntent(new Intent("show").putExtra(IgoActivity.INTENT_STARTLOCKS, true));
		assertTrue(processed.get(0).getBooleanExtra(IgoActivity.INTENT_HANDLED, false));
		assertSame(processed.get(0), activity.getIntent());
		// Each poll moves the looper clock on by 100 ms, so the delayed foreground check comes due
		// without real waiting.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ResumeHandler.INSTANCE.isResumed();
		});
	}

	@Test
	public void startInForegroundBringsTheLauncherBack() throws Exception {
		startHere();
		ShadowApplication app = shadowOf(Application.anApplication);
		app.clearNextStartedActivities();
		// Besides starting MainActivity, the functor takes a wake lock that must be released
		// again, and its last broadcast carries the internal-event flag.
		AndroidGo.callFunctor("android.startInForeground");
		Intent started = app.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(IgoActivity.INTENT_STARTLOCKS, false));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Intent> sent = app.getBroadcastIntents();
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, false));
		// after a delay, with extras
		Bundle extras = new Bundle();
		extras.putString("route", "home");
		// With a 50 ms delay, nothing is started at once; the extras travel on the intent that
		// follows.
		IgoActivity.startInForegroundExtras(50, extras);
		assertNull(app.peekNextStartedActivity());
		await(() -> app.peekNextStartedActivity() != null);
		assertEquals("home", app.getNextStartedActivity().getStringExtra("route"));
	}

	@Test
	public void backgroundNotificationOnStopIsCancelledOnStart() throws Exception {
		startHere();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Stopping posts the background notification as ongoing and not clearable; restart removes
		// it.
		controller.pause().stop();
		Notification n = shadowOf(nm).getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND);
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags);
		controller.restart();
		assertNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
		// none while the SD-card notification is up
		Application.setSDNotificationCleared(false);
		// The finally restores the SD-card flag even if stop throws, so later tests do not inherit
		// it.
		try {
			controller.stop();
		} finally {
			Application.setSDNotificationCleared(true);
		}
		assertNull(shadowOf(nm).getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
	}

	@Test
	public void lowMemoryReachesTheEngine() throws Exception {
		startHere();
		activity.onLowMemory();
		// onLowMemory reaches the engine exactly once.
		assertEquals(1, EngineStandIn.callsNamed("ServerRunner.onLowMemory").size());
	}
}
