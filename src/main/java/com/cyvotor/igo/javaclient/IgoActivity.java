/*
 * Hosts the map engine as the app's main Android activity and drives its startup, intent handling
 * and shutdown. onCreate keeps one live instance and asks for permissions. Once they are granted,
 * onPermissionsGranted sets window flags, waits for the SD card, reloads the config, fixes the
 * orientation and runs the pending recreated-listeners. startLoaderThread, when called, loads the
 * native layer off the UI thread, binds services, handles the pending intent under mIntentLock and
 * installs the map view. The engine reaches back through functors registered with AndroidGo and
 * through MessageBox, which blocks its caller until a managed dialog answers. onDestroy tears this
 * down and, depending on config, stops the engine or exits the process.
 */
package com.cyvotor.igo.javaclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.voice_recognition.GoogleVR;
import com.cyvotor.program.ProgramPhases;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class IgoActivity extends AppCompatActivity
                         implements PermissionHandler.PermissionRequestListener
{

	/**
	 * Extra put on every intent that reaches onNewIntent, which processes the intent itself; the
	 * loader thread sees the flag and does not process the same intent a second time.
	 */
	static final String 			     INTENT_HANDLED 					= "com.cyvotor.igo.javaclient.INTENT_HANDLED";
	/**
	 * Extra set by startInForegroundExtras. When processIntent sees it, it asks the keyguard to
	 * unlock about one second later.
	 */
	static final String			         INTENT_STARTLOCKS     				= "com.cyvotor.igo.javaclient.STARTLOCKS";

	private static final   String        logname 							= "IgoActivity";
	/**
	 * Copy-on-write because the loader thread adds processors while processIntent may be iterating
	 * on the UI thread. Processors are tried in insertion order.
	 */
	private List<IIntentProcesser>       mIntentProcessers 					= new CopyOnWriteArrayList<IIntentProcesser>();
	/**
	 * Keyed by request code, so registering a second handler for the same code replaces the first.
	 */
	private Map<Integer, IActivityResultHandler> mActivityResultHandlers   = new HashMap<Integer, IActivityResultHandler>();

	/**
	 * Static, so listeners registered on one instance outlive it and fire when the next instance
	 * reaches onPermissionsGranted. Each listener fires once and is then removed.
	 */
	private static List<OnActivityRecreatedListener> mOnRecreatedListeners = new ArrayList<OnActivityRecreatedListener>();
	/**
	 * Per instance. Each listener runs once in onDestroy, and the list is cleared afterwards.
	 */
	private List<OnActivityDestroyedListener>        mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();

	private final String shortLock                                         = new String("shortLock");
	private GoogleVR                                                       googleVR = null;

	/**
	 * Set by the first onDestroy call, so later calls only chain to super. It also ends the wait
	 * loop in MessageBox.
	 */
	private boolean                                                        destroyed = false;

	/**
	 * True when the screen sizes report a fixed orientation. setScreenSizes then sets the
	 * orientation once, and the lock, release and request methods below do nothing.
	 */
	private boolean                                                        mFixedOrientation = false;
	/**
	 * While true, requestOrientation only records the wanted value; releaseFixedOrientation
	 * applies it later.
	 */
	private boolean                                                        mOrientationLocked = false;

	/**
	 * When true, onDestroy never calls System.exit, whatever the config says.
	 */
	public  boolean                                                        mNoSystemExit = false;

	/**
	 * Latest Menu passed to onCreateOptionsMenu. The menu functors log and do nothing while it is
	 * null.
	 */
	protected Menu mMenu;

	public static String				EXTRA_IS_INTERNAL_EVENT = "com.cyvotor.igo.javaclient.extra.IS_INTERNAL_EVENT";

	/**
	 * Last intent delivered to onNewIntent; the loader thread prefers it over getIntent(). Written
	 * and read only while holding mIntentLock.
	 */
	private Intent 				    mLatestReceivedIntent  = null;
	/**
	 * Monitor that serializes onNewIntent with the loader thread's check of the pending intent.
	 */
	final String 					mIntentLock		  	   = "IntentLock";

	private ServiceRunner 			serviceRunner;

	// we try to avoid relying on single instance
	private static IgoActivity INSTANCE = null;

	/**
	 * Builds the ServiceRunner from Application.anApplication, so the application object must
	 * already be set when the system creates the activity.
	 */
	public IgoActivity()
	{
		DebugLogger.D5(logname, "IgoActivity");
		serviceRunner = new ServiceRunner(Application.anApplication);
	}

	public final void addIntentProcesser(IIntentProcesser ip) {
		mIntentProcessers.add(ip);
	}

	/**
	 * With processCurrentIntent, this one processor handles the activity's current intent at once.
	 * The other processors are not consulted, and the INTENT_HANDLED flag is not checked.
	 */
	public final void addIntentProcesser(IIntentProcesser ip, boolean processCurrentIntent) {
		addIntentProcesser(ip);
		if (processCurrentIntent) {
			Intent i = getIntent();
			if (ip.matchesIntent(i))
				ip.processIntent(i);
		}
	}

	public final void addActivityResultHandler(IActivityResultHandler arh) {
		mActivityResultHandlers.put(arh.getHandledRequestCode(), arh);
	}

	/** @deprecated */
	@Deprecated
	public final void registerObserver(IObserver o) {
		Application.anApplication.registerObserver(o);
	}

	/** @deprecated */
	@Deprecated
	public final void registerReceiver(IReceiver r) {
		Application.anApplication.registerReceiver(r);
	}

	/** @deprecated */
	@Deprecated
	protected final void registerCommonReceivers() {
		Application.anApplication.registerCommonReceivers();
	}

	/** @deprecated */
	@Deprecated
	public final void registerFunctorCollection(IFunctorCollection fc)
	{
		Application.anApplication.registerFunctorCollection(fc);
	}

	/** @deprecated */
	@Deprecated
	public final void unregisterReceivers(boolean callDeInit) {
		Application.anApplication.unregisterReceivers(callDeInit);
	}

	/** @deprecated */
	@Deprecated
	public final void unregisterObservers(boolean callDeInit) {
		Application.anApplication.unregisterObservers(callDeInit);
	}

	public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener l) {
		mOnDestroyedListeners.add(l);
	}

	/**
	 * The list is static: a listener added now runs at the next onPermissionsGranted of whichever
	 * instance reaches it first.
	 */
	public final void registerOnActivityRecreatedListener(OnActivityRecreatedListener l) {
		mOnRecreatedListeners.add(l);
	}

	protected final void setMapViewAsContentView()
	{
		// Posted to the UI thread because the loader thread calls this method, and views may only
		// be changed on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				final IMapView mv = Application.anApplication.createMapView();
				// detach the view from a previous parent before attaching it again
				View v = mv.asView();
				ViewParent oldv = v.getParent();
				// Android refuses to add a view that still has a parent and throws an
				// IllegalStateException, so any old parent must release it first.
				if (oldv != null && oldv instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) oldv;
					vg.removeView(v);
				}
				// there seems no better method of grabbing the
				// screen resolution than getting it from the config
				int x = Config.getInt("rawdisplay", "screen_x", 0);
				int y = Config.getInt("rawdisplay", "screen_y", 0);
				// Both config values must be non-zero, otherwise the view fills the window as is.
				// For example, screen_x=800 and screen_y=480 puts the map view into an 800x480
				// slot inside a LinearLayout, whatever the real display size.
				if (x != 0 && y != 0)
				{
					DebugLogger.D2(logname, "Overriding screen resolution using a linear layout: [ "+x+" x "+y+" ]");
					LinearLayout l = new LinearLayout(IgoActivity.this.getApplicationContext());
					l.addView(v, new ViewGroup.LayoutParams(x, y));
					IgoActivity.this.setContentView(l);
				}
				else {
					IgoActivity.this.setContentView(v);
				}
				// Gives the map focus so that key events go to it rather than to the layout.
				mv.getCommonInterface().requestFocus();
			}
		});
	}

	/**
	 * enabled=true lets the screen sleep by clearing FLAG_KEEP_SCREEN_ON; false keeps it on. The
	 * change is posted to the UI thread, where window flags must be changed.
	 */
	public void SetSleepMode(final boolean enabled)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (enabled)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DebugLogger.D4(logname, "onCreate");
		super.onCreate(savedInstanceState);
		// Keeps a single live instance: an older instance that was never destroyed is destroyed
		// here directly, and its destroyed flag makes the later system call a no-op.
		if (INSTANCE != null) {
			DebugLogger.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
			INSTANCE.onDestroy();
		}
		INSTANCE = this;
		// First registration with the second argument false; onPermissionsGranted registers again
		// with true once permissions are in place.
		Application.setIgoActivity(this, false);
		// Continues at once when permissions are already held; otherwise startup resumes in
		// onPermissionRequestGranted.
		askPermission(0);
	}

	protected void onPermissionsGranted() {
		DebugLogger.D3(logname, "permissions are granted");
		// Only logs; startup continues either way.
		if (!ServerRunner.isEngineRunning() && !ServerRunner.isEngineStarting())
			DebugLogger.D2(logname, "Trying to create an activity while the engine is not running or starting.");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Config.getBool("android", "dismiss_keyguard", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Sound.instance.init(this);

		// Resets the flag so a previous exit request does not leak into this instance. onDestroy
		// sets it again on a locale change.
		Application.exitOnDestroy = false;
		Flurry.InitFlurry(Application.anApplication);

		DebugLogger.D5(logname, "onPermissionsGranted:10");

		Application.setIgoActivity(this, true);

		DebugLogger.D5(logname, "onPermissionsGranted:20");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ResumeHandler.INSTANCE.start(this);

		// we need to ensure that the following "await_new_config" method call is made before loading the engine
		// at the end of method, that's because the new config file name is known only after this call
		Config.reload(Config.RELOAD_BEFORE_SD_READY);

		// Polls in steps of at most 500 ms, on the UI thread, until the card appears or the budget
		// runs out. For example, 1200 gives sleeps of 500, 500 and 200 ms. An interrupt only cuts
		// the current sleep short.
		int awaitSdcard = Config.getInt("android", "wait_for_sdcard_on_start", 0);
		if (awaitSdcard > 0) {
			DebugLogger.D3(logname, "waiting "+awaitSdcard+"ms for sdcard");
			while (awaitSdcard > 0 && !Application.checkForSDCard(false)) {
				final int timeSlot = Math.min(awaitSdcard, 500);
				awaitSdcard -= timeSlot;
				try {Thread.sleep(timeSlot);} catch(InterruptedException ex) {}
			}
		}

		// Still no card: the user is shown the insert prompt, the app exits, and none of the rest
		// of startup runs.
		if (!Application.checkForSDCard(false))
		{
			InsertSDCard.show();
			Application.exit(true);
			return;
		}

		DebugLogger.D5(logname, "onPermissionsGranted:100");

		registerFunctors();
		googleVR = new GoogleVR();

		// Runs before setScreenSizes assigns mFixedOrientation, so on a fresh instance the current
		// orientation is pinned for loading. onLoadingFinished releases it; a fixed orientation
		// set next takes precedence.
		lockCurrentOrientation();

		// This should be called after setting activity which WILL call onResume()
		setScreenSizes();

		if (Config.fullscreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DebugLogger.D5(logname, "onPermissionsGranted:200");

		// onActivityRecreated is always called from the UI thread, this guarantees that
		// we will not miss new listeners
		ArrayList<OnActivityRecreatedListener> local = new ArrayList<OnActivityRecreatedListener>(mOnRecreatedListeners);
		mOnRecreatedListeners.clear();
		for (OnActivityRecreatedListener l : local)
			l.onActivityRecreated(this);

		// onLoadingFinished(true) runs once the program reaches the intro-screen phase, which
		// hides the progress dialog and releases the orientation lock.
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.INTROSCREEN, false, new Runnable() {
			@Override
			public void run() {
				onLoadingFinished(true);
			}
		});

		// Start listener in case SDL has been set up.
		if (Config.getBool("sdl", "enabled", false)) {
			try {
				DebugLogger.D3(logname, "onPermissionsGranted: trying to start SdlService");
				// Looked up by name, so a missing class is only logged and startup goes on.
				Class<?> cls = Class.forName("com.cyvotor.igo.javaclient.sdl.SdlService");
				startService(new Intent(this, cls));
			} catch (ClassNotFoundException e) {
				DebugLogger.D2(logname, "onPermissionsGranted: could not start SdlService");
			}
		}
	}

	@Override
	public void onPermissionRequestGranted(int callerCode) {
		DebugLogger.D5(logname, "onPermissionRequestGranted");
		Application.anApplication.onPermissionsGranted();
		onPermissionsGranted();
	}

	@Override
	public void onPermissionRequestDenied(int callerCode, boolean critical) {
		if (critical) {
			DebugLogger.D3(logname, "critical permissions are not granted -> exit");
			Application.exit(true);
		}
	}

	@Override
	public void askPermission(int callerCode) {
		DebugLogger.D3(logname, "askPermission checkpermissions");

		// A false result means a request is pending, and the answer comes back through
		// onRequestPermissionsResult.
		if (!PermissionHandler.get().askPermission(new PermissionHandler.PermissionOnStart(), callerCode, this))
			DebugLogger.D3(logname, "Permissions are not granted yet");
		else
			onPermissionsGranted();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the system's answer to PermissionHandler, which resolves the pending request for
		// this listener.
		PermissionHandler.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Recomputes the screen sizes and decides whether the orientation is fixed. Only in that case
	 * does it set one: config 1 gives portrait, 0 landscape, any other value sensor. Without a
	 * config value, landscape is chosen when either size pair is wider than tall; for example,
	 * 800x480 gives landscape.
	 */
	private void setScreenSizes() {
		Application.anApplication.resetScreenSizes();
		Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
		mFixedOrientation = sizes.isOrientationFixed();

		if (mFixedOrientation) {
			int orientation;
			int configOrientation = Config.getInt("rawdisplay", "orientation", -1);
			if (configOrientation != -1)
			{
				switch (configOrientation)
				{
				case 1:                         // vertical
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					break;
				case 0:                         // horizontal
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					break;
				default:                        // anything else
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				}
			}
			else
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				if (sizes.mSize_x > sizes.mSize_y || sizes.mSize_x2 > sizes.mSize_y2)   // seems like a horizontal display
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			DebugLogger.D3(logname, "setScreenSizes() mFixedOrientation orientation:" + orientation);
			setRequestedOrientation(orientation);
		} else {
			DebugLogger.D3(logname, "setScreenSizes() !mFixedOrientation orientation:" + getCurrentOrientation());
		}
	}

	public void SetPlatformID()
	{
	}

	public String getDeviceId_2() {
		return null;
	}

	// 0 = landscape, 1 = portrait
	public int getCurrentOrientation() {
		// Anything that is not landscape, including square or undefined, counts as portrait (1).
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
	}

	protected void startLoaderThread()
	{
		// Native loading and service start block, so they run on a separate thread; UI work is
		// posted back through runOnUiThread.
		new Thread("LoaderThread") {
			public void run() {
				DebugLogger.D5(logname, "startLoaderThread:300.000");
				if (Config.is_synctool && Config.getBool("generic_synctool", "low_priority_loader_thread", false))
					android.os.Process.setThreadPriority(9);
				Application.logBuild();
				Application.getTTSSpeaker().create();
				NNG.reInit();
				// Load failure: the dialog is hidden and the orientation released before the app
				// exits.
				if (! Application.NNG_FullyLoaded) {
					onLoadingFinished(false);
					DebugLogger.D1("IgoActivity", "! NNG_FullyLoaded", new Exception("error loading NNG"));
					Application.exit(true);
				}
				else {
					ResumeHandler.INSTANCE.nativeLoaded();
					DebugLogger.D5(logname, "startLoaderThread:300.100");
					DebugLogger.D5(logname, "startLoaderThread:300.200");
					serviceRunner.bindMainService(true);
					DebugLogger.D5(logname, "startLoaderThread:300.300");
					ServerRunner.startServerAfterMediaScan(false);
					DebugLogger.D5(logname, "startLoaderThread:300.400");

					boolean geo_intents = Config.getBool("android", "enable_geo_intents", true);
					// With start_on_GCoor, the geo processor is registered before the launch
					// intent is processed, so its coordinates win. Otherwise the last known
					// location is sent first, and the geo processor is added only after the intent
					// was handled, further down.
					if (geo_intents && Config.start_on_GCoor) {
						// The position given in the google maps intent may be more accurate than the previous position.
						// Therefore we need to process this intent before sending the phone's previous position to NNG
						addIntentProcesser(new GeoIntentProcesser());
					}
					else {
						if (Config.useDefaultLocation()) {
							// In case a location is known from the last run, send it to the engine now.
							DebugLogger.D5(logname, "startLoaderThread:300.410");
							ServerRunner.onLocationChanged(null);
						}
					}

					DebugLogger.D5(logname, "startLoaderThread:300.500");
					// it's better call initOrientarion here after loading the native lib
					ServerRunner.setOrientation(getResources().getConfiguration().orientation);
					DebugLogger.D5(logname, "startLoaderThread:300.600");
					// Holding the lock stops onNewIntent from replacing mLatestReceivedIntent
					// during the check. An intent that came through onNewIntent carries
					// INTENT_HANDLED and is skipped, since it was processed there.
					synchronized (mIntentLock)
					{
						Intent intent = (mLatestReceivedIntent != null) ? mLatestReceivedIntent : getIntent();
						boolean isHandled = intent != null && intent.getBooleanExtra(INTENT_HANDLED, false);

						DebugLogger.D3(logname, String.format("StartloaderThread intent check: action = %s, handled = %b, flags = %d", intent.getAction(), isHandled, intent.getFlags()));
						if (intent != null && !isHandled && !processIntent(intent))
						{
							DebugLogger.D5(logname, "startLoaderThread:300.610");
						}
					}
					DebugLogger.D5(logname, "startLoaderThread:300.700");

					Application.setupAudioPath((AudioManager) Application.anApplication.getSystemService(AUDIO_SERVICE));
					DebugLogger.D5(logname, "startLoaderThread:300.800");

					// The map view is installed only after the intent and audio path are set up.
					setMapViewAsContentView();

					// Registered last, so this processor serves only intents that arrive later.
					if (geo_intents && !Config.start_on_GCoor) {
						// in case the user has disabled geo intent coordinate retrieval and
						// the displayed engine coordinate needs to be overwritten
						addIntentProcesser( new GeoIntentProcesser() );
					}
				}
			}
		}.start();
	}

	/**
	 * Both outcomes hide the progress dialog and release the orientation lock. onIgoStarted runs
	 * only on success with the intro already ended.
	 */
	protected void onLoadingFinished(boolean success) {
		hideLoadAnimation();
		releaseFixedOrientation();
		if (success && NNG.IsIntroEnded())
			onIgoStarted();
	}

	/**
	 * Empty hook for subclasses, called from onLoadingFinished.
	 */
	protected void onIgoStarted() {
	}

	@Override
	protected void onDestroy()
	{
		DebugLogger.D5(logname, "onDestroy");

		// A second call, such as the system's call after onCreate destroyed an old instance, does
		// only the framework part.
		if (destroyed) {
			DebugLogger.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
			super.onDestroy();
			return;
		}

		destroyed = true;

		// Wakes any MessageBox thread still waiting. It sees destroyed set, leaves its loop and
		// returns 0.
		for (Object l : mStuckWaiters) {
			DebugLogger.D4(logname, "onDestroy: releasing stuck dialog box");
			synchronized (l) { l.notify(); }
			DebugLogger.D5(logname, "onDestroy: released  stuck dialog box");
		}

		hideLoadAnimation();
		ResumeHandler.INSTANCE.stop();

		for (OnActivityDestroyedListener l : mOnDestroyedListeners)
			l.onActivityDestroyed(this);
		mOnDestroyedListeners.clear();

		// Deprecated forwards to the application, with true asking it to run de-init as well.
		unregisterReceivers(true);
		unregisterObservers(true);

		// Removes the background notification that onStop may have posted.
		showBGNotification(false);

		// Stop SDL service if active
		if (Config.getBool("sdl", "enabled", false)) {
			try {
				DebugLogger.D3(logname, "onDestroy: stopping SdlService");
				Class<?> cls = Class.forName("com.cyvotor.igo.javaclient.sdl.SdlService");
				stopService(new Intent(this, cls));
			} catch (ClassNotFoundException e) {
				DebugLogger.D2(logname, "onDestroy: could not stop SdlService");
			}
		}

		Application.setIgoActivity(null, false);

		// Location, NMEA, GPS and TTS are shut down only when the engine's life is tied to the
		// activity.
		if (Config.destroy_with_activity) {
			Application.anApplication.unregisterFunctorCollections();
			LocationListenerImpl.stopGpsLogPlayer();
			LocationListenerImpl.setLocationListenerBody(false);
			NmeaListenerImpl.setNmeaListenerBody(false);
			ServerRunner.setGpsListener(false);
			Application.getTTSSpeaker().destroy();
		}

		boolean localeHasBeenChanged = Application.localeHasBeenChanged();
		DebugLogger.D5(logname, "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + localeHasBeenChanged);
		// Recreation without finishing and without a locale change: the service is unbound without
		// stopping it, and the engine keeps running for the next instance.
		if (!isFinishing() && !localeHasBeenChanged) {
			DebugLogger.D5(logname, "onDestroy, but not finishing");
			serviceRunner.unbindMainService(false);
			super.onDestroy();
			// leave service running until engine shutdown
			INSTANCE = null;
			return;
		}

		DebugLogger.D5(logname, "onDestroy:200");
		// A locale change always takes the full exit path below.
		if (localeHasBeenChanged) Application.exitOnDestroy = true;
		// The engine is stopped only when an exit is requested and its life is tied to the
		// activity. If it is tied but no exit is requested, the service stays bound and nothing is
		// stopped.
		if (Application.exitOnDestroy && Config.destroy_with_activity)
		{
			DebugLogger.D5(logname, "onDestroy:300");
			ServerRunner.stopServer();
			DebugLogger.D5(logname, "onDestroy:400");
			serviceRunner.unbindMainService(true);
			DebugLogger.D5(logname, "onDestroy:500");
			// When configured, waits in ServerRunner.waitForWait for the engine to finish;
			// otherwise only warns if shutdown has not begun.
			if (Config.def_wait_for_engine_shutdown) {
				ServerRunner.waitForWait(-1L);
			}
			else {
				if (!ServerRunner.isEngineStopping()) {
					DebugLogger.D2(logname, "onDestroy: not waiting for, but expecting shutdown!");
				}
			}
		}
		else {
			if (!Config.destroy_with_activity) {
				serviceRunner.unbindMainService(false);
			}
		}
		DebugLogger.D5(logname, "onDestroy:600");
		super.onDestroy();
		DebugLogger.D5(logname, "onDestroy:700");
		// The process exits only if the subclass did not set mNoSystemExit, config allows it and
		// an exit was requested.
		if (!mNoSystemExit) {
			if (Config.getBool("android", "callSystemExit", Config.def_callSystemExit) && Application.exitOnDestroy) {
				DebugLogger.D5(logname, "Calling System.exit(0)");
				System.exit(0);
			}
		}
		INSTANCE = null;
		return;
	}

	@Override
	protected void onStart()
	{
		DebugLogger.D5(logname, "onStart called");
		super.onStart();
		// The background notification is shown while the activity is stopped and removed when it
		// is visible again.
		showBGNotification(false);
	}

	@Override
	protected void onRestart()
	{
		DebugLogger.D5(logname, "onRestart called");
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		DebugLogger.D5(logname, "onStop called");
		super.onStop();
		// Posted when the app leaves the foreground, unless config turns it off.
		showBGNotification(Config.getBool("android", "show_background_notification", true));
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		DebugLogger.D4(logname, "onNewIntent: " + intent);

		synchronized (mIntentLock)
		{
			// Marks the intent before storing it, so the loader thread will not process it again.
			intent.putExtra(INTENT_HANDLED, true);
			mLatestReceivedIntent = intent;

			DebugLogger.D4(logname, "onNewIntent");
			// Intents replayed from the recents list are not processed again, so their actions do
			// not repeat.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
			{
				processIntent(intent);
			}
			else {
				DebugLogger.D4(logname, "Activity was launched from history: don't process intent");
			}
			// Afterwards getIntent() returns this intent, matching mLatestReceivedIntent.
			setIntent(intent); // and store it for later use
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DebugLogger.D4(logname, "onResume called");
		// ResumeHandler tracks foreground state; MessageBox checks it before showing a dialog.
		ResumeHandler.INSTANCE.resumeCalled();
		DebugLogger.D4(logname, "onResume finished");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DebugLogger.D4(logname, "onPause called");
		ResumeHandler.INSTANCE.pauseCalled();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DebugLogger.D4(logname, "IgoActivity class onConfigurationChanged: " + newConfig);
		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: BEGIN");
		super.onConfigurationChanged(newConfig);  // This must be first, else 'this' is not (yet) 'the main activity', and hence getResources() will not return the actual device's orientation!!!
		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: MIDDLE");
		int orientation = newConfig.orientation; // contains either Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
		ServerRunner.setOrientation(orientation);
		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: END");
	}

	/**
	 * The first processor that matches and returns true handles the intent, and later processors
	 * are skipped. The STARTLOCKS handling runs whatever the result.
	 */
	protected boolean processIntent(Intent i)
	{
		DebugLogger.D3(logname, String.format("processIntent: %s, flags = %d, extras = %s", i.toString(), i.getFlags(), i.getExtras()));

		boolean b = false;
		for (IIntentProcesser ip : mIntentProcessers)
			if (ip.matchesIntent(i) && ip.processIntent(i)) {
				b = true;
				break;
			}

		if (i.getBooleanExtra(INTENT_STARTLOCKS, false))
		{
			// Waits one second on its own thread, then asks the keyguard to unlock on the UI
			// thread. An interrupt during the wait cancels it.
			new Thread("INTENT_STARTLOCKS") {
				@Override
				public void run() {
					try {
						// TODO: event driven?
						Thread.sleep(1000);
					} catch (InterruptedException ex) {return;}
					IgoActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							DebugLogger.D5(logname, "executing INTENT_STARTLOCKS");
							KeyguardManager km = (KeyguardManager)Application.anApplication.getSystemService(
									Context.KEYGUARD_SERVICE);
							km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
								@Override
								public void onKeyguardExitResult(boolean success) {
									DebugLogger.D4(logname, "onKeyguardExitResult: success = " + success);
								}
							});
							// onResume's not called; so, be sure nothing's broken
							ResumeHandler.INSTANCE.retest(1000);
						}
					});
				}
			}.start();
		}

		DebugLogger.D3(logname, String.format("processIntent success: %b", b));
		return b;
	}

	/**
	 * Non-null only while the loading dialog is showing.
	 */
	private ProgressDialog progressDialog = null;

	protected void showLoadAnimation()
	{
		// Skipped when the engine already runs. The message depends on whether
		// Application.sentinelMatch matches.
		if (ServerRunner.isEngineRunning()) return;

		progressDialog = new ProgressDialog(this);
		String message = getResources().getString(Application.sentinelMatch(getResources()) ? R.string.loading_motonav : R.string.installing_motonav);
		DebugLogger.D5(logname, "showLoadAnimation: " + message);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(IgoActivity.this);
		progressDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		progressDialog.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		progressDialog.show();
	}

	/**
	 * Repeated calls do nothing, because the field is cleared after the first dismiss.
	 */
	public void hideLoadAnimation()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			DebugLogger.D5(logname, "hideLoadAnimation done.");
		}
	}

	@Override
	public void onLowMemory() {
		DebugLogger.D3(logname, "onLowMemory");
		ServerRunner.onLowMemory();
	}


	/**
	 * Binds engine-side names to methods of this activity by method name, so renaming those
	 * methods breaks the binding. The four backgrounding functors are added only when
	 * register_functors is set.
	 */
	private void registerFunctors() {
		final AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.optionsMenu.clear", this, "clearOptionsMenu");
		androidGo.registerFunctor("android.optionsMenu.show", this, "showOptionsMenu");
		androidGo.registerFunctor("android.optionsMenu.hide", this, "hideOptionsMenu");
		androidGo.registerFunctor("android.optionsMenu.addItem", this, "addOptionsMenuItem");
		androidGo.registerFunctor("android.optionsMenu.setItemProperties", this, "setOptionsMenuItemProperties");
		androidGo.registerFunctor("android.activity.setTitle", this, "setTitleBarText");
		androidGo.registerFunctor("android.getCurrentOrientation", this, "getCurrentOrientation");

		if (Config.getBool("android", "register_functors", true)) {
			androidGo.registerFunctor("android.go_to_background", this, "goToBackground");
			androidGo.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
			androidGo.registerFunctor("android.goToHomeScreen", this, "goToHomeScreen");
			androidGo.registerFunctor("android.throwshutdownreasonexception", this, "throwShutdownReasonException");
		}
	}

	public void goToBackground() {
		DebugLogger.D5(logname, "goToBackground");
		// The config is read again at call time, so turning it off later disables the effect even
		// if the functor was registered.
		if (Config.getBool("android", "register_functors", true))
			moveTaskToBack(true);
	}

	public void uiMoveTaskToBack() {
		DebugLogger.D5(logname, "uiMoveTaskToBack");
		if (Config.getBool("android", "register_functors", true))
			moveTaskToBack(true);
	}

	public void goToHomeScreen() {
		DebugLogger.D5(logname, "goToHomeScreen");

		// Starts the launcher home screen in a new task. If no home activity exists, the failure
		// is ignored.
		Intent intentHome = new Intent(Intent.ACTION_MAIN);
		intentHome.addCategory(Intent.CATEGORY_HOME);
		intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intentHome);
		}
		catch (ActivityNotFoundException ignore) {}
	}

	/**
	 * Replaces the tag with both screen size pairs; for example, 800x480 and 480x800 give
	 * "<Resolution not supported: [800x480] [480x800]>". The exception is thrown on the UI thread,
	 * so it crashes the app with this text as its message.
	 */
	public void throwShutdownReasonException(String parsedARShutdownReason) {
		DebugLogger.D2(logname, "Throwing RuntimeException to include shoutdown reason into crash report.");

		Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
		final String extendedARShutdownReason = parsedARShutdownReason.replace("<resolutionnotsupported>",
				String.format("<Resolution not supported: [%dx%d] [%dx%d]>",
						sizes.mSize_x, sizes.mSize_y, sizes.mSize_x2, sizes.mSize_y2));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException(extendedARShutdownReason);
			}
		});
	}

	/**
	 * Result arrays of MessageBox calls now waiting, so that onDestroy can notify them.
	 */
	private Set<Object> mStuckWaiters = new CopyOnWriteArraySet<Object>();
	// Held by one MessageBox caller at a time, as the dialog fields and each managed dialog are shared.
	private final Object mMessageBoxLock = new Object();

	/* return values: 1 = ok, 2 = cancel, 3 = abort, 4 = retry, 5 = ignore */
	public int MessageBox(final String msg_in, final String ttl_in, int opts)
	{
		// Blocks the calling thread until the user answers, so it must not be called on the UI
		// thread, which has to run the dialog. A null title falls back to the app name.
		String msg = msg_in;
		String ttl;
		if (ttl_in == null)
			ttl = getResources().getString(R.string.app_name);
		else
			ttl = ttl_in;
		DebugLogger.D3(logname, "MessageBox: [" + ttl + "] " + msg);

		// opts 0 gives OK. Bit 2 wins over bit 1, so opts=3 gives ABORT/RETRY/IGNORE. A value with
		// neither bit, such as 4, is logged and returns 3 without showing anything.
		int dialog;
		if (opts == 0)
			dialog = DIALOG_OK;
		else if ((opts & 2) != 0) // show ABORT/RETRY/IGNORE
			dialog = DIALOG_ABORTRETRYIGNORE;
		else if ((opts & 1) != 0)
			dialog = DIALOG_OKCANCEL;
		else {
			DebugLogger.D2(logname, "MessageBox: mb_opts = " + opts);
			return 3;
		}

		// Returns 5 at once and does not wait.
		if (!ResumeHandler.INSTANCE.isResumed()) {
			// building an android 'dialog' works only if app is in foreground
			DebugLogger.D2(logname, "MessageBox can only be displayed if app is in foreground");
			return 5;
		}

		// A second caller waits here until the first box has returned.
		synchronized (mMessageBoxLock) {
			// 0 means no answer yet, because every answer code is 1 to 5.
			final int[] ret = new int[1];
			final int dialogId = dialog;
			final String titleCopy = ttl;
			runOnUiThread(new Runnable() {
				public void run() {
					// onCreateDialog reads these fields, so they must be set before showDialog.
					dialogMsg   = msg;
					dialogTitle = titleCopy;
					dialogRet   = ret;
					// Checked again on the UI thread, since the app may have paused after the
					// first check.
					if (ResumeHandler.INSTANCE.isResumed()) {
						DebugLogger.D5(logname, "MessageBox.showDialog");
						showDialog(dialogId);
					}
					else {
						DebugLogger.D2(logname, "MessageBox: [" + dialogTitle + "] " + dialogMsg);
						synchronized (ret) {
							// the dialog could not be shown
							ret[0] = 5;
							ret.notify();
						}
					}
				}
			});

			synchronized (ret) {
				try {
					// Registered so onDestroy can notify this lock and the thread does not wait
					// forever. An array equals only itself, so each call gets its own entry.
					mStuckWaiters.add(ret);
					// The UI runnable may already have set the result, before this wait began.
					while (ret[0] == 0 && !destroyed)
						ret.wait();
				} catch (InterruptedException ex) {
					// An interrupted caller gets 4 (retry) and no longer waits for the dialog.
					return 4;
				}
				finally {
					mStuckWaiters.remove(ret);
				}
				DebugLogger.D5(logname, "MessageBox returns " + ret[0]);
				return ret[0];
			}
		}
	}

	/**
	 * Same as above, with the message taken from a string resource.
	 */
	public int MessageBox(int mi_type, String ttl, int opts) {
		return MessageBox(getResources().getString(mi_type), ttl, opts);
	}

	/**
	 * Set by MessageBox right before showDialog and read by onCreateDialog. dialogRet is the array
	 * that endDialog fills and notifies.
	 */
	private String dialogMsg, dialogTitle;
	private int[] dialogRet;

	private static final int DIALOG_ABORTRETRYIGNORE = 1;
	private static final int DIALOG_OK               = 2;
	private static final int DIALOG_OKCANCEL         = 3;

	/**
	 * All three dialog kinds use the app icon.
	 */
	private static final int ICON_ABORTRETRYIGNORE   = R.drawable.appicon;
	private static final int ICON_OK                 = R.drawable.appicon;
	private static final int ICON_OKCANCEL           = R.drawable.appicon;

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		DebugLogger.D5(logname, "onCreateDialog");

		Dialog dlg;
		switch (id) {
			case DIALOG_ABORTRETRYIGNORE:
			{
				dlg = new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_ABORTRETRYIGNORE)
						.setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 3);
							}
						})
						.setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 4);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								endDialog(dialog, id, 5);
							}
						})
						.setPositiveButton("IGNORE", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 5);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			}
			break;

			case DIALOG_OK:
			{
				dlg = new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_OK)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								endDialog(dialog, id, 2);
							}
						})
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 1);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			}
			break;

			case DIALOG_OKCANCEL:
			{
				dlg = new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_OKCANCEL)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 1);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endDialog(dialog, id, 2);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								endDialog(dialog, id, 2);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			}
			break;

			default:
			{
				// Ids other than the three above go to the framework.
				dlg = super.onCreateDialog(id, args);
				break;
			}
		}
		return dlg;
	}

	/**
	 * Stores the answer and wakes the MessageBox thread waiting on the same array. removeDialog
	 * drops the cached dialog so the next showDialog builds a new one with new text.
	 */
	protected void endDialog(DialogInterface dialog, int id, int ret) {
		DebugLogger.D5(logname, "endDialog");
		synchronized (dialogRet) {
			dialogRet[0] = ret;
			dialogRet.notify();
		}
		removeDialog(id);
	}


	public static void startInForeground(int delay) {
		startInForegroundExtras(delay, null);
	}

	/**
	 * With a positive delay, a new thread sleeps and then repeats the call with delay 0 on the UI
	 * thread of the activity captured at call time, or directly if there was none. The system
	 * dialogs are closed, and MainActivity is started with STARTLOCKS so processIntent later
	 * unlocks the keyguard.
	 */
	public static void startInForegroundExtras(final int delay, final Bundle extras) {
		final IgoActivity igoActivity = Application.getIgoActivity();
		if (delay > 0)
		{
			new Thread() {
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
					if (igoActivity != null) {
						igoActivity.runOnUiThread(new Runnable() {
							public void run() {
								startInForegroundExtras(0, extras);
							}
						});
					} else
						startInForegroundExtras(0, extras);
				}
			}.start();
			return;
		}

		DebugLogger.D5(logname, "coming back really");
		Application.anApplication.sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, true));

		Intent mainActivity = null;
		try {
			// Looked up by name; if it is not found, only an error is logged.
			mainActivity = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.javaclient.MainActivity"));
		} catch (ClassNotFoundException e) {
			DebugLogger.D1(logname, "MainActivity not found", e);
		}

		mainActivity.setAction(Intent.ACTION_MAIN);
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		mainActivity.putExtra(IgoActivity.INTENT_STARTLOCKS, true);
		if (extras != null)
			mainActivity.putExtras(extras); // set extras if any
		PowerManager pm = (PowerManager) Application.anApplication.getSystemService(Context.POWER_SERVICE);
		DebugLogger.D5(logname, "Creating tmpWakeLock");
		// A bright-screen wake lock that also wakes the device, held only while startActivity
		// runs. ON_AFTER_RELEASE keeps the screen on for a while after release.
		PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO");
		DebugLogger.D5(logname, "Acquiring tmpWakeLock");
		tmpWakeLock.acquire();
		try {
			Application.anApplication.startActivity(mainActivity);
		} finally {
			tmpWakeLock.release();
			DebugLogger.D5(logname, "tmpWakeLock was released");
		}
	}

	/**
	 * show=true posts a notification only if no SD notification exists; otherwise, and for
	 * show=false, the notification is removed. With start_service_foreground, showing and hiding
	 * go to the service runner instead of the notification manager.
	 */
	private void showBGNotification(boolean show)
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (show && !Application.isThereSDNotification())
		{
			if (!Config.start_service_foreground) {

				final Context context = getApplicationContext();

				final String appName = getString( R.string.app_name );

				Intent notificationIntent = new Intent(this, getClass());
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Tapping the notification brings the existing task and instance to the front
				// instead of stacking a new one.
				notificationIntent.addFlags(Intent.FLAG_FROM_BACKGROUND
											                      | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
											                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
											                      | Intent.FLAG_ACTIVITY_NEW_TASK
											                      | Intent.FLAG_ACTIVITY_SINGLE_TOP
				);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				Notification notification = NotificationCreator.create( context, appName, "", Application.STATUS_BAR_ICON_ID, pendingIntent );

				// Ongoing and not clearable. Notifying with the same id replaces an earlier one,
				// and cancel removes it.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				nm.notify(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
			}
			else
				serviceRunner.showBGNotification(true);
		}
		else
		{
			if (!Config.start_service_foreground)
				nm.cancel(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND);
			else
				serviceRunner.showBGNotification(false);
		}
	}

	/**
	 * Pins the current orientation while still following the sensor within it, unless the
	 * orientation is fixed.
	 */
	public synchronized void lockCurrentOrientation()
	{
		if (!mFixedOrientation) {
			mOrientationLocked = true;
			setRequestedOrientation((getCurrentOrientation() == 1) ?
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT /* Portrait */ : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE /* Landscape */);
		}
	}

	public synchronized void releaseFixedOrientation()
	{
		if (!mFixedOrientation) {
			mOrientationLocked = false;
			// Applies the last requested orientation, which starts as UNSPECIFIED.
			requestOrientation(mRequestedOrientation);
		}
	}

	/**
	 * Last value passed to requestOrientation, applied at once or when the lock is released.
	 */
	private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public synchronized void requestOrientation(int reqOrientation)
	{
		if (!mFixedOrientation) {
			// Accepts only UNSPECIFIED (-1) through FULL_SENSOR (10). A value outside that range
			// is logged and ignored, and the stored request stays as it was.
			if (reqOrientation < ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || reqOrientation > ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
				DebugLogger.D1(logname, "", new IllegalArgumentException(
						String.format("orientation value: %d is out of range", reqOrientation)));
				return;
			}

			mRequestedOrientation = reqOrientation;
			// While locked, the value is only stored, and releaseFixedOrientation applies it.
			if (!mOrientationLocked) {
				setRequestedOrientation(mRequestedOrientation);
				ServerRunner.setOrientation(getCurrentOrientation());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Always keeps the newest Menu; a repeated creation also calls onMultipleCreateOptionsMenu
		// with it.
		if (mMenu == null)
			mMenu = menu;
		else
		{
			mMenu = menu;
			DebugLogger.D2(logname, "onCreateOptionsMenu() is called again! Using new Menu object.");
			onMultipleCreateOptionsMenu(menu);
		}
		return true;
	}

	/** The onMultipleCreateOptionsMenu() function is called if more than one native menu should be handled by our API */
	protected void onMultipleCreateOptionsMenu(Menu menu)
	{}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The item id is the position given by addOptionsMenuItem, so the engine receives the
		// index of the selected item.
		AndroidGo.getInstance().callUI("sc_on_options_menu_item_selected", null, id);
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		AndroidGo.getInstance().callUI("sc_on_options_menu_closed", null);
	}

	public class optionsMenuItem {
		String title = "";
		String icon = "";
		boolean enabled = true;
		boolean visible = true;
	}

	public void clearOptionsMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mMenu == null)
					DebugLogger.D2(logname, "clearOptionsMenu before mMenu was initialized.");
				else
					mMenu.clear();
			}
		});
	}

	public void addOptionsMenuItem(final String title, final String icon) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The new item's id and position are mMenu.size(), so ids count 0, 1, 2 and start
				// over after clearOptionsMenu.
				if (mMenu == null)
					DebugLogger.D2(logname, "addOptionsMenuItem before mMenu was initialized.");
				else
					mMenu.add(0, mMenu.size(), 0, title).setIcon(NNG.loadImageAsDrawable(icon));
			}
		});
	}

	public void setOptionsMenuItemProperties(final int index, final int enabled, final int visible)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (mMenu == null)
					DebugLogger.D2(logname, "setOptionsMenuItemProperties before mMenu was initialized.");
				else {
					// The index is the item's position in the menu. Any non-zero flag counts as
					// true.
					MenuItem mi = mMenu.getItem(index);
					mi.setVisible(visible == 0 ? false : true);
					mi.setEnabled(enabled == 0 ? false : true);
				}
			}
		});
	}

	public void showOptionsMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				openOptionsMenu();
			}
		});
	}

	public void hideOptionsMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				closeOptionsMenu();
			}
		});
	}

	public void setTitleBarText(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				IgoActivity.this.setTitle(text);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results whose request code has no registered handler are ignored.
		IActivityResultHandler handler = mActivityResultHandlers.get(requestCode);
		if (handler != null)
			handler.handleActivityResult(resultCode, data);
	}

	/**
	 * Null until onNewIntent has run once on this instance.
	 */
	protected Intent getLatestReceivedIntent() {
		return mLatestReceivedIntent;
	}

}
