/*
 * Connects the Android framework with the native engine: the constructor publishes the instance in
 * a static field, onCreate checks permissions and seeds the screen size, and
 * registerApplicationFunctors lets native code call instance methods by name. Static accessors
 * hold shared objects such as the activity, map view, main service, TTS, HTTP helpers, sensors and
 * satellites, most of them guarded by one short-held lock and created on first use. Work meant for
 * the activity is queued until an activity is registered, then replayed on its UI thread. Other
 * helpers read /proc/meminfo, choose screen sizes from config, map the OS locale to language keys
 * from ini text, and handle exit and receiver registration.
 */
package com.cyvotor.igo.javaclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.receiver.MediaReceiver;
import com.cyvotor.igo.javaclient.receiver.NetworkStatusReceiver;
import com.cyvotor.igo.javaclient.receiver.PhoneIntentReceiver;
import com.cyvotor.igo.javaclient.receiver.SynctoolCommandReceiver;
import com.cyvotor.igo.javaclient.receiver.TimeReceiver;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most static helpers reach the context through anApplication, so they work only after the
 * framework has built this instance.
 */
public class Application extends android.app.Application {

	private static final String logname = "Application";

	/**
	 * Id of application icon which is in use all the time.
	 */
	public static final int APPICON_ID = R.drawable.appicon;

	/**
	 * Id of status bar icon. This ID is also used for notification.
	 */
	public static int STATUS_BAR_ICON_ID = R.drawable.sbicon;

	/**
	 * Id of notification when sdcard is missing.
	 */
	public static final int NOTIFY_ID_MISSING_SDCARD = 1;

	/**
	 * Id of notification when igo is running in background.
	 */
	public static final int NOTIFY_ID_RUNNING_IN_BACKGROUND = 2;

	/**
	 * Title resource of informational notifications.
	 */
	public static int NOTIF_INFO_TITLE_RES_ID = R.string.app_name;

	/**
	 * Indexes to the satellite data arrays
	 */
	public static final int SAT_PRN = 0;
	/**
	 * Offsets into each satellite's data, counted from SAT_PRN; SAT_DATA_COUNT is the number of
	 * offsets.
	 */
	public static final int SAT_USED = 1;
	public static final int SAT_SNR = 2;
	public static final int SAT_AZIMUTH = 3;
	public static final int SAT_ELEVATION = 4;
	public static final int SAT_DATA_COUNT = 5;

	/**
	 * Set by the constructor; every static method that needs a Context reads it, so it must not be
	 * cleared while the process runs.
	 */
	public static Application anApplication = null;
	/**
	 * Written by exit(); true means the engine is stopped instead of suspended.
	 */
	public static boolean exitOnDestroy = false;
	
	/**
	 * We have to make sure that
	 * SD card notification creates only once.
	 */
	private static boolean hasPendingSDNotification = false;

	// ~~~ Short time lock object ~~~
	private static final String shortLock =
			new String("shortLock: please DO NOT call any locking stuff under this lock!");

	/**
	 * Set by the native side through the onGuiSurfaceCreated functor and cleared by
	 * unregisterInterfaces; surface changes are forwarded to native code only while it is true.
	 */
	private boolean guiSurfaceCreated = false;

	// indicates that a surface is present
	private boolean surfacePresent = false;
	
	// indicates that onPermissionsGranted already called
	private boolean permissionGrantedCalled = false;

	// ~~~ Synchronization object for access to surface width and height ~~~
	private String surfaceSizeTransferLockObj = "surfaceSizeTransferLockObj";

	/**
	 * Seeded from the display by resetScreenSizes and overwritten by surfaceSizeChanged;
	 * getScreenSizes, getSurfaceSize and getDeviceDependentMaxMemory read these values.
	 */
	private int lastSurfaceHeight;
	private int lastSurfaceWidth;

	/**
	 * Written and read under shortLock through setIgoActivity and getIgoActivity.
	 */
	private static IgoActivity theIgoActivity = null;

	/**
	 * Commands waiting for an activity; both adding and draining synchronize on this Application
	 * instance, so one command cannot be added while the queue is being drained.
	 */
	private List<IActivityCommand> mActivityCommands = new ArrayList<IActivityCommand>();

	// ~~~ Main service ~~~
	private static MainService theMainService = null;
	/**
	 * A fresh String object, not an interned literal, used for both synchronization and
	 * wait/notify between setMainService and registerInterfaces.
	 */
	private static final String mainServiceLock = new String("mainServiceLock");

	/**
	 * Read and written under shortLock; createMapView fills it on first use.
	 */
	private static IMapView theMapView = null;

	// ~~~ Lock for creating the map view ~~~
	private static final String createMapViewLock = new String("createMapViewLock");	

	// ~~~ Text-To-Speech ~~~
	private static TTSSpeaker mTtsSpeaker = null; // Android TTS
	/**
	 * Created on the first getAudioManager call and cached under shortLock.
	 */
	private static AudioManager mAudioManager = null;    

	// ~~~ Automatic Speech Recognition ~~~
	private static ASRRecognizer mAsrRecognizer = null;

	// ~~~ Http communication ~~~
	private static HttpUtility httpUtility = null;
	/**
	 * Like httpUtility, created by its getter and closed and cleared by its drop method, so a
	 * later get builds a new one.
	 */
	private static AntHttpUtility antHttpUtility = null;
	/**
	 * The activity shown while the SD card is missing; checkForSDCard finishes it and clears this
	 * field once the card is present.
	 */
	private static InsertSDCard theInsertSDCard = null;

	/**
	 * -1 until setBootTime is called.
	 */
	private static long bootTime = -1;

	// reference to shut down sensors at exit
	private static SensorUtility theSensorUtility = null;

	// ~~~ Media scanning ~~~
	private static long mediascanning_timestamp = 0;
	/**
	 * A separate String object used only as the monitor for wait and notifyAll between
	 * setMediaScanning and waitMediaScanning.
	 */
	private static final String mediascanning_event = new String("MEDIA_SCANNER_FINISHED");

	/**
	 * Created on first use by getGeocoder without a lock.
	 */
	private static Geocoder theGeocoder = null;

	// ~~~ oslangcodes.ini hosting ~~~
	private static String savedOSLocale = null;
	/**
	 * null means the built-in ini has not been loaded yet; reInit sets it back to null so that
	 * locale2LanguageKey loads it again.
	 */
	private static String oslangcodes_ini_builtin = null;
	/**
	 * Empty when no external oslangcodes.ini was read; it is searched before the built-in text.
	 */
	private static String oslangcodes_ini_content = "";


	/**
	 * Satellite data array.
	 */
	private static int[] satellites = null;

	/**
	 * Whether the native side is fully loaded; if not, NNG.reInit() is called before use.
	 */
	public static volatile boolean NNG_FullyLoaded = false;

	/**
	 * Whether a message box should be shown when rebuilding the data directory fails.
	 */
	public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;

	/**
	 * Buffer, which contains content of full screen B.
	 */
	public static volatile int[] bufferB_ARGB8888 = null;

	public Application() {
		// Static methods reach the context through this field, so it is set as soon as the
		// framework builds the instance, before onCreate runs.
		anApplication = this;
	}

	/**
	 * Returns the package name; called from native code via functor.
	 */
	public String getAndroidPackageName() {
		// getPackageName comes from the Context, so it only has a value once the framework has
		// attached the base context.
		return this.getPackageName();
	}

	/**
	 * 	Register all functors, that will be called from C++
	 */
	public void registerApplicationFunctors() {
		// Each call binds a native name to the name of a public method on this instance; the
		// method is looked up by its string name, so renaming a target method or changing its
		// parameters breaks the binding without a compile error.
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
		androidGo.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
		androidGo.registerFunctor("android.display.get_multitouch_support", this, "getDisplayMultitouchSupport");
		androidGo.registerFunctor("android.activity.request_orientation", this, "requestActivityOrientation");
		androidGo.registerFunctor("android.getSurfaceSize", this, "getSurfaceSize");
		androidGo.registerFunctor("android.getDeviceDependentMaxMemory", this, "getDeviceDependentMaxMemory");
		androidGo.registerFunctor("android.onGuiSurfaceCreated", this, "onGuiSurfaceCreated");
		androidGo.registerFunctor("android.is_gles2_supported", this, "is_gles2_supported");
		androidGo.registerFunctor("android.startInForeground",this, "startMainActivityInForeground");
		androidGo.registerFunctor("android.sendCurrentTimeZone",this, "sendCurrentTimeZone");
		androidGo.registerFunctor("android.getPackageName",this, "getAndroidPackageName");
		androidGo.registerFunctor("android.setSleepMode", this, "setSleepMode");
		androidGo.registerFunctor("android.setShutdownBlock", this, "setShutdownBlock");
	}


	@Override
	public void onCreate() {
		// Logs before DebugLogger.init() runs on the next line.
		DebugLogger.D4(logname, "onCreate");

		DebugLogger.init();

		// A mismatch is only logged; startup carries on.
		if (!getPackageName().equals(Config.packageName)) {
			DebugLogger.D1(logname,
					"Config.packageName is invalid. getPackageName():" + getPackageName() + " Config.packageName:" + Config.packageName, null);
		}

		// If permissions are already granted, setup runs now; otherwise onPermissionsGranted does
		// nothing here.
		if (PermissionHandler.get().checkPermission(new PermissionHandler.PermissionOnStart())) {
			onPermissionsGranted();
		}

		// Fills lastSurfaceWidth and lastSurfaceHeight from the display, so size queries get real
		// values before any surface exists.
		resetScreenSizes();

		super.onCreate();
	}

	public void onPermissionsGranted() {
		DebugLogger.D3(logname, "onPermissionsGranted");

		// Setup runs only once; the flag is set at the very end, so a call that throws before that
		// point can run the setup again.
		if (permissionGrantedCalled) {
			DebugLogger.D5(logname, "onPermissionsGranted() permissionGrantedCalled");
			return;
		}
		
		/*
		 * IMPORTANT 1st step 
		 */
		Config.initialize();

		// Only the bundled sentinel is logged, which records which package build is installed.
		sentinelLog(getResources());

		// Passing false checks the card without posting a missing-card notification, but an
		// existing notification is still cancelled if the card is present.
		checkForSDCard(false);

		// getSoundStream reads this field, so it depends on this step having run.
		soundPlayer = Sound.getInstance();


		// Debug path: the order matters, because the native library must already be loaded before
		// the debugger attaches to this process's pid, and the old server is killed first so the
		// port is free.
		if (Config.getBool("debug", "gdb", Config.gdb)) {
			try {
				DebugLogger.D3(logname, "trying to start gdb");
				// 1. Unpack GDB server
				DataInstaller.unpackDebugger(getResources());

				// 2. Kill old debugger
				killOldDebugger();

				// 3. Preload native library. First run
				DebugLogger.D4(logname, "native load start");
				// The native library is loaded here only when it is not fully loaded yet.
				if (!NNG_FullyLoaded)
					NNG.reInit();
				DebugLogger.D4(logname, "native load done, waiting for debugger...");

				// 4. Start a new debugger process attaching to this application
				Runtime.getRuntime().exec(new String[] {
						Config.serverFolder + "gdbserver", ":1234", "--attach",
						"" + android.os.Process.myPid() });
				// Blocks this thread, by default for 60 000 ms, to give the debugger time to
				// attach before startup continues.
				Thread.sleep(Config.getInt("android", "wait_for_gdbserver", 60*1000));
				DebugLogger.D4(logname, "debugger wait done");
			} catch (Exception e) {
				// Any failure in the debug steps is only logged, so normal startup continues.
				DebugLogger.D3(logname, e.getMessage());
			}
		}		

		permissionGrantedCalled = true;

		DebugLogger.D3(logname, "onPermissionsGranted done");
	}

	public void onGuiSurfaceCreated() {
		// Called from native code through the android.onGuiSurfaceCreated functor; from then on
		// surface changes are passed to native code.
		guiSurfaceCreated = true;
	}

	private static Sound soundPlayer = null;

	/**
	 * Sets the system time zone from the given offset.
	 * @param offset_minutes signed offset in minutes, a negative value gives "GMT-hh:mm"
	 */
	public void sendCurrentTimeZone(int offset_minutes)
	{
		// Builds a "GMT±hh:mm" ID from signed minutes: for -330 the sign is '-', abs gives 330, h
		// = 5 and m = 30, so the result is "GMT-05:30".
		final char cMinus = '-';
		final char cPlus = '+';
		final String fmt = "GMT%c%02d:%02d";

		char cSign = offset_minutes < 0 ? cMinus : cPlus; 
		offset_minutes = Math.abs(offset_minutes);
		int h = offset_minutes / 60;
		int m = offset_minutes % 60;
		// Locale.US keeps the digits ASCII whatever the device locale is.
		String msg = String.format(Locale.US, fmt, cSign, h, m);
		DebugLogger.D3(logname, "Setting timeZone to \"" + msg + "\"" );
		((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).setTimeZone(msg);
	}

	/**
	 * From JNI: switch between sleep/cpu modes
	 */
	public void setSleepMode(boolean isInSleepMode) {
		// If no activity is registered, the request is dropped, not queued.
		IgoActivity activity = getIgoActivity();
		if (activity != null) {
			DebugLogger.D3(logname, "setSleepMode " + isInSleepMode + " igo: " + activity);
			activity.SetSleepMode(isInSleepMode);
		}
	}

	public void setShutdownBlock(boolean isShutdownBlocked) {
		DebugLogger.D3(logname, "setShutdownBlock " + isShutdownBlocked);
		// Passes the flag to ResumeHandler and keeps no state here.
		ResumeHandler.INSTANCE.setShutdownBlock(isShutdownBlocked);
	}

	public void surfaceSizeChanged(int w, int h) {
		// The size is always stored so that later getSurfaceSize calls see it, but it is sent to
		// native code only after the GUI surface was reported as created.
		synchronized (surfaceSizeTransferLockObj) {
			if (guiSurfaceCreated) {
				AndroidGo.getInstance().callIgoSync("android.surface_size_changed", w, h);
			}
			lastSurfaceWidth = w;
			lastSurfaceHeight = h;
			surfacePresent = true;
		}
	}

	public void surfaceDestroyed() {
		synchronized (surfaceSizeTransferLockObj) {		
			// Cleared before native code is told, so a getSurfaceSize that follows reports no
			// surface.
			surfacePresent = false;
			if (guiSurfaceCreated) {
				AndroidGo.getInstance().callIgoSync("android.surface_destroyed");
			}
		}
	}

	public void alert(final String message) {
		DebugLogger.D4(logname, "alert: " + message);

		// Starts the alert activity inside this package only; the message travels in EXTRA_TEXT.
		Intent intent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		intent.setPackage(Application.this.getPackageName());
		intent.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP |			// do not overwrite previous instance of same WarnerBros
				Intent.FLAG_ACTIVITY_NEW_TASK);				// show over other apps
		intent.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(intent);
	}

	/**
	 * Button labels are taken in order and stop at the first null or empty one; at most three
	 * become Button1..Button3, and NofUserButtons holds how many. For example, labels ("OK", "",
	 * "Retry") give one button.
	 */
	public void alert(String message, int clientId, String intent, int timeoutSec, String ... labels){		
		DebugLogger.D4(logname, "alert: " + message);

		Intent intentWB = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		intentWB.setPackage(Application.this.getPackageName());
		intentWB.setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP |			// do not overwrite previous instance of same WarnerBros
				Intent.FLAG_ACTIVITY_NEW_TASK);				// show over other apps

		intentWB.putExtra(Intent.EXTRA_TEXT, message);
		intentWB.putExtra("ClientId", clientId);
		intentWB.putExtra("Intent", intent);
		intentWB.putExtra("Timeout", timeoutSec);
		int lc = 0;
		for (String label : labels) {
			if (label == null || label.equals(""))	// no more labels
				break;
			else
				++lc;
			intentWB.putExtra("Button" + lc, label);
			// lc counts only the labels that were added, so the loop stops right after the third
			// one.
			if (lc == 3)		// reject more than 3 labels
				break;
		}
		intentWB.putExtra("NofUserButtons", lc);
		startActivity(intentWB);		
	}

	public void alert(int stringResourceID) {
		// Resolves the string resource and uses the single-message alert.
		alert(getResources().getString(stringResourceID));
	}

	/**
	 * Make sure the SD card is mounted properly.
	 * @param cause Whether a notification should be shown or not.
	 * @return Whether the SD card is mounted properly.
	 */
	public static synchronized boolean checkForSDCard(boolean cause) {
		// Counts as present if the configured SD directory exists or external storage is mounted;
		// an exception while checking leaves it false.
		boolean has_sdcard = false;
		try {
			has_sdcard = StreamUtility.isDirectory(Config.sdcardDir) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			DebugLogger.D2(logname, "checkForSDCard: unwanted exception", e);
		}

		if (!has_sdcard) {
			DebugLogger.D3(logname, "SD card missing: " + Config.sdcardDir );
			// With cause false a missing card is only logged and no notification is posted.
			if (cause) {
				showSDNotification(true);
			}
		} else {
			// When the card is present, any missing-card notification is cancelled and a waiting
			// InsertSDCard activity is finished.
			showSDNotification(false);
			if (getInsertSDCard() != null) {
				getInsertSDCard().finish();
				setInsertSDCard(null);
			}
		}
		return has_sdcard;
	}

	private static void showSDNotification(boolean show_notification) {
		NotificationManager notificationManager = (NotificationManager) anApplication
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Acts only when the wanted state differs from the recorded one, so repeated calls do not
		// post or cancel twice.
		if (isThereSDNotification() != show_notification) {
			if (show_notification) {
				String text = anApplication.getString(R.string.sdcard_missing);

				Intent intent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT");

				intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TOP | // do not recreate instance
						Intent.FLAG_FROM_BACKGROUND
						);

				// Tapping the notification opens the InsertSDCard activity, reusing an existing
				// instance.
				PendingIntent contentIntent = PendingIntent.getActivity(anApplication, 0, intent, 0);

				Notification notification = NotificationCreator.create(
						anApplication.getApplicationContext(),
						anApplication.getString(R.string.app_name),
						text,
						STATUS_BAR_ICON_ID,
						contentIntent);

				// The delete intent fires when the user dismisses the notification and starts the
				// CLEAR action of the same activity.
				Intent iinclear = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.CLEAR"); 
				iinclear.addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_FROM_BACKGROUND);
				notification.deleteIntent=PendingIntent.getActivity(anApplication,0,iinclear,0);
				// Clearing defaults turns off default sound, vibration and lights.
				notification.defaults = 0;

				notificationManager.notify(NOTIFY_ID_MISSING_SDCARD, notification);
			} else {
				notificationManager.cancel(NOTIFY_ID_MISSING_SDCARD);
			}
			// Records the new state: show true marks a notification as pending, show false marks
			// it cleared.
			setSDNotificationCleared(!show_notification);
		}
	}

	/**
	 * @return boolean - true if notification shown in status bar, false otherwise 
	 */
	public static synchronized boolean isThereSDNotification() {
		// Mirrors what showSDNotification last posted or cancelled, not what is currently in the
		// status bar.
		return hasPendingSDNotification;
	}

	public static synchronized void setSDNotificationCleared(boolean cleared) {
		hasPendingSDNotification = !cleared;
	}

	public void startMainActivityInForeground() {
		// Always passes 0 to IgoActivity.startInForeground.
		IgoActivity.startInForeground(0);
	}

	public void uiWantGpsListener(int use_listener) {
		DebugLogger.D5(logname, "uiWantGpsListener: " + use_listener);
		// Native code passes an int; any value other than 0 turns the listener on.
		ServerRunner.uiWantGpsListener(use_listener != 0);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void resetScreenSizes() {
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// 800x480 is kept only if reading the display throws.
		Point size = new Point(
				/* Default screen size in case we got an exception. */
				800,
				480
		);
		try {
			// Point-based getSize exists only from HONEYCOMB_MR2; older versions use the width and
			// height getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				windowManager.getDefaultDisplay().getSize(size);
			} else {
				size.x = windowManager.getDefaultDisplay().getWidth();
				size.y = windowManager.getDefaultDisplay().getHeight();
			}
		} catch (Exception e) {
			DebugLogger.D1(logname, "Could not get screen sizes", e);
		}
		// Overwrites any size already reported by surfaceSizeChanged.
		lastSurfaceWidth = size.x;
		lastSurfaceHeight = size.y;
	}

	/**
	 * @return object with correct screen sizes for fonts.cfg
	 */
	public ScreenSizes getScreenSizes()
	{
		// In "auto" mode the sizes come from the last surface size; otherwise rawdisplay/screen_xy
		// lists entries and the largest one that fits the display is chosen.
		ScreenSizes retval = new ScreenSizes();

		int cur_x = lastSurfaceWidth;
		int cur_y = lastSurfaceHeight;

		/*
		 * Sanity check: width and height must be even.
		 */
		if((cur_x % 2 != 0) || (cur_y % 2 != 0)){
			DebugLogger.D2(logname, "getScreenSizes: odd display size reported by getDisplayResolution(): (" + cur_x + "x" + cur_y + "), correcting");
			cur_x += (cur_x % 2 != 0) ? (2 - (cur_x % 2)) : 0;
			cur_y += (cur_y % 2 != 0) ? (2 - (cur_y % 2)) : 0;		
		}

		DebugLogger.D3(logname, String.format("getScreenSizes: Display: width=%d height=%d", cur_x, cur_y));

		int x = 0;
		int y = 0;
		int x2 = 0;
		int y2 = 0;

		String screen_xy = Config.getString("rawdisplay", "screen_xy", "auto");
		if (screen_xy.equalsIgnoreCase("auto"))
		{
			// This branch starts from lastSurfaceWidth and lastSurfaceHeight again, not from the
			// corrected cur_x and cur_y.
			x = lastSurfaceWidth;
			y = lastSurfaceHeight;

			/*
			 * Sanity check: width and height must be even.
			 */
			if((x % 2 != 0) || (y % 2 != 0)){
				DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(true): (" + x + "x" + y + "), correcting");
				x += (x % 2 != 0) ? (2 - (x % 2)) : 0;
				y += (y % 2 != 0) ? (2 - (y % 2)) : 0;		
			}

			// alternative orientation: width and height swapped
			x2 = lastSurfaceHeight;
			y2 = lastSurfaceWidth;
			/*
			 * Sanity check: width and height must be even.
			 */
			if((x2 % 2 != 0) || (y2 % 2 != 0)){
				DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(false): (" + x2 + "x" + y2 + "), correcting");
				x2 += (x2 % 2 != 0) ? (2 - (x2 % 2)) : 0;
				y2 += (y2 % 2 != 0) ? (2 - (y2 % 2)) : 0;		
			}
		}
		else
		{	
			long max = 0;
			// Keeps the current fullscreen setting unless an entry is chosen, since only a chosen
			// entry overwrites it.
			boolean use_status_bar = Config.fullscreen;

			boolean orientation_reversed = false;
			// Always compare as landscape
			if (cur_x < cur_y){
				// XOR swap with no temporary, so cur_x is the longer side: 800x1280 becomes
				// 1280x800.
				cur_x ^= cur_y; cur_y ^= cur_x; cur_x ^= cur_y;
				orientation_reversed = true;
			}

			String[] s_xy = screen_xy.split(",");
			// Each entry has the form minW_minH:primaryWxH/secondWxH with an optional
			// ":fullscreen"; group 7 always takes part, matching the empty string when the suffix
			// is missing, so equals is called on a real string.
			Pattern regexp = Pattern.compile("(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)");

			for (String s_xy1 : s_xy) {
				Matcher matcher = regexp.matcher(s_xy1);
				if (matcher.matches()) {
					int max1 = Integer.parseInt(matcher.group(1));
					int max2 = Integer.parseInt(matcher.group(2));
					long max_total = max1 * (long)max2;

					// An entry is taken when the landscape display is at least its minimum and its
					// minimum area is no smaller than the best so far. Example with a 1280x800
					// display and
					// "1024_600:800x480/480x800,1280_720:1280x720/720x1280:fullscreen": the first
					// entry is taken with area 614400, then the second replaces it with area
					// 921600, giving 1280x720 and fullscreen true.
					if (cur_x >= max1 && cur_y >= max2 && max_total >= max)
					{
						x = Integer.parseInt(matcher.group(3));
						y = Integer.parseInt(matcher.group(4));
						x2 = Integer.parseInt(matcher.group(5));
						y2 = Integer.parseInt(matcher.group(6));
						use_status_bar = matcher.group(7).equals(":fullscreen");
						max = max_total;
					}
					else
					{
						DebugLogger.D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)", cur_x, cur_y,  x,  y));
						// If nothing has been chosen yet and the display is smaller,
						// we choose the first entry.
						if (x == 0){
							DebugLogger.D2(logname, String.format("getScreenSizes: display was detected 0x0, choosing the first one" ));
							x = Integer.parseInt(matcher.group(3));
							y = Integer.parseInt(matcher.group(4));
							x2 = Integer.parseInt(matcher.group(5));
							y2 = Integer.parseInt(matcher.group(6));
							use_status_bar = matcher.group(7).equals(":fullscreen");
							DebugLogger.D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)", cur_x, cur_y,  max1,  max2));
							max = max_total;
						}
					}
				}
				else {
					// Entries that do not match the pattern are logged and skipped.
					DebugLogger.D2(logname, "getScreenSizes screen_xy entry: (" + s_xy1 +")");
				}
			}

			// The entries were compared as landscape, so for a portrait display the primary and
			// second sizes are swapped back: 1280x720 and 720x1280 become 720x1280 primary and
			// 1280x720 second.
			if (orientation_reversed) {
				x ^= x2; x2 ^= x; x ^= x2;
				y ^= y2; y2 ^= y; y ^= y2;
			}
			Config.fullscreen = use_status_bar;

			// Orientation counts as fixed when only one of the two sizes is given and it is not
			// square.
			retval.mOrientationIsFixed = (x2 == 0 && x != y) || (x == 0 && x2 != y2);
		}

		retval.mSize_x = x;
		retval.mSize_y = y;
		retval.mSize_x2 = x2;
		retval.mSize_y2 = y2;

		// A configured rawdisplay/orientation other than -1 also fixes the orientation, in either
		// mode.
		retval.mOrientationIsFixed |= (Config.getInt("rawdisplay", "orientation", -1) != -1);

		DebugLogger.D3(logname, String.format("getScreenSizes: %d,%d --> %d,%d %d,%d is_orientation_fixed: %b", cur_x, cur_y, x, y, x2, y2, retval.isOrientationFixed()));

		return retval;
	}

	/**
	 * Result of getScreenSizes: a primary size and a second size, either of which may be 0 when
	 * the chosen screen_xy entry leaves it out, plus whether the orientation is fixed.
	 */
	public final class ScreenSizes {
		public int mSize_x, mSize_y, mSize_x2, mSize_y2;
		boolean mOrientationIsFixed;

		/**
		 * The private constructor means only getScreenSizes creates instances.
		 */
		private ScreenSizes() {}

		public boolean isOrientationFixed() {
			return mOrientationIsFixed;
		}
	}

	public int getDisplayDensityDpi() {
		// Uses the system display metrics rather than this context's.
		return Resources.getSystem().getDisplayMetrics().densityDpi;
	}

	/**
	 * Codes returned to native code; they rise with the level of multitouch support.
	 */
	enum MultitouchSupport {
		None(0),
		Basic(1),
		Distinct(2),
		JazzHand(3);

		public final int code;
		MultitouchSupport(int code) {
			this.code = code;
		}
	}

	public int getDisplayMultitouchSupport() {
		final PackageManager packageManager = this.getPackageManager();
		// The strongest feature is checked first, so the first match decides the code.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
			return MultitouchSupport.JazzHand.code;
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
			return MultitouchSupport.Distinct.code;
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			return MultitouchSupport.Basic.code;
		return MultitouchSupport.None.code;
	}

	public OutArgs getSurfaceSize() {
		// Width, height and whether a surface is present, packed for the native caller of the
		// getSurfaceSize functor.
		return new OutArgs(lastSurfaceWidth, lastSurfaceHeight, surfacePresent);
	}

	/**
	 * @return device-dependent memory limit in bytes
	 */
	public int getDeviceDependentMaxMemory()
	{
		// total device memory
		float maxHeap = maxMemory();
		
		float referenceResolution = Config.getInt("gtmc", "reference_resolution", 800 * 480);
		float referenceMemory = Config.getInt("gtmc", "reference_memory", 512 * 1024 * 1024);
		
		// Every divisor and input must be positive; if any is not, the method returns -1 and no
		// limit is computed.
		if ((lastSurfaceWidth > 0) && (lastSurfaceHeight > 0) && (maxHeap > 0) && (referenceResolution > 0) && (referenceMemory > 0))
		{
			float resolutionMemory = Config.getInt("gtmc", "memory_per_resolution_ratio", 16 * 1024 * 1024);
			float memoryMemory = Config.getInt("gtmc", "memory_per_max_memory_ratio", 80 * 1024 * 1024);
			
			int dedicatedMemory = (int)
					(resolutionMemory * (lastSurfaceWidth * lastSurfaceHeight / referenceResolution)
							+ maxHeap / referenceMemory * memoryMemory);
			
			int memFinalLim = Config.getInt("gtmc", "max_memory_limit", 300 * 1024 * 1024);
			// don't return more than the configured limit
			return Math.min(dedicatedMemory, memFinalLim);
		}
		
		// invalid input, no limit computed
		return -1;
	}

	public boolean is_gles2_supported() {
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0.
		return ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
	
	public void requestActivityOrientation(final int orientation) {
		// Runs on the activity's UI thread, or waits in the queue until an activity is registered.
		runActivityCommand(new IActivityCommand() {
			@Override
			public void run(IgoActivity activity) {
				activity.requestOrientation(orientation);
			}
		});
	}

	/**
	 * One unit of work that needs the activity; runActivityCommand runs it on that activity's UI
	 * thread.
	 */
	interface IActivityCommand {
		void run(IgoActivity activity);
	}

	public static void setIgoActivity(IgoActivity activity, boolean runMapViewCommands) {
		// Only the assignment is under shortLock; the queued commands run after it is released,
		// because runActivityCommands takes the Application monitor and shortLock must not wrap
		// other locking.
		synchronized (shortLock) {
			theIgoActivity = activity;
		}

		// Run queued activity commands
		if (theIgoActivity != null && runMapViewCommands) {
			// Requires a non-null activity, which the check above ensures.
			anApplication.runActivityCommands(); // it does synchronized()
		}
	}

	public static IgoActivity getIgoActivity() {
		synchronized (shortLock) {
			return theIgoActivity;
		}
	}

	public synchronized void runActivityCommand(final IActivityCommand command) {
		// Holding this instance's monitor keeps the check-then-queue step from interleaving with
		// runActivityCommands draining the queue.
		final IgoActivity igoActivity = getIgoActivity();
		if (igoActivity != null) {
			igoActivity.runOnUiThread(new Runnable() {
				public void run() {
					command.run(igoActivity);
				}
			});
		} else {
			mActivityCommands.add(command);
		}
	}

	private synchronized void runActivityCommands() {
		final IgoActivity igoActivity = getIgoActivity();
		// The queue is copied and cleared under the lock, then the copy runs later on the UI
		// thread in the order the commands were added.
		final List<IActivityCommand> commands = new ArrayList<IActivityCommand>(mActivityCommands);
		mActivityCommands.clear();
		// Expects a registered activity; the only caller checks for one first.
		igoActivity.runOnUiThread(new Runnable() {
			public void run() {
				for (IActivityCommand command: commands)
					command.run(igoActivity);
			}
		});
	}

	public static void setMainService(MainService mainService) {
		synchronized (mainServiceLock) {
			theMainService = mainService;
			// Wakes registerInterfaces, which waits on this lock for the service.
			mainServiceLock.notify();
		}
	}

	public static void setMapView(IMapView mapView) {
		// Only stores the view; createMapView is what decides which kind is built.
		synchronized (shortLock) {
			DebugLogger.D5(logname, mapView == null?"setMapView NULL":"setMapView VALID");
			theMapView = mapView;
		}
	}

	/**
	 * Creates map view or retrieves previously created one.
	 * @return the map view
	 */
	public final IMapView createMapView() {
		// The lock makes concurrent first calls share one view instead of building two.
		synchronized(createMapViewLock) {
			IMapView mapView = getMapView();
			if (mapView == null) {
				// Check user's config preference
				String driver = Config.getString("rawdisplay", "driver", "").toUpperCase();				
				// if value is not specified or it contains GLES string,
				// and the hardware supports GLES2
				if ((driver.isEmpty() ||
						driver.contains("GLES")) && is_gles2_supported()
						)
					// then create corresponding object 
					mapView = new GLMapView(getApplicationContext());
				else
					// and build own drawing map view
					mapView = new MapView(getApplicationContext());			
				setMapView(mapView);
			}
			return mapView;
		}					
	}

	public static IMapView getMapView() {
		synchronized (shortLock) {
			return theMapView;
		}
	}


	/**
	 *  @return audio stream used by the sound player
	 */
	public static int getSoundStream() {

		synchronized (shortLock) {
			// soundPlayer is set in onPermissionsGranted, so this depends on that having run.
			return soundPlayer.mSoundStream;
		}
	};

	/**
	 *  Returns text to speech engine. It is important to keep the object alive between calls.
	 */
	public static TTSSpeaker getTTSSpeaker() {
		final TTSSpeaker created;
		synchronized (shortLock) {
			// Created once.
			if (mTtsSpeaker != null)
				return mTtsSpeaker;
			created = mTtsSpeaker = TTSSpeakerFactory.newInstance();
		}
		// The result handler is attached through runActivityCommand, so it is queued when no
		// activity exists yet. That takes the application's lock, so it runs outside shortLock.
		anApplication.runActivityCommand(new IActivityCommand() {
			public void run(IgoActivity activity) {
				activity.addActivityResultHandler(new TTSSupportedLangResultHandler(created));
			}
		});
		return created;
	}

	public static AudioManager getAudioManager() {
		synchronized (shortLock) {
			if (mAudioManager == null)
				mAudioManager = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
			return mAudioManager;
		}
	}


	public static ASRRecognizer getASRRecognizer() {
		// The recognizer is built on the UI thread. The call that starts creation still returns
		// null, and later calls return the instance once the posted work has run; with no activity
		// it stays null.
		if (mAsrRecognizer == null) {
			IgoActivity activity = getIgoActivity();
			if (activity == null) {
				return mAsrRecognizer;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mAsrRecognizer = new ASRRecognizer(getIgoActivity());
				}
			});
		}
		return mAsrRecognizer;
	}


	/**
	 * Tests whether TTS supports the given language and voice.
	 */
	public static int TTS_TestLanguageAndVoice(String language, String voice) {
		// 1 if the speaker accepts the language and voice pair, otherwise 0, for native callers;
		// creates the speaker if needed.
		return getTTSSpeaker().testLanguageAndVoice(language, voice) ? 1 : 0;
	}


	public static HttpUtility getHttpUtility() {
		synchronized (shortLock) {
			// Created once and shared until dropHttpUtility clears it.
			if (httpUtility == null) {
				httpUtility = new HttpUtility();
			}
			return httpUtility;
		}		
	}

	/**
	 * Close http utility but leave Application instance ready.
	 */
	public static void dropHttpUtility() {
		HttpUtility u = null;
		synchronized (shortLock) {
			// The field is swapped to null under the lock so that a new get builds a fresh
			// instance while the old one is closed.
			u = httpUtility;
			httpUtility = null;
		}
		// close outside the lock
		if (u != null) {
			u.close();
		}
	}

	public static AntHttpUtility getAntHttpUtility() {
		synchronized (shortLock) {
			// Same lazy, lock-guarded creation as getHttpUtility.
			if (antHttpUtility == null) {
				antHttpUtility = new AntHttpUtility();
			}
			return antHttpUtility;
		}		
	}

	/**
	 * Close AntHttpUtility but leave Application instance ready.
	 */
	public static void dropAntHttpUtility() {
		AntHttpUtility u = null;
		synchronized (shortLock) {
			// Same swap-then-close order as dropHttpUtility.
			u = antHttpUtility;
			antHttpUtility = null;
		}
		// close outside the lock
		if (u != null) {
			u.close();
		}
	}


	public static void setInsertSDCard(InsertSDCard sdcard) {
		synchronized (shortLock) {
			theInsertSDCard = sdcard;
		}
	}

	public static InsertSDCard getInsertSDCard() {
		synchronized (shortLock) {
			return theInsertSDCard;			
		}
	}

	public static void setBootTime(long time) {
		synchronized (shortLock) {
			// Guarded by shortLock like the other shared fields; -1 means it was never set.
			bootTime = time;
		}
	}

	public static long getBootTime() {
		synchronized (shortLock) {
			return bootTime;			
		}
	}

	/**
	 * Free system memory.<br>
	 * Warning - this call is slow, it reads /proc/meminfo file.
	 * @return free memory, bytes
	 */
	public static int freeMemory() {
		final int KB = 10; // KB to B
		InputStream is = null;
		try {
			// Reads MemFree from /proc/meminfo; if the read or the parse fails, the Java runtime's
			// free memory is returned instead.
			DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
			is = new FileInputStream("/proc/meminfo");
			byte[] freeMemInfo = StreamUtility.readInputStream(is, 2000);
			final String MemFreeRegex = "(?s).*MemFree:\\s+(\\d+).*";
			final String MemFreeReplace = "$1";
			// The (?s) regex swallows the whole file, so replaceFirst leaves only the MemFree
			// number in kB. "<< 10" multiplies it by 1024, e.g. 123456 kB becomes 126418944 bytes.
			// If the line is missing, parseLong throws and the JVM free memory is returned instead.
			return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(new String(freeMemInfo).replaceFirst(
					MemFreeRegex, MemFreeReplace)) << KB);
		} catch (Exception e) {
			// This value is the JVM heap's free memory, not the system's.
			DebugLogger.D2(logname, "/proc/meminfo", e);
			// fall back to the Java runtime value
			return (int)Runtime.getRuntime().freeMemory();
		} finally {
			// The stream is closed whether parsing worked or not; a close failure is only logged.
			if (is != null) {
				try {
				is.close();
				} catch (IOException e) {
					DebugLogger.D2(logname, "closing /proc/meminfo", e);
				}
			}
		}
	}

	/**
	 * @return Total system memory read from /proc/meminfo, 1 GB if it cannot be read.
	 */
	public static long maxMemory() {
		// Same parsing as freeMemory but for MemTotal, and not capped to int: 2097152 kB << 10
		// gives 2147483648 bytes.
		final int KB = 10;
		InputStream is = null;
		try {
			DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
			is = new FileInputStream("/proc/meminfo");
			byte[] maxMemInfo = StreamUtility.readInputStream(is, 2000);
			final String MemTotalRegex = "(?s).*MemTotal:\\s+(\\d+).*";
			final String MemTotalReplace = "$1";
			return Long.parseLong(new String(maxMemInfo).replaceFirst(
					MemTotalRegex, MemTotalReplace))
					<< KB;
		} catch (Exception e) {
			// 1024 * 1024 * 1024 = 1073741824 bytes, the fallback when /proc/meminfo cannot be
			// read or parsed.
			final long DEFAULT_MAX = 1024 * 1024 * 1024;
			DebugLogger.D2(logname,"/proc/meminfo; maxMemory set to 1 GB", e);
			return DEFAULT_MAX;
		} finally {
			if (is != null) {
				try {
				is.close();
				} catch (IOException e) {
					DebugLogger.D2(logname, "closing /proc/meminfo", e);
				}
			}
		}
	}

	public static void startSensors() {
		// The sensor helper is created only when gps/sensors_on is true.
		if(Config.getBool("gps", "sensors_on", false)){
			getSensorUtility().startSensors();			
		}
	}

	public static void stopSensors() {
		SensorUtility su;
		// Reads the reference under the lock without creating a helper, so stopping when nothing
		// was started does nothing.
		synchronized (shortLock) {
			su = theSensorUtility;
		}
		if (su != null) {
			su.stopSensors();
		}
	}

	private static SensorUtility getSensorUtility() {
		synchronized (shortLock) {
			// Created once under shortLock and reused by startSensors and stopSensors.
			if (theSensorUtility == null) {
				theSensorUtility = new SensorUtility();
			}
			return theSensorUtility;
		}
	}

	public static void setMediaScanning(boolean isScanning) {
		synchronized (shortLock) {
			// Holds the elapsed-realtime start of scanning, or 0 when scanning is not running.
			mediascanning_timestamp = isScanning 
					? SystemClock.elapsedRealtime()
							: 0;
		}
		// On media scanning finished event notify() may be called before wait()
		if (!isScanning) {
			synchronized(mediascanning_event) {
				mediascanning_event.notifyAll();
			}
		}
	}

	public static void waitMediaScanning() {
		long remaining_ms = 0;
		synchronized (shortLock) {
			long now = SystemClock.elapsedRealtime();
			if (mediascanning_timestamp > 0) {
				// Time left is start plus the timeout minus now: with the default 20000 ms and a
				// scan that started 5000 ms ago, this waits at most 15000 ms.
				remaining_ms = (mediascanning_timestamp + 
								Config.getInt("android", "mediascanning_timeout", 20000))
						- now;
			}
		}
		if (remaining_ms > 0) {
			synchronized(mediascanning_event) {
				try {
					// Returns early when setMediaScanning(false) calls notifyAll; an interrupt
					// just ends the wait.
					mediascanning_event.wait(remaining_ms);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static void setupAudioPath(AudioManager audioManager)
	{
		//default: use BT
		final int ANDROID_SETTING_BT_ROUTE = 16;
		// Nothing changes unless android/setup_audio_path is true.
		if (Config.getBool("android", "setup_audio_path", false)) {
			int bt_route = Config.getInt("android", "bt_route", ANDROID_SETTING_BT_ROUTE);
			// The defaults for SCO and speakerphone are bits masked out of the route value, and
			// each can be overridden by its own key.
			boolean bt_sco_on = Config.getBool("android", "bt_sco_on", 0 != (bt_route & 20));
			boolean speakerphone_on = Config.getBool("android", "speakerphone_on", 0 != (bt_route & 2));

			audioManager.setMode(AudioManager.MODE_NORMAL);

			DebugLogger.D5(logname, "SCO BT before: " + audioManager.isBluetoothScoOn());

			// SCO is started before being marked on, and stopped only after being marked off.
			if (bt_sco_on) {
				audioManager.startBluetoothSco();
			}
			audioManager.setBluetoothScoOn(bt_sco_on);
			if (!bt_sco_on) {
				audioManager.stopBluetoothSco();
			}
			DebugLogger.D5(logname, "SCO BT after: " + audioManager.isBluetoothScoOn());

			DebugLogger.D5(logname, "Speakerphone before: " + audioManager.isSpeakerphoneOn());
			// Set after the SCO step; before and after values are logged for comparison.
			audioManager.setSpeakerphoneOn(speakerphone_on);
			DebugLogger.D5(logname, "Speakerphone after: " + audioManager.isSpeakerphoneOn());
		}
	}

	public static Geocoder getGeocoder()
	{	
		// Created on first use and reused afterward; there is no lock around it.
		if (theGeocoder == null) {
			theGeocoder = new Geocoder(anApplication);
		}
		return theGeocoder;
	}

	/**
	 * Test if sentinel file from data installing matches sentinel.txt from server folder.
	 * @param resources to access assets on APK
	 * @return whether both sentinels match
	 */
	public static boolean sentinelMatch(Resources resources) {
		boolean rv = false;

		InputStream apk = null;
		InputStream server = null;
		try {
			// Load bundled sentinel resource
			apk = resources.openRawResource(R.raw.sentinel);

			// load server sentinel to compare with
			server = new FileInputStream(Config.serverFolder + "sentinel.txt");

			rv = StreamUtility.compareFiles(apk, server);
		}
		catch (FileNotFoundException e) {
			DebugLogger.D3(logname, "sentinelMatch: false");			
		}
		catch (Exception e) {
			DebugLogger.D1(logname, "sentinelMatch:", e);
		}
		finally {
			try {
				if (apk != null) {
					apk.close();
				}
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
				DebugLogger.D2(logname, e.getMessage());				
			}
		}
		return rv;		
	}

	/** Read the bundled sentinel.
	 * @return sentinel content
	 */
	public static String getSentinelInfo() throws Resources.NotFoundException, IOException {
		String rv = "";
		InputStream apk = null;

		try {
			// Load bundled sentinel resource
			apk = anApplication.getResources().openRawResource(R.raw.sentinel);
			// Reads the bundled sentinel as text, passing 4 * 1024 to readInputStream.
			rv = new String(StreamUtility.readInputStream(apk, 4 * 1024));
		}
		finally {
			// Read failures are left to the caller; only the stream is closed here.
			if (apk != null)
				apk.close();
		}

		return rv;
	}

	/**
	 * Log sentinel content to recognize which APK is installed.
	 */
	public static void sentinelLog(Resources resources) {
		try {
			// Any failure is logged instead of being thrown, so startup carries on.
			DebugLogger.D2(logname, "sentinelLog:\n" + Application.getSentinelInfo());
		}
		catch (Exception e) {
			DebugLogger.D2(logname, "sentinelLog: " + e);
		}
	}

	/**
	 * Test if OS Locale has changed since previous call of saveCurrentLocale().
	 * @return true locale was changed.
	 */
	public static boolean localeHasBeenChanged() {
		// Always false until saveCurrentLocale has stored a locale.
		return savedOSLocale != null && ! savedOSLocale.equals(getOSLocale());
	}

	/**
	 * Retrieve list of language keys from system locale
	 * @return comma separated list containing 1 or 2 items.<br>
	 * 
	 * First language key is mapped from the full system locale,
	 * the optional second one from its language part only.
	 * "english US" if none is found.
	 */
	public static String getOSLanguageKeys() {
		// Looks up the full locale first and then its language part: for "de_AT" it looks up
		// "de_AT", then "de", and joins whatever is found with a comma.
		String systemLocale = getOSLocale();
		String lang1 = locale2LanguageKey (systemLocale);
		String lang2 = null;
		// A locale without '_' gives only one lookup.
		int dash = systemLocale.indexOf('_');
		if (dash >= 0) {
			String OuterLevelLocaleStr = systemLocale.substring(0, dash);
			lang2 = locale2LanguageKey (OuterLevelLocaleStr);
		}

		if (lang1 != null) {
			if (lang2 != null) {
				lang1 += "," + lang2;
			}
		}
		else if (lang2 != null) {
			lang1 = lang2;
		}
		else {
			// Used only when neither lookup finds a key.
			lang1 = "english US";
		}
		DebugLogger.D5(logname, "getOSLanguageKeys: " + systemLocale + " => " + lang1);
		return lang1;
	}

	public static boolean saveCurrentLocale() {
		savedOSLocale = getOSLocale();
		return true;
	}

	public static String getOSLocale() {
		// Kept as "en_US" if the configuration's locale cannot be read.
		String defaultValue = "en_US";
		try {
			defaultValue = anApplication.getResources()
					.getConfiguration().locale.toString();
		} catch (Exception e) {
			DebugLogger.D2(logname, "Locale is not available, returning default");			
		}
		DebugLogger.D5(logname, "getOSLocale: " + defaultValue);
		return defaultValue;	
	}

	/**
	 * Convert OS locale to UI native language.<br>
	 * If content/config/oslangcodes.ini found,
	 * it is searched before the built-in oslangcodes.ini.
	 * @param systemLocale input to select language
	 * @return language in content/config/oslangcodes.ini or built-in oslangcodes.ini 
	 */
	private static String locale2LanguageKey(String systemLocale) {
		// Loaded once and cached until reInit; the native side is made ready first when it is not
		// fully loaded.
		if (oslangcodes_ini_builtin == null) {

			if (!NNG_FullyLoaded)
				NNG.reInit();
			// 1. load built-in
			try {
				oslangcodes_ini_builtin = StreamUtility.readFile(
						anApplication, R.raw.oslangcodes);
			} catch (Exception e) {
				DebugLogger.D1(logname, "locale2LanguageKey", e);
			}
			// 2. upload external
			try {
				// Cleared before reading, so a missing external file leaves it empty instead of
				// keeping old content.
				oslangcodes_ini_content = "";
				oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir + "content/config/oslangcodes.ini");
			}
			catch (Exception e) {
				DebugLogger.D5(logname, "locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
			}				
		}
		// Search order: content/... first.
		Pattern p = Pattern.compile("^\\s*aLanguage\\s*=\\s*(\"?)([^\"]*)\\1".replaceFirst("aLanguage", Pattern.quote(systemLocale).replace("\\", "\\\\")), Pattern.MULTILINE);
		String rv = null;
		// The external file is searched first, so its entries override the built-in ones.
		Matcher m = p.matcher(oslangcodes_ini_content);
		if (m.find()) {
			rv = m.group(2);
		}
		else {
			m = p.matcher(oslangcodes_ini_builtin);
			if (m.find())
				rv = m.group(2);

		}		
		DebugLogger.D5(logname, "locale2LanguageKey: " + systemLocale + " = " + rv);
		return rv;
	}

	public static void setSatellites(int[] newSatellites) {
		synchronized (shortLock) {
			// Stores the caller's array itself; listeners are told after the lock is released.
			satellites = newSatellites;
		}
		ServerRunner.onSatellitesChanged();
	}
	
	public static void clearSatellites(){
		synchronized (shortLock) {
			// An empty array rather than null, so getSatellites returns an empty copy.
			satellites = new int[0];
		}
		ServerRunner.onSatellitesChanged();	
	}

	public static int[] getSatellites() {
		synchronized (shortLock) {
			// Callers get their own copy, made under the lock, so later updates do not change it.
			int [] res = new int[satellites.length];
			System.arraycopy(satellites, 0, res, 0, satellites.length);
			return res;
		}
	}

	public static void logBuild() {
		final String BUILD = "Application:logBuild";
		DebugLogger.D3(BUILD, "BOARD = " + Build.BOARD);
		DebugLogger.D3(BUILD, "BRAND = " + Build.BRAND);
		DebugLogger.D3(BUILD, "DEVICE = " + Build.DEVICE);
		DebugLogger.D3(BUILD, "DISPLAY = " + Build.DISPLAY);
		DebugLogger.D3(BUILD, "FINGERPRINT = " + Build.FINGERPRINT);
		DebugLogger.D3(BUILD, "HOST = " + Build.HOST);
		DebugLogger.D3(BUILD, "ID = " + Build.ID);
		DebugLogger.D3(BUILD, "MODEL = " + Build.MODEL);
		DebugLogger.D3(BUILD, "PRODUCT = " + Build.PRODUCT);
		// SERIAL is logged only from GINGERBREAD up.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			DebugLogger.D3(BUILD, "SERIAL = " + Build.SERIAL);
		}
		DebugLogger.D3(BUILD, "TAGS = " + Build.TAGS);
		DebugLogger.D3(BUILD, "TIME = " + Build.TIME);
		DebugLogger.D3(BUILD, "TYPE = " + Build.TYPE);
		DebugLogger.D3(BUILD, "USER = " + Build.USER);
		DebugLogger.D3(BUILD, "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
		DebugLogger.D3(BUILD, "VERSION.RELEASE = " + Build.VERSION.RELEASE);
		DebugLogger.D3(BUILD, "VERSION.SDK = " + Build.VERSION.SDK_INT);
	}

	public static void reInit() {
		// remove possibly updated data
		oslangcodes_ini_builtin = null;
		oslangcodes_ini_content = "";
		Config.reload(Config.RELOAD_AT_REINIT);
		NNG.reInit();
	}

	public static void exit(boolean exitOnDestroy) {
		Application.exitOnDestroy = exitOnDestroy;
		if (exitOnDestroy) {
			// true stops the server; false only suspends it.
			ServerRunner.stopServer();
		} else {
			ServerRunner.suspendServer();
		}
		final IgoActivity ma = getIgoActivity();
		if (ma != null) {
			// finish must run on the UI thread; the message-box flag is reset at the same time.
			ma.runOnUiThread(new Runnable() {

				public void run() {
					ma.finish();	
					NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
				}
			});
		}
	}

	/**
	 * Exits and blocks until the engine reports that it has exited.
	 * @param exitOnDestroy
	 */
	public static void blockWhileExit(boolean exitOnDestroy) {
		DebugLogger.D3(logname, "Exiting iGO...");

		exit(exitOnDestroy);

		try {
			DebugLogger.D3(logname, "Blocking system shutdown until iGO has successfully exited.");
			// Waits for the engine to report STATUS_STOPPED, passing 800 to waitForEngineStatus;
			// an interrupt only logs and returns.
			ServerRunner.waitForEngineStatus(800, ServerRunner.STATUS_STOPPED);
			DebugLogger.D3(logname, "iGO closed successfully.");

		} catch (InterruptedException e) {
			DebugLogger.D3(logname, "Block interrupted.");
			e.printStackTrace();
		}
	}

	public static void dropServices(boolean in_thread) {
		if (in_thread) {
			DebugLogger.D5(logname, "dropServices: request queued");
			// With true, the work runs on a new thread named "dropServices", which calls this
			// method again with false.
			new Thread(new Runnable() {
				@Override
				public void run() {
					dropServices(false);
				}
			}, "dropServices").start();
		}
		else {
			DebugLogger.D5(logname, "dropServices: dropHttpUtility");
			// Both HTTP helpers are closed in turn; later getters create new ones.
			dropHttpUtility();
			DebugLogger.D5(logname, "dropServices: dropAntHttpUtility");
			dropAntHttpUtility();
		}
	}

	public static void debugSleep(int millis) {
		// Sleeps only when Config.debug is set.
		if (Config.debug)
		{
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {}
		}
	}
	
	private void killOldDebugger() {
		File procfs = new File("/proc");
        // The filter is used only for its side effect and always returns false, so no list is
        // built. Each numeric /proc entry's cmdline is read, its first NUL-terminated argument is
        // checked, and the process is killed if that argument ends with "gdbserver".
        procfs.listFiles(new FilenameFilter() {
            @Override
			public boolean accept(File dir, String name) {
                try {
                    // Non-numeric entries throw here and are skipped by the empty catch.
                    int pid = Integer.parseInt(name);
                    String cmdline = StreamUtility.readFile (new File(new File(dir, name), "cmdline").getPath());
                    int nul = cmdline.indexOf(0);
                    if (nul >= 0)
                    {
                    	cmdline = cmdline.substring(0, nul);
                    	if (cmdline.endsWith("gdbserver")) {
                    		DebugLogger.D2(logname, "killing old debugger. pid = " + pid);
                    		android.os.Process.killProcess(pid);
                    	}
                    }
                }
                catch (Exception e){
                    // ignore
                }
                return false;
            }
        });
	}

	/**
	 * Observers and receivers registered through this instance, so they can be unregistered
	 * together.
	 */
	private final ArrayList<IObserver> mContentObservers = new ArrayList<IObserver>();
	private final List<IReceiver> mReceivers = new ArrayList<IReceiver>();

	public final void registerInterfaces() {
		DebugLogger.D4(logname, "registerInterfaces()");

		// Functors are registered before waiting, so native calls can reach them as soon as
		// possible.
		registerApplicationFunctors();

		synchronized (mainServiceLock) {
			// Wait for the MainService instance.
			while (Application.theMainService == null) {
				try {
					DebugLogger.D3(logname, "registerInterfaces(): waiting for MainService");
					mainServiceLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			DebugLogger.D3(logname, "registerInterfaces(): MainService created");
		}

		// Read after the lock is released; the loop above has seen a non-null service.
		final MainService ms = Application.theMainService;
		if (ms != null) {
			ms.registerInterfaces();
		}
	}

	public final void unregisterInterfaces() {
		DebugLogger.D3(logname, "unregisterInterfaces()");

		// Cleared first, so surface events that come later are not forwarded to native code.
		guiSurfaceCreated = false;

		// Unregister observers, receivers and functors.
		anApplication.unregisterObservers(false);
		anApplication.unregisterReceivers(false);
		anApplication.unregisterFunctorCollections();
	}

	public final void registerObserver(IObserver iObserver) {
		ContentResolver contentResolver = getContentResolver();
		mContentObservers.add(iObserver);
		// Added to the list first, so unregisterObservers reaches it.
		iObserver.registerContentObserver(contentResolver);
	}

	public final void unregisterObservers(boolean delay) {
		ContentResolver contentResolver = getContentResolver();

		// The list is kept after unregistering.
		for (IObserver iObserver : mContentObservers) {
			iObserver.unregisterContentObserver(contentResolver);
		}
	}

	public final void registerReceiver(IReceiver iReceiver) {
		mReceivers.add(iReceiver);
		iReceiver.register();
	}

	public final void unregisterReceivers(boolean delay) {
		for (IReceiver receiver : mReceivers) {
			try {
				// Receivers that were never registered throw IllegalArgumentException, which is
				// ignored so the others are still unregistered.
				receiver.unregister();
			} catch (IllegalArgumentException ignored) {
				// Do not worry about not being registered.
			}
		}
	}

	public final void registerCommonReceivers() {
		// The network receiver is optional; the others are always registered.
		if (Config.getBool("android", "notify_network_status", Config.def_notify_network_status)) {
			registerReceiver(NetworkStatusReceiver.instance);
		}
		registerReceiver(PhoneIntentReceiver.instance);
		// The current phone state is processed right after registering, so it is known without
		// waiting for a broadcast.
		PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		registerReceiver(TimeReceiver.instance);
		registerReceiver(Sound.instance);
		registerReceiver(BatteryStatusReceiver.INSTANCE);
		registerReceiver(AndroidOSEventsBridge.instance);
		registerReceiver(MediaReceiver.instance);

		// Left out when running as synctool or toolbox.
		if (!Config.is_synctool && !Config.is_toolbox)
		{
			registerReceiver(SynctoolCommandReceiver.instance);
		}
	}

	public final void registerFunctorCollection(IFunctorCollection functorCollection) {
		functorCollection.registerFunctors();
	}

	public final void unregisterFunctorCollections() {
		// Unregisters all functors by destroying the AndroidGo instance, not one collection at a
		// time.
		AndroidGo.destroy();
	}
}
