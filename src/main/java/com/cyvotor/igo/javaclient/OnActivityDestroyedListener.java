package com.cyvotor.igo.javaclient;

/**
 * Told when the IgoActivity it was registered with is destroyed.
 */
public interface OnActivityDestroyedListener {
	void onActivityDestroyed(IgoActivity activity);
}
