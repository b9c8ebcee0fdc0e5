package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A string the engine receives as a narrow C string rather than as a wide one.
 */
public final class CString {
	private final String mValue;

	public CString(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
