package com.cyvotor.igo.javaclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.SecureRandom;

/**
 * The host parts that Robolectric does not play itself: the device's ANDROID_ID and the user's answer to a
 * permission request. The services that the app binds Robolectric creates itself (robolectric.bindRealServices).
 */
public final class Host {

	private Host() { }

	/** Gives the device the 64-bit ANDROID_ID, in hex, that Android sets up on first boot. */
	public static void setUpDevice() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(new SecureRandom().nextLong()));
	}

	/** The user grants what the activity asked for last; false when it asked nothing. */
	public static boolean grantRequestedPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) {
			return false;
		}
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Delivered as the platform does, so the request no longer counts as pending. PERMISSION_GRANTED is 0,
		// so a fresh array grants each one.
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
				Activity.RESULT_OK, answer);
		return true;
	}
}
