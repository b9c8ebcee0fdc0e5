package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.javaclient.googleplay.IgoActivityGooglePlay;

/** The launcher activity: the navigation screen behind the Play licence check. */
public class MainActivity extends IgoActivityGooglePlay {

	/** No key is held: the Play key in Config stays as it is. */
	@Override
	protected byte[] getXorKey() {
		return new byte[0];
	}
}
