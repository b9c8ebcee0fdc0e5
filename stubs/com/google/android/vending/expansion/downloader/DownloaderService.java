// Stand-in for the Play expansion-file downloader (stubs/): the service that fetches the expansion files. It waits for
// a permitted network, then asks the licensing server for the files, which the refusing server stand-in never grants.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public abstract class DownloaderService extends Service implements IDownloaderService {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
	private volatile IDownloaderClient mClient;
	private volatile int mState = IDownloaderClient.STATE_IDLE;
	private volatile boolean mPaused;
	private volatile boolean mRunning;
	private int mFlags;

	/**
	 * The library's service also requires subclasses to supply a salt and an alarm receiver class
	 * name; this stub asks only for the public key.
	 */
	public abstract String getPublicKey();

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceStub.getMessenger().getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startDownload();
		return START_NOT_STICKY;
	}

	@Override
	public void requestPauseDownload() {
		mPaused = true;
		report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public void requestContinueDownload() {
		mPaused = false;
		startDownload();
	}

	@Override
	public void setDownloadFlags(int flags) {
		mFlags = flags;
	}

	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		mClient.onDownloadStateChanged(mState);
	}

	private void report(int state) {
		mState = state;
		IDownloaderClient client = mClient;
		if (client != null)
			client.onDownloadStateChanged(state);
	}

	private void startDownload() {
		if (mPaused || mRunning)
			return;
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no connected network this stub reports STATE_PAUSED_NEED_WIFI, where the library's
		// service reports that the network is unavailable.
		if (network == null || !network.isConnected()) {
			report(IDownloaderClient.STATE_PAUSED_NEED_WIFI);
			return;
		}
		if (network.getType() != ConnectivityManager.TYPE_WIFI && (mFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
			report(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
			return;
		}
		mRunning = true;
		report(IDownloaderClient.STATE_FETCHING_URL);
		Policy grantOnly = new Policy() {
			private volatile int mResponse;
			@Override public void processServerResponse(int response) { mResponse = response; }
			@Override public boolean allowAccess() { return mResponse == Policy.LICENSED; }
		};
		new LicenseChecker(this, grantOnly, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
			// a grant would carry the files' addresses; the server stand-in has none to give
			@Override public void allow(int reason) { finished(IDownloaderClient.STATE_FAILED_FETCHING_URL); }
			@Override public void dontAllow(int reason) { finished(IDownloaderClient.STATE_FAILED_UNLICENSED); }
			@Override public void applicationError(int errorCode) { finished(IDownloaderClient.STATE_FAILED_UNLICENSED); }
		});
	}

	private void finished(int state) {
		mRunning = false;
		if (!mPaused)
			report(state);
		stopSelf();
	}
}
