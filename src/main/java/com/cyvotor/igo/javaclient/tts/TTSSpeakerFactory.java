package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.Application;

/**
 * Makes the speaker over the system's text-to-speech engine.
 */
public final class TTSSpeakerFactory {
	private TTSSpeakerFactory() {
	}

	public static TTSSpeaker newInstance() {
		return new TTSSpeaker(Application.anApplication);
	}
}
