package com.cyvotor.igo.javaclient.googleplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * A LICENSED answer stays good for Config.licencing_validity_period days: within them a RETRY
 * (server unreachable) still allows. NOT_LICENSED drops the grant at once.
 */
public class CustomLicencingPolicy implements Policy {
	private static final String Logname = "CustomLicencingPolicy";
	private static final String PREFS = "com.cyvotor.igo.javaclient.licence";
	private static final String KEY_VALID_UNTIL = "validUntil";

	private final SharedPreferences mPrefs;
	private final AESObfuscator mObfuscator;
	/**
	 * Until the first response arrives, RETRY lets the expiry saved by an earlier run decide.
	 */
	private int mLastResponse = Policy.RETRY;
	private long mValidUntil;

	public CustomLicencingPolicy(Context context, AESObfuscator obfuscator) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
		String stored = mPrefs.getString(KEY_VALID_UNTIL, null);
		if (stored != null) {
			try {
				// A value that fails to decode or parse leaves mValidUntil at 0, which allowAccess
				// treats as already expired.
				mValidUntil = Long.parseLong(mObfuscator.unobfuscate(stored, KEY_VALID_UNTIL));
			} catch (Exception e) {
				DebugLogger.D3(Logname, "stored licence data rejected");
			}
		}
	}

	@Override
	public void processServerResponse(int response) {
		DebugLogger.D3(Logname, "processServerResponse(" + response + ")");
		mLastResponse = response;
		// With a 30-day period this is now plus 30 × 86,400,000 = 2,592,000,000 ms. The 24L makes
		// the product long, so it cannot overflow int.
		if (response == Policy.LICENSED)
			mValidUntil = System.currentTimeMillis() + Config.licencing_validity_period * 24L * 60 * 60 * 1000;
		else if (response == Policy.NOT_LICENSED)
			mValidUntil = 0;
		else
			return;
		// Other responses returned above, so only LICENSED and NOT_LICENSED overwrite the saved
		// expiry.
		mPrefs.edit().putString(KEY_VALID_UNTIL, mObfuscator.obfuscate(Long.toString(mValidUntil), KEY_VALID_UNTIL)).apply();
	}

	@Override
	public boolean allowAccess() {
		if (mLastResponse == Policy.LICENSED)
			return true;
		// Any other last response, such as NOT_LICENSED, denies access.
		return mLastResponse == Policy.RETRY && System.currentTimeMillis() <= mValidUntil;
	}
}
