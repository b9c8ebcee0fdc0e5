package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/**
 * Handles the intents IgoActivity receives; processIntent is called only when matchesIntent is true.
 */
public interface IIntentProcesser {
	boolean matchesIntent(Intent intent);

	/** @return whether the intent was handled */
	boolean processIntent(Intent intent);
}
