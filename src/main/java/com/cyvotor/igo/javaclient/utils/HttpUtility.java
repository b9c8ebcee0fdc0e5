package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * The engine's HTTP helper; Application drops it when services are dropped.
 */
public class HttpUtility {
	private static final String logname = "HttpUtility";

	public void close() {
		DebugLogger.D5(logname, "close");
	}
}
