package com.cyvotor.igo.javaclient.tts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android's text-to-speech engine. create() starts it and asks the engine's check activity for its
 * installed voices (the answer arrives through TTSSupportedLangResultHandler).
 */
public class TTSSpeaker implements TextToSpeech.OnInitListener {
	private static final String logname = "TTSSpeaker";

	private final Context mContext;
	private TextToSpeech mTts = null;
	private boolean mReady = false;
	private List<String> mAvailableVoices = new ArrayList<String>();

	TTSSpeaker(Context context) {
		mContext = context;
	}

	public synchronized void create() {
		if (mTts != null)
			return;
		DebugLogger.D4(logname, "create");
		mTts = new TextToSpeech(mContext, this);
		final IgoActivity activity = Application.getIgoActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						activity.startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
								TTSSupportedLangResultHandler.REQUEST_CODE);
					} catch (ActivityNotFoundException e) {
						DebugLogger.D2(logname, "no text-to-speech engine to check");
					}
				}
			});
		}
	}

	public synchronized void destroy() {
		if (mTts != null) {
			DebugLogger.D4(logname, "destroy");
			mTts.shutdown();
			mTts = null;
		}
		mReady = false;
	}

	@Override
	public synchronized void onInit(int status) {
		DebugLogger.D3(logname, "onInit: " + status);
		mReady = (status == TextToSpeech.SUCCESS) && mTts != null;
	}

	public synchronized void setAvailableVoices(List<String> voices) {
		mAvailableVoices = (voices != null) ? new ArrayList<String>(voices) : new ArrayList<String>();
	}

	/**
	 * @param language the language, as a locale ("en_US", "en-US", "eng-USA")
	 * @param voice a voice the check reported, or empty for any
	 * @return whether the started engine speaks the language (and has the voice)
	 */
	public synchronized boolean testLanguageAndVoice(String language, String voice) {
		if (!mReady || language == null)
			return false;
		String[] parts = language.split("[-_]");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		boolean rv = mTts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE
				&& (voice == null || voice.length() == 0 || mAvailableVoices.contains(voice));
		DebugLogger.D4(logname, "testLanguageAndVoice(" + language + ", " + voice + "): " + rv);
		return rv;
	}
}
