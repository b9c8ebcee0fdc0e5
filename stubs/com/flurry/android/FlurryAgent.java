// Stand-in for the Flurry analytics SDK: it starts no session and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
	}
}
