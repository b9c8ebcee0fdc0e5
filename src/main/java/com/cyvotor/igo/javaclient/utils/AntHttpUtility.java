package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * The second HTTP helper; Application drops it together with HttpUtility.
 */
public class AntHttpUtility {
	private static final String logname = "AntHttpUtility";

	public void close() {
		DebugLogger.D5(logname, "close");
	}
}
