/*
 * Listens for a broadcast, with an action scoped to the package, that carries a command string.
 * Only the exit command has an effect: it ends the application.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Commands from the synctool build, which updates the content: "exit" closes the navigation so
 * its files can be replaced.
 */
public final class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "SynctoolCommandReceiver";

	/**
	 * The package-name prefix keeps this action apart from other apps' actions.
	 */
	public static final String ACTION = Config.packageName + ".SYNCTOOL_COMMAND";
	public static final String EXTRA_COMMAND = "command";

	public static final SynctoolCommandReceiver instance = new SynctoolCommandReceiver();

	@Override
	public void register() {
		Application.anApplication.registerReceiver(this, new IntentFilter(ACTION));
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String command = intent.getStringExtra(EXTRA_COMMAND);
		DebugLogger.D3(logname, "command: " + command);
		// The comparison is exact and case-sensitive. Any other command, or none, is only logged.
		if ("exit".equals(command)) {
			Application.exit(true);
		}
	}
}
