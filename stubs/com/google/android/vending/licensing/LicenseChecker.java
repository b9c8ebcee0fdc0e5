// Stand-in for the Play licensing client (stubs/): asks the (refusing) server stand-in and lets the policy decide.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private final String mPackageName;
	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPackageName = context.getPackageName();
		mPolicy = policy;
	}

	/** Queries the server on a worker thread, as the network call of a real client would run, and calls back there. */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Thread("LicenseChecker") {
			@Override
			public void run() {
				int response = LicenseServer.query(mPackageName);
				mPolicy.processServerResponse(response);
				if (mPolicy.allowAccess())
					callback.allow(response);
				else
					callback.dontAllow(response);
			}
		}.start();
	}
}
