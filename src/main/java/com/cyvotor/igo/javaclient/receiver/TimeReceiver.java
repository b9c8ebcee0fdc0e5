package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.TimeZone;

/**
 * Tells the engine when the clock or the time zone changes, with the zone's current offset in
 * minutes (the unit of "android.sendCurrentTimeZone").
 */
public final class TimeReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "TimeReceiver";

	public static final TimeReceiver instance = new TimeReceiver();

	@Override
	public void register() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		Application.anApplication.registerReceiver(this, filter);
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The time-zone broadcast names the new zone, which may reach this process's default later.
		String zone = intent.getStringExtra(Intent.EXTRA_TIMEZONE);
		TimeZone tz = (zone != null) ? TimeZone.getTimeZone(zone) : TimeZone.getDefault();
		int offset_minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
		DebugLogger.D3(logname, intent.getAction() + ": offset " + offset_minutes);
		AndroidGo.getInstance().callIgo("android.time.changed", null, offset_minutes);
	}
}
