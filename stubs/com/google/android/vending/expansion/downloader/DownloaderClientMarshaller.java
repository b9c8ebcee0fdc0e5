// Stand-in for the Play expansion-file downloader (stubs/): carries the service's reports to the client as messages.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyvotor.igo.javaclient.Config;

public final class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	private static final int MSG_ONDOWNLOADPROGRESS = 11;

	private DownloaderClientMarshaller() { }

	/**
	 * Starts the download service unless every expansion file this version expects (a version of
	 * Config.PLAY_EXP_INVALID_VERSION expects none) is in the app's obb folder.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		boolean missing = false;
		for (boolean main : new boolean[] { true, false }) {
			int version = main ? Config.play_main_exp_version : Config.play_patch_exp_version;
			if (version != Config.PLAY_EXP_INVALID_VERSION
					&& !Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, main, version)))
				missing = true;
		}
		if (!missing)
			return NO_DOWNLOAD_REQUIRED;
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** The service's side: each report becomes a message to the client's messenger. */
	public static IDownloaderClient CreateProxy(final Messenger client) {
		return new IDownloaderClient() {
			private void send(Message msg) {
				try {
					client.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onServiceConnected(Messenger m) {
				// the client learns of the service through its own binding
			}
			@Override
			public void onDownloadStateChanged(int newState) {
				send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			}
			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				Bundle b = new Bundle();
				b.putLong("total", progress.mOverallTotal);
				b.putLong("progress", progress.mOverallProgress);
				b.putLong("remaining", progress.mTimeRemaining);
				b.putFloat("speed", progress.mCurrentSpeed);
				Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
				msg.setData(b);
				send(msg);
			}
		};
	}

	/** The client's side: hands the service's reports to the client on the main thread and binds it to the service. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				} else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
					Bundle b = msg.getData();
					client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"), b.getLong("progress"),
							b.getLong("remaining"), b.getFloat("speed")));
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null)	// a service that gives no binder has nothing to talk to
					client.onServiceConnected(new Messenger(service));
			}
			@Override
			public void onServiceDisconnected(ComponentName name) { }
		};
		return new IStub() {
			private boolean mBound;
			@Override public Messenger getMessenger() { return messenger; }
			@Override
			public void connect(Context c) {
				if (!mBound)
					mBound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_DEBUG_UNBIND);
			}
			@Override
			public void disconnect(Context c) {
				if (mBound)
					c.unbindService(connection);
				mBound = false;
			}
		};
	}
}
