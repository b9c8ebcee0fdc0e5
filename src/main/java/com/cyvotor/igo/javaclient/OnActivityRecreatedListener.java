package com.cyvotor.igo.javaclient;

/**
 * Told once when the next IgoActivity has been created and its permissions are granted.
 */
public interface OnActivityRecreatedListener {
	void onActivityRecreated(IgoActivity activity);
}
