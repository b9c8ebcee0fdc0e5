package com.cyvotor.igo.javaclient;

import android.os.Handler;
import android.os.Looper;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Follows whether the activity is in the foreground and tells the engine, once its library is
 * loaded, each time that changes.
 */
public enum ResumeHandler {
	INSTANCE;

	private static final String logname = "ResumeHandler";

	private IgoActivity mActivity = null;
	private boolean mResumed = false;
	private boolean mNativeLoaded = false;

	public synchronized void start(IgoActivity activity) {
		mActivity = activity;
	}

	public synchronized void stop() {
		mActivity = null;
		setResumed(false);
	}

	public synchronized void nativeLoaded() {
		mNativeLoaded = true;
		report();
	}

	public synchronized void resumeCalled() {
		setResumed(true);
	}

	public synchronized void pauseCalled() {
		setResumed(false);
	}

	public synchronized boolean isResumed() {
		return mResumed;
	}

	/** After delayMs, takes the foreground state from the activity's window focus, for when onResume was not called. */
	public void retest(int delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (ResumeHandler.this) {
					setResumed(mActivity != null && mActivity.hasWindowFocus());
				}
			}
		}, delayMs);
	}

	/** The engine tells whether it must not be shut down now. */
	public synchronized void setShutdownBlock(boolean blocked) {
		DebugLogger.D3(logname, "setShutdownBlock " + blocked);
	}

	private void setResumed(boolean resumed) {
		if (mResumed != resumed) {
			mResumed = resumed;
			report();
		}
	}

	private void report() {
		DebugLogger.D4(logname, "resumed = " + mResumed + ", native loaded = " + mNativeLoaded);
		if (mNativeLoaded)
			AndroidGo.getInstance().callIgo("android.activity.set_resumed", null, mResumed);
	}
}
