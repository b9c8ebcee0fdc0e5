package com.cyvotor.igo.javaclient;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Starts the analytics SDK when the config gives its key ([flurry] api_key); without a key nothing
 * is started.
 */
public final class Flurry {
	private static final String logname = "Flurry";

	private Flurry() {
	}

	public static void InitFlurry(Context context) {
		String key = Config.getString("flurry", "api_key", "");
		DebugLogger.D4(logname, "InitFlurry: " + (key.length() > 0 ? "key given" : "no key"));
		if (key.length() > 0) {
			FlurryAgent.init(context, key);
		}
	}
}
