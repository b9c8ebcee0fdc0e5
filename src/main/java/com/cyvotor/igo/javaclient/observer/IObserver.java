package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;

/**
 * A content observer that registers itself on the resolver Application hands it.
 */
public interface IObserver {
	void registerContentObserver(ContentResolver contentResolver);

	void unregisterContentObserver(ContentResolver contentResolver);
}
