/*
 * Sends the phone's call state to the engine as android.phone.set_call_state, using
 * TelephonyManager's int constants. onReceive turns the broadcast's state string into that int.
 * getState reads the current state straight from TelephonyManager, and the static processState
 * lets such a value be sent without a broadcast.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Tells the engine the phone's call state (TelephonyManager.CALL_STATE_IDLE, _RINGING, _OFFHOOK).
 */
public final class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "PhoneIntentReceiver";

	public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();

	@Override
	public void register() {
		Application.anApplication.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Any string other than ringing or off-hook, including a missing extra, is reported as
		// idle.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
			processState(TelephonyManager.CALL_STATE_RINGING);
		else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
			processState(TelephonyManager.CALL_STATE_OFFHOOK);
		else
			processState(TelephonyManager.CALL_STATE_IDLE);
	}

	public static int getState() {
		TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState();
	}

	public static void processState(int state) {
		DebugLogger.D3(logname, "call state: " + state);
		// Sent without waiting and with no out values. The engine gets the int: 0 idle, 1 ringing,
		// 2 off-hook.
		AndroidGo.getInstance().callIgo("android.phone.set_call_state", null, state);
	}
}
