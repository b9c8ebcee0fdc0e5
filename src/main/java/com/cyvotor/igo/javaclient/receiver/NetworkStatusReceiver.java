/*
 * Sorts the active network into one of four codes, the ordinals of CONNECTION_TYPE, and pushes the
 * code through AndroidGo as android.network.set_status. This happens both when a connectivity
 * broadcast arrives and on demand. register subscribes only once, guarded by a static flag, then
 * sends the current code at once and exposes requestCurrentStatus and getCurrentStatus as named
 * functors. unregister removes only the broadcast subscription.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "NetworkStatusReceiver";
	
	private static boolean registered = false;
	
	public final static NetworkStatusReceiver instance = new NetworkStatusReceiver();
	
	public NetworkStatusReceiver() {
	}
	
	/**
	 * Ordinals are the values sent out: NONE 0, BLUETOOTH 1, CARRIER 2, WIFI 3, so reordering the
	 * constants changes the protocol.
	 */
	enum CONNECTION_TYPE  {
		CONNECTION_TYPE_NONE,
		CONNECTION_TYPE_BLUETOOTH,
		CONNECTION_TYPE_CARRIER,
		CONNECTION_TYPE_WIFI,
	}
	
	public synchronized void register() {
		if (!registered) {		    
		    Application.anApplication.registerReceiver(this, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		    registered = true;
		    // Sends the current state immediately, so the receiving side has a value before the
		    // first broadcast.
		    requestCurrentStatus();
		    AndroidGo go = AndroidGo.getInstance();
		    go.registerFunctor("android.network.requestCurrentStatus", this, "requestCurrentStatus");
		    go.registerFunctor("android.network.getCurrentStatus", this, "getCurrentStatus");
		}
	}
	
	public synchronized void unregister() {
		if (registered) {
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = getCurrentStatusImpl(context);
		DebugLogger.D3(logname, "network staus changed: " + status);
		// The code is recomputed from the live network rather than read from the intent extras.
		AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
	}
	
	public int getCurrentStatus() {
		return getCurrentStatusImpl(Application.anApplication);
	}
	
	public void requestCurrentStatus() {
		DebugLogger.D4(logname, "requestCurrentStatus");
		int status = getCurrentStatus();		
		AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
	}
	
	/**
	 * No active network or any state other than CONNECTED gives 0. Wi-Fi, WiMAX and Ethernet all
	 * map to 3, plain mobile to 2 and Bluetooth to 1. The listed mobile subtypes and any unknown
	 * type give 0.
	 */
	private int getCurrentStatusImpl(Context c) {
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		if (netInfo == null) {
			DebugLogger.D3(logname, "getCurrentStatus: No active network");
			return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();
		}
		
		State state = netInfo.getState();
		
		DebugLogger.D5(logname, "getCurrentStatus, status=" + state + " type=" + netInfo.getTypeName());
		if (state != State.CONNECTED) {
			return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();
		}
		
		switch(netInfo.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
		case ConnectivityManager.TYPE_ETHERNET:
			return CONNECTION_TYPE.CONNECTION_TYPE_WIFI.ordinal();
			
		case ConnectivityManager.TYPE_MOBILE:
			return CONNECTION_TYPE.CONNECTION_TYPE_CARRIER.ordinal();
		
		case ConnectivityManager.TYPE_BLUETOOTH:
			return CONNECTION_TYPE.CONNECTION_TYPE_BLUETOOTH.ordinal();
		
		case ConnectivityManager.TYPE_DUMMY:		
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		default:
			return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();
		}

	}

}
