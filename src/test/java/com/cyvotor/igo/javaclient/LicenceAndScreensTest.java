/*
 * Tests the launcher's licence handling, the expansion-file download screen, the missing-card
 * screen and the alert screen. CheckedByTest skips the licence checker and records the loader
 * start, so startAllowed can bind a real ExpansionFileDownloaderService, start the activity and
 * call the stored licence callback with LICENSED itself. The download tests then feed progress or
 * start the service by hand and check the dashboard, status text and cellular-approval panel.
 * setUp fixes the device id, marks storage mounted and sets main expansion version 3, the number
 * in the obb name that expansionFilePresentNeedsNoDownload creates.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotor.igo.javaclient.googleplay.ExpansionFileDownloaderService;
import com.cyvotor.igo.javaclient.googleplay.IgoActivityGooglePlay;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndScreensTest {

	/** The launcher whose licence check is left to the test; records the engine load that startPrimo begins. */
	public static class CheckedByTest extends MainActivity {
		/**
		 * Set where the loader thread would start, so a test sees whether the launcher went on to
		 * load.
		 */
		boolean loaderStarted;
		/**
		 * Left empty, so no licence check runs; startAllowed answers the callback itself.
		 */
		@Override protected void setLicenseChecker(String deviceId) { }
		@Override protected void startLoaderThread() { loaderStarted = true; }
	}

	/**
	 * Application.anApplication is read when the test instance is created.
	 */
	private final Application app = Application.anApplication;
	/**
	 * Set up in startAllowed; startDownloadService passes it the start intent by hand.
	 */
	private ExpansionFileDownloaderService service;

	@Before
	public void setUp() {
		TestSupport.trapExit(true);
		// A fixed ANDROID_ID, so the launcher always reads the same device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be2d47086");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Main version 3 matches the main.3 obb name used below; the patch version is set to the
		// invalid marker.
		Config.play_main_exp_version = 3;
		Config.play_patch_exp_version = Config.PLAY_EXP_INVALID_VERSION;
	}

	@After
	public void tearDown() {
		TestSupport.trapExit(false);
		// Version 3 is static, so it is set back to the invalid marker after each test.
		Config.play_main_exp_version = Config.PLAY_EXP_INVALID_VERSION;
	}

	/**
	 * Makes a connected network of the given type the active one.
	 */
	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the launcher with the downloader bound, and lets its licence check answer LICENSED. */
	private CheckedByTest startAllowed() throws Exception {
		service = Robolectric.setupService(ExpansionFileDownloaderService.class);
		Intent bind = new Intent(app, ExpansionFileDownloaderService.class);
		// A bind to the service intent is answered with this service's own binder, so the activity
		// talks to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		TestSupport.grantPermissions();
		CheckedByTest activity = Robolectric.buildActivity(CheckedByTest.class).setup().get();
		// Reads the private callback from IgoActivityGooglePlay and answers LICENSED in place of a
		// licence server.
		Field callback = IgoActivityGooglePlay.class.getDeclaredField("mLicenseCheckerCallback");
		callback.setAccessible(true);
		((LicenseCheckerCallback) callback.get(activity)).allow(Policy.LICENSED);
		// Runs what the licence answer posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void startDownloadService() {
		Intent started;
		do {	// binding is listed too: the start is the one that carries the notification's intent
			started = shadowOf(app).getNextStartedService();
		} while (!started.hasExtra(DownloaderService.EXTRA_PENDING_INTENT));
		assertEquals(ExpansionFileDownloaderService.class.getName(), started.getComponent().getClassName());
		// The start intent goes to the service directly, with flags 0 and startId 1.
		service.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherRefusedByLicenceServerToastsAndFinishes() throws Exception {
		TestSupport.grantPermissions();
		// The plain MainActivity keeps its own licence check, which here ends in a refusal.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.await(() -> activity.isFinishing());
		assertEquals(app.getString(R.string.not_licensed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadScreenShowsDashboardProgressAndEndsUnlicensed() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		final CheckedByTest activity = startAllowed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		// Total 4 MiB, 1 MiB done, 90000 ms left, speed 2.048; the screen shows 25%, 1.00MB /
		// 4.00MB, 2.00 and 1:30.
		activity.onDownloadProgress(new DownloadProgressInfo(4 << 20, 1 << 20, 90000, 2.048f));
		assertEquals("25%", text(activity, R.id.progressAsPercentage));
		assertEquals("1.00MB / 4.00MB", text(activity, R.id.progressAsFraction));
		assertEquals(app.getString(R.string.kilobytes_per_second, "2.00"), text(activity, R.id.progressAverageSpeed));
		assertEquals(app.getString(R.string.time_remaining, "1:30"), text(activity, R.id.progressTimeRemaining));

		// Once the service runs, the status ends at the unlicensed failure, the dashboard hides
		// and the loader never starts.
		startDownloadService();
		final String unlicensed = app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);
		TestSupport.await(() -> unlicensed.equals(text(activity, R.id.statusText)));
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		assertFalse(activity.loaderStarted);
	}

	@Test
	public void pauseButtonFlipsAndAsksTheService() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		CheckedByTest activity = startAllowed();
		Button pause = activity.findViewById(R.id.pauseButton);
		// The button text flips at once; the paused status comes only after the looper runs the
		// service's reply.
		pause.performClick();
		assertEquals(app.getString(R.string.text_button_resume), pause.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request),
				text(activity, R.id.statusText));

		pause.performClick();
		assertEquals(app.getString(R.string.text_button_pause), pause.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// resumed over a mobile network, the service now waits for leave to use it
		assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
	}

	@Test
	public void cellularApprovalAndWifiSettings() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		final CheckedByTest activity = startAllowed();
		// On a mobile network the started service shows the cellular panel in place of the
		// dashboard.
		startDownloadService();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

		activity.findViewById(R.id.wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Approving cellular hides the panel, and the download then ends unlicensed, as on wifi.
		activity.findViewById(R.id.resumeOverCellular).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
		final String unlicensed = app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);
		TestSupport.await(() -> unlicensed.equals(text(activity, R.id.statusText)));
	}

	@Test
	public void expansionFilePresentNeedsNoDownload() throws Exception {
		// The main expansion file for version 3; with it present the launcher starts loading
		// behind a progress dialog and never inflates the dashboard.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + app.getPackageName() + "/main.3." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		assertTrue(obb.createNewFile());
		CheckedByTest activity = startAllowed();
		assertTrue(activity.loaderStarted);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(activity.findViewById(R.id.downloaderDashboard));
	}

	@Test
	public void missingSdCardShowsInsertScreenAndNotifiesOnce() throws Exception {
		// Storage is removed and a plain file sits where the data folder would go, so the folder
		// cannot be made and the launcher finishes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
		root.getParentFile().mkdirs();
		assertTrue(root.createNewFile());	// no folder can be made where the card would be
		assertTrue(TestSupport.startLicensed().get().isFinishing());

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals("com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT", shown.getAction());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification posted = shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD);
		assertNotNull(posted);
		// Showing the screen again leaves the same notification object, so no second one is
		// posted.
		InsertSDCard.show();
		assertSame(posted, shadowOf(nm).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));

		InsertSDCard screen = Robolectric.buildActivity(InsertSDCard.class, shown).setup().get();
		assertSame(screen, Application.getInsertSDCard());
		// An activity started with the CLEAR action removes the notification.
		Robolectric.buildActivity(InsertSDCard.class, new Intent("com.cyvotor.igo.javaclient.InsertSDCard.CLEAR")).setup();
		assertFalse(Application.isThereSDNotification());
	}

	@Test
	public void alertShowsLabelledButtonsAndAnswers() throws Exception {
		// Client id 7 and the answer action come back in the broadcast; the screen has 3 children,
		// the message first, and the child at index 2 is labelled No.
		app.alert("Traffic ahead. Reroute?", 7, "com.example.ALERT_ANSWER", 5, "Yes", "No", "", "Maybe");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The started intent resolves to the alert activity class.
		assertEquals(WarnerBrothers.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		WarnerBrothers alert = Robolectric.buildActivity(WarnerBrothers.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Traffic ahead. Reroute?", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals(3, layout.getChildCount());
		assertEquals("No", ((Button) layout.getChildAt(2)).getText().toString());

		layout.getChildAt(2).performClick();
		// The newest broadcast is the answer: its action, client id 7 and button 2.
		Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.example.ALERT_ANSWER", answer.getAction());
		assertEquals(7, answer.getIntExtra("ClientId", 0));
		assertEquals(2, answer.getIntExtra("Button", -1));
		assertTrue(alert.isFinishing());

		WarnerBrothers unanswered = Robolectric.buildActivity(WarnerBrothers.class, intent).setup().get();
		// An alert left unanswered finishes by itself after 5 seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(unanswered.isFinishing());
	}
}
