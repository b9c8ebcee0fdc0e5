/*
 * Hands the system shutdown broadcast on to Application.blockWhileExit through one shared
 * receiver, which register and unregister attach to and detach from the application context.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Passes system events on to the application: at shutdown the engine is closed before the
 * system goes down.
 */
public final class AndroidOSEventsBridge extends BroadcastReceiver implements IReceiver {
	private static final String logname = "AndroidOSEventsBridge";

	/**
	 * The one object register and unregister work on; unregistering it while it is not registered
	 * makes Android throw IllegalArgumentException.
	 */
	public static final AndroidOSEventsBridge instance = new AndroidOSEventsBridge();

	@Override
	public void register() {
		Application.anApplication.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN));
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D3(logname, "onReceive: " + intent.getAction());
		// Only shutdown passes the filter, but the action is still checked so any other intent
		// reaching here is ignored.
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			Application.blockWhileExit(true);
		}
	}
}
