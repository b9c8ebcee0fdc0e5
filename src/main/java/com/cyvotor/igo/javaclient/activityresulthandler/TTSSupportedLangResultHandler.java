/*
 * Passes the installed voices reported by the text-to-speech data check to the speaker given at
 * construction. IgoActivity sends results here by REQUEST_CODE, which is the code
 * TTSSpeaker.create starts the check with.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;

/**
 * The answer of the text-to-speech check activity: its installed voices go to the speaker.
 */
public class TTSSupportedLangResultHandler implements IActivityResultHandler {
	private static final String logname = "TTSSupportedLangResultHandler";

	public static final int REQUEST_CODE = 0x7757;

	private final TTSSpeaker mSpeaker;

	public TTSSupportedLangResultHandler(TTSSpeaker speaker) {
		mSpeaker = speaker;
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		DebugLogger.D4(logname, "check result: " + resultCode);
		// Any other result code, or a null data intent, leaves the speaker's voice list unchanged.
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS && data != null) {
			mSpeaker.setAvailableVoices(data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
		}
	}
}
