/*
 * Reacts to storage media broadcasts that concern the configured card directory. Eject or bad
 * removal exits the application. Mounting reloads configuration and then, depending on settings
 * and how soon after boot it happens, starts the main service and the server in the background or
 * opens the activity in the foreground. register subscribes the shared instance to bad removal,
 * eject and mounted actions for file URIs, and unregister removes it.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.ServiceRunner;

import java.io.File;
import java.io.IOException;

/**
 * Broadcast receiver for MEDIA_* filters
 */
public final class MediaReceiver extends BroadcastReceiver implements IReceiver {

    private static final String logname = "MediaReceiver";

    /**
     * Shared instance, so register and unregister act on the same receiver object.
     */
    public static final MediaReceiver instance = new MediaReceiver();

    @Override
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        Application.anApplication.registerReceiver(this, filter);
    }

    @Override
    public void unregister() {
        Application.anApplication.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, intent.toString());

        final String action = intent.getAction();
        final Uri uri = intent.getData();

        // If there is no path or no configured card directory, the relevance filter is skipped and
        // the intent is always handled.
        String path = uri.getEncodedPath();
        if (path != null && Config.sdcardDir != null) {
            File incoming = new File(path);
            File mine = new File(Config.sdcardDir);
            try {
                String incomingPath = incoming.getCanonicalPath();
                String minePath = mine.getCanonicalPath();
                // The separator stops sibling-name matches: own "/mnt/sdcard2/igo/" does not start
                // with media "/mnt/sdcard/", so that media is ignored, while own
                // "/mnt/sdcard/igo/" does start with it, so it is handled.
                if (!(minePath + File.separator).startsWith(incomingPath + File.separator)) {
                    DebugLogger.D3(logname, "Irrelevant media, intent discarded. "
                            + "Received path='" + path + "' "
                            + "own path='" + Config.sdcardDir + "'.");
                    return;
                }
            } catch (IOException e) {
                // Canonicalisation failed, so the path test is skipped and the intent is treated
                // as relevant.
                DebugLogger.D3(logname, "IOException caught while checking intent.");
                // the intent is still handled below
            }
        }

        // SD card was ejected or removed -> exit
        if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
            DebugLogger.D3(logname, "SD card was removed. Exiting.");
            Application.exit(true);
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
	    // Configuration is reloaded before the card check and before the start_on_boot and
	    // start_on_insert_sdcard settings are read, so those reads see the values from the newly
	    // mounted media.
	    Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
            boolean startInBackground = false;

            if (Application.checkForSDCard(false) == false) {
                return;
            }

            long boot_time = Application.getBootTime();
            long current_time = SystemClock.elapsedRealtime();

            // Within this window after boot (compared directly with elapsedRealtime), a mount
            // counts as a boot-time mount; a boot time of -1 never counts.
            long wait_for_sdcard_on_boot = Config.getInt("android", "wait_for_sdcard_on_boot", Config.def_wait_for_sdcard_on_boot);

            // mounted shortly after boot: start without UI
            startInBackground = (boot_time != -1) && (boot_time + wait_for_sdcard_on_boot > current_time);

            // Example: boot time 10000, window 60000, now 50000 gives 70000 > 50000, so the
            // service starts without UI.
            if (startInBackground) {

                // START SERVER at background without UI
                if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {

                    DebugLogger.D3(logname, "starting in background");

                    // start main service
                    ServiceRunner runner = new ServiceRunner(Application.anApplication);
                    // The service is bound first; the server start is then deferred until the
                    // media scan completes.
                    runner.bindMainService(true);

                    // scan media files, after that server will be started
                    ServerRunner.startServerAfterMediaScan(true);
                } else
                    DebugLogger.D3(logname, "start_on_boot is disabled");
            } else if (Config.getBool("android", "start_on_insert_sdcard", true)) {

                DebugLogger.D3(logname, "starting in foreground");

                // start IGO activity
                IgoActivity.startInForeground(0);
            } else {
                DebugLogger.D3(logname, "start_on_insert_sdcard is disabled");
            }
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            // Media scanning starting. Mark in the app
            Application.setMediaScanning(true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            // Media scanning finished. Mark in the app
            Application.setMediaScanning(false);
        }
            

    }
}
