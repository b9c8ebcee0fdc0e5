package com.cyvotor.igo.javaclient;

/**
 * The speech recognizer's owner, made once on the UI thread for the activity it listens in.
 */
public final class ASRRecognizer {
	private static final String logname = "ASRRecognizer";

	public ASRRecognizer(IgoActivity activity) {
		DebugLogger.D4(logname, "created for " + activity);
	}
}
