package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

/**
 * Receives the result of an activity IgoActivity started with the handled request code.
 */
public interface IActivityResultHandler {
	int getHandledRequestCode();

	void handleActivityResult(int resultCode, Intent data);
}
