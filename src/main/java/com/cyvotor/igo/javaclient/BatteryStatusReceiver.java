/*
 * Listens for battery broadcasts on the application context and reduces each one to a percentage
 * and a plugged flag for the engine call android.battery.set_status.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Tells the engine the battery charge in percent (-1 when unknown) and whether it is plugged in.
 */
public final class BatteryStatusReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "BatteryStatusReceiver";

	public static final BatteryStatusReceiver INSTANCE = new BatteryStatusReceiver();

	@Override
	public void register() {
		// The broadcast is sticky: the current status arrives right after registering.
		Application.anApplication.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// A missing scale counts as 100, so a bare level is taken as a percentage already.
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer division truncates, so level 2 of scale 3 gives 66; a missing level or a scale
		// of 0 gives -1 instead of dividing by zero.
		int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
		// Any nonzero plug source, such as AC or USB, counts as plugged.
		boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		DebugLogger.D5(logname, "battery: " + percent + "% plugged: " + plugged);
		AndroidGo.getInstance().callIgo("android.battery.set_status", null, percent, plugged);
	}
}
