package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds and unbinds MainService for its user, and shows the background notification through it.
 */
public class ServiceRunner {
	private static final String logname = "ServiceRunner";

	private final Context mContext;
	private boolean mBound = false;
	private MainService mService = null;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (ServiceRunner.this) {
				mService = (binder instanceof MainService.LocalBinder)
						? ((MainService.LocalBinder) binder).getService() : null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (ServiceRunner.this) {
				mService = null;
			}
		}
	};

	public ServiceRunner(Context context) {
		mContext = context;
	}

	/** Binds MainService; with start it is also started, so that it outlives the binding. */
	public synchronized void bindMainService(boolean start) {
		Intent intent = new Intent(mContext, MainService.class);
		if (start)
			mContext.startService(intent);
		if (!mBound)
			mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		DebugLogger.D4(logname, "bindMainService: bound = " + mBound);
	}

	/** Unbinds MainService; with stop it is also stopped. */
	public synchronized void unbindMainService(boolean stop) {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
			mService = null;
		}
		if (stop)
			mContext.stopService(new Intent(mContext, MainService.class));
	}

	public synchronized void showBGNotification(boolean show) {
		if (mService != null)
			mService.showBGNotification(show);
		else
			DebugLogger.D2(logname, "showBGNotification: MainService is not bound");
	}
}
