package com.cyvotor.igo.javaclient.androidgo;

import java.util.Arrays;

/**
 * Several values handed across the engine boundary at once (a functor's results, a call's out values).
 */
public final class OutArgs {
	private final Object[] mValues;

	public OutArgs(Object... values) {
		mValues = values;
	}

	public Object get(int i) {
		return mValues[i];
	}

	public int size() {
		return mValues.length;
	}

	@Override
	public String toString() {
		return Arrays.deepToString(mValues);
	}
}
