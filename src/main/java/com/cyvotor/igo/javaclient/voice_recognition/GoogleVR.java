/*
 * Bridges the platform SpeechRecognizer to iGo. The constructor registers named functors so iGo
 * can configure, start, stop, reset and query recognition. The RecognitionListener callbacks send
 * events back through callIgo under asr.freetext names. mStatus moves from DOWN to IDLE once the
 * language-details broadcast answers, then through STARTED, MAY_SPEAK, SPEAKING, DONE_SPEAKING and
 * READY during a session, and back to IDLE on reset or on a reported error. Every recognizer call
 * goes through runOnUiThread, while the status is changed on the calling thread, so the status can
 * run ahead of the engine.
 */
package com.cyvotor.igo.javaclient.voice_recognition;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.ArrayList;
import java.util.List;

/**
 * @module GoogleVR is simple builtin Android Voice Recognition service.
 * 
 *         This module accesses to native Android VR service.
 * 
 */
public final class GoogleVR implements RecognitionListener {

	private static final String TAG = "GoogleVR";

	/**
	 * One recognition hypothesis; score holds the engine's confidence, or -1 when the engine gave
	 * none for this entry, which getScore then reports as 0.
	 */
	class Result {
		String text;
		float score;

		Result(String text, float score) {
			this.text = text;
			this.score = score;
		}
	}

	public void debugLog(String msg) {
		if (mDoDebugLogging) {
			DebugLogger.D3(TAG, msg);
		}
	}

	/**
	 * Filled only by VRLangReceiver from the language-details reply, and empty until that reply
	 * succeeds, so getSupportedLocale throws for any index before then.
	 */
	ArrayList<String> mSupportedLocales = new ArrayList<String>();

	/**
	 * Starts DOWN, which makes init and reset build the recognizer; VRLangReceiver raises it to
	 * IDLE when the supported-language reply succeeds.
	 */
	Status mStatus = Status.DOWN;
	/**
	 * Last error code passed to onError; start clears it to 0.
	 */
	int mError = 0;
	boolean mRestarted = false; // set by the one restart after an error before speech readiness
	ArrayList<Result> mResults = new ArrayList<Result>();
	boolean mDoDebugLogging = true;

	/**
	 * Empty until set by setLocale or by the language preference in the language-details reply;
	 * sent as EXTRA_LANGUAGE on every start.
	 */
	String mLocaleName = "";
	String mLangModel = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
	int mMaxResults = 5;
	/**
	 * These three millisecond values are read only when start builds its intent, as minimum speech
	 * length, possibly-complete silence and complete silence.
	 */
	long mMinSpeechMillis = 1000;
	long mMinSilenceMillis = 300;
	long mMaxSilenceMillis = 500;

	/**
	 * Last scaled audio level, kept in 0..255 by onRmsChanged.
	 */
	int mSoundLevel;

	/**
	 * Created, cancelled and destroyed only on the UI thread, so it can still be null right after
	 * init returns.
	 */
	SpeechRecognizer sr;

	IgoActivity igoActivity;

	/**
	 * getStatus hands iGo the ordinal, so the order here (DOWN=0 through READY=6) is part of that
	 * interface and must not be rearranged.
	 */
	enum Status {
		DOWN, IDLE, STARTED, MAY_SPEAK, SPEAKING, DONE_SPEAKING, READY
	}

	AndroidGo go;

	/**
	 * Each iGo-side name is bound to this object and to a method given by its name string, so
	 * renaming one of these methods needs its string changed too. No recognizer is made here; init
	 * does that.
	 */
	public GoogleVR() {

		debugLog("GoogleVR.GoogleVR started");

		go = AndroidGo.getInstance();
		go.registerFunctor("google_vr.getStatus", this, "getStatus");
		go.registerFunctor("google_vr.getError", this, "getError");
		go.registerFunctor("google_vr.getLocale", this, "getLocale");
		go.registerFunctor("google_vr.setLocale", this, "setLocale");
		go.registerFunctor("google_vr.getNumSupportedLocales", this, "getNumSupportedLocales");
		go.registerFunctor("google_vr.getSupportedLocale", this, "getSupportedLocale");
		go.registerFunctor("google_vr.IsLocaleSupported", this, "IsLocaleSupported");
		go.registerFunctor("google_vr.getLangModel", this, "getLangModel");
		go.registerFunctor("google_vr.setLangModel", this, "setLangModel");
		go.registerFunctor("google_vr.getMaxResults", this, "getMaxResults");
		go.registerFunctor("google_vr.setMaxResults", this, "setMaxResults");
		go.registerFunctor("google_vr.getMinSpeechMillis", this, "getMinSpeechMillis");
		go.registerFunctor("google_vr.setMinSpeechMillis", this, "setMinSpeechMillis");
		go.registerFunctor("google_vr.getMinSilenceMillis", this, "getMinSilenceMillis");
		go.registerFunctor("google_vr.setMinSilenceMillis", this, "setMinSilenceMillis");
		go.registerFunctor("google_vr.getMaxSilenceMillis", this, "getMaxSilenceMillis");
		go.registerFunctor("google_vr.setMaxSilenceMillis", this, "setMaxSilenceMillis");
		go.registerFunctor("google_vr.getNumResults", this, "getNumResults");
		go.registerFunctor("google_vr.getResult", this, "getResult");
		go.registerFunctor("google_vr.getScore", this, "getScore");
		go.registerFunctor("google_vr.init", this, "init");
		go.registerFunctor("google_vr.start", this, "start");
		go.registerFunctor("google_vr.stop", this, "stop");
		go.registerFunctor("google_vr.reset", this, "reset");
		go.registerFunctor("google_vr.shutdown", this, "shutdown");
	}

	public int getStatus() {
		return mStatus.ordinal();
	}

	public int getError() {
		return mError;
	}

	public String getLocale() {
		return mLocaleName;
	}

	public void setLocale(String localeName) {
		mLocaleName = localeName;
	}

	public int getNumSupportedLocales() {
		debugLog("getNumSupportedLocales=" + String.valueOf(mSupportedLocales.size()));
		return mSupportedLocales.size();
	}

	/**
	 * index must be below getNumSupportedLocales(), otherwise ArrayList.get throws.
	 */
	public CString getSupportedLocale(int index) {
		debugLog("getSupportedLocale(" + String.valueOf(index) + ")=" + mSupportedLocales.get(index));
		return new CString(mSupportedLocales.get(index));
	}

	public boolean IsLocaleSupported(String localeName) {
		return mSupportedLocales.contains(localeName);
	}

	public String getLangModel() {
		return mLangModel;
	}

	public void setLangModel(String langModel) {
		// Recognizer will be restarted just in the start() function, until the
		// values are stored
		mLangModel = langModel;
	}

	public int getMaxResults() {
		return mMaxResults;
	}

	public void setMaxResults(int maxResults) {
		// Recognizer will be restarted just in the start() function, until the
		// values are stored
		mMaxResults = maxResults;
	}

	public long getMinSpeechMillis() {
		return mMinSpeechMillis;
	}

	public void setMinSpeechMillis(long minSpeechMillis) {
		// Recognizer will be restarted just in the start() function, until the
		// values are stored
		mMinSpeechMillis = minSpeechMillis;
	}

	public long getMinSilenceMillis() {
		return mMinSilenceMillis;
	}

	public void setMinSilenceMillis(long minSilenceMillis) {
		// Recognizer will be restarted just in the start() function, until the
		// values are stored
		mMinSilenceMillis = minSilenceMillis;
	}

	public long getMaxSilenceMillis() {
		return mMaxSilenceMillis;
	}

	public void setMaxSilenceMillis(long maxSilenceMillis) {
		// Recognizer will be restarted just in the start() function, until the
		// values are stored
		mMaxSilenceMillis = maxSilenceMillis;
	}

	public int getNumResults() {
		return mResults.size();
	}

	public String getResult(int index) {
		return mResults.get(index).text;
	}

	/**
	 * Turns a 0..1 confidence into a truncated percentage: 0.876 gives 87.6, cut to 87. The -1
	 * marker for a missing score gives 0.
	 */
	public int getScore(int index) {
		float score = mResults.get(index).score;
		return score < 0 ? 0 : Float.valueOf(score * 100).intValue();
	}

	void setStatus(Status newStatus) {
		if (mStatus != newStatus) {
			mStatus = newStatus;
		}
	}

	/**
	 * The flag is set before setup so the setup messages already follow it.
	 */
	public void init(boolean enableDebugLog) {
		mDoDebugLogging = enableDebugLog;
		setupRecognizer();
	}

	/**
	 * Does nothing unless DOWN. Otherwise it sends an ordered broadcast asking the recognition
	 * service for its language details, with VRLangReceiver as the final receiver. It also
	 * replaces the recognizer with a new one reporting to this object. Both steps run on the UI
	 * thread, so this can return before either is done.
	 */
	private void setupRecognizer() {
		debugLog("GoogleVR.init started");
		if (mStatus == Status.DOWN) {
			debugLog("GoogleVR.init status = down");
			packageName = Application.anApplication.getPackageName();
			debugLog("GoogleVR.init package name = '" + packageName + "'");
			igoActivity = Application.getIgoActivity();
			debugLog("GoogleVR.init igoActivity created: " + (igoActivity == null ? "no" : "yes"));
			igoActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					debugLog("GoogleVR.init running on ui thread");
					Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
					detailsIntent.setPackage("com.google.android.googlequicksearchbox");
					debugLog("GoogleVR.init intent created");
					// RESULT_OK is only the initial result code; VRLangReceiver checks the final
					// code, which receivers of the ordered broadcast may change.
					igoActivity.sendOrderedBroadcast(detailsIntent, null, new VRLangReceiver(), null, Activity.RESULT_OK, null,
							null);
					debugLog("GoogleVR.init bcast sent");
					// Releases any earlier recognizer before the reference is replaced, so only
					// one stays bound to this listener.
					if (sr != null) {
						sr.destroy();
					}
					sr = SpeechRecognizer.createSpeechRecognizer(igoActivity);
					debugLog("GoogleVR.init recognizer created");
					sr.setRecognitionListener(GoogleVR.this);
					debugLog("GoogleVR.init recognizer listener set");
				}
			});
		}
		debugLog("GoogleVR.init done");
	}

	/**
	 * Destroys the recognizer on the UI thread but marks DOWN at once, so a later init or reset
	 * runs setupRecognizer again; does nothing when already DOWN.
	 */
	public void shutdown() {
		debugLog("GoogleVR.shutdown; status='" + String.valueOf(mStatus.ordinal()) + "'");
		if (mStatus != Status.DOWN) {
			// Try to access VR engine
			igoActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sr != null) {
						sr.destroy();
					}
				}
			});
			setStatus(Status.DOWN);
		}
	}

	public void reset() {
		debugLog("GoogleVR.reset; status='" + String.valueOf(mStatus.ordinal()) + "'");
		// DOWN rebuilds the recognizer and leaves the status for VRLangReceiver to raise. IDLE has
		// nothing to undo. The session states cancel the engine, and READY drops the previous
		// results. Only these last two paths end in IDLE.
		switch (mStatus) {
		case DOWN: {
			setupRecognizer();
			return;
		}

		case IDLE: {
			return;
		}

		case STARTED:
		case MAY_SPEAK:
		case SPEAKING:
		case DONE_SPEAKING: {
			debugLog("Cancelling;");
			cancel();
			break;
		}
		case READY: {
			mResults = new ArrayList<Result>();
			break;
		}
		default: {
			break;
		}
		}
		setStatus(Status.IDLE);
	}

	/**
	 * The cancel is queued to the UI thread, so callers see IDLE before the engine has actually
	 * stopped.
	 */
	private void cancel() {
		igoActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sr != null) {
					sr.cancel();
				}
				debugLog("Cancelled;");
			}
		});
	}

	public void start() {
		debugLog("GoogleVR.start started");

		// Ends any running session first, so a second start never overlaps an active one.
		reset();
		// Run recognizer

		debugLog("GoogleVR.start #1");
		// Skipped while the recognizer is still null, for example when init's UI-thread setup
		// hasn't run yet; the status is then left as it was.
		if (sr != null) {
			debugLog("Starting;");
			// Status, error and restart flag are set here, before the intent is posted, so an
			// onError that sees STARTED means the engine never reported readiness.
			setStatus(Status.STARTED);
			mError = 0;
			mRestarted = false;

			igoActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

					recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLocaleName);
					recognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",new String[] {});
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, mLangModel);
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, mMaxResults);
					// Partial results are switched off; onPartialResults only logs if one arrives
					// anyway.
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
					recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", mMinSpeechMillis);
					recognizerIntent.putExtra(
							"android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
							mMinSilenceMillis);
					recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
							mMaxSilenceMillis);
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName);

					sr.startListening(recognizerIntent);
					debugLog("GoogleVR.started listening; status='" + String.valueOf(mStatus.ordinal()) + "'");
				}
			});
		}
		debugLog("GoogleVR.start done");
	}

	/**
	 * Only asks the engine to stop while it waits for or hears speech; in any other state it does
	 * nothing. DONE_SPEAKING is set before the UI thread runs stopListening, and onEndOfSpeech may
	 * set it again.
	 */
	public void stop() {
		debugLog("GoogleVR.stop; status='" + String.valueOf(mStatus.ordinal()) + "'");
		// Try to access VR engine
		if (sr != null) {
			if (mStatus == Status.MAY_SPEAK || mStatus == Status.SPEAKING) {
				debugLog("Stopping;");
				igoActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sr.stopListening();
					}
				});
				setStatus(Status.DONE_SPEAKING);
			}
		}
	}

	// //////////////////////////////////////
	// Event processing

	String packageName;

	@Override
	public void onError(int error) {
		debugLog("GoogleVR.error; status='" + String.valueOf(mStatus.ordinal()) + "', error='" + String.valueOf(error)
				+ "'");

		// Errors arriving while IDLE are dropped without any callback.
		if (mStatus == Status.IDLE) {
			debugLog("Ignoring error: Status is STARTED or IDLE");
		} else if (mStatus == Status.STARTED && !mRestarted) {
			debugLog("Restart listening once because it has not started yet");
			stop();
			start();
			mRestarted = true;
		} else {
			// Any other error is stored, ends the session in IDLE and is reported to iGo with its
			// code.
			mError = error;
			mStatus = Status.IDLE;
			/*
			 * Call back
			 */
			go.callIgo("asr.freetext.on_error", null, mError);
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		debugLog("The endpointer is ready for the user to start speaking;");
		// MAY_SPEAK is what makes stop effective from here on.
		setStatus(Status.MAY_SPEAK);
		go.callIgo("asr.freetext.on_ready_for_speech", null);
	}

	// This one is called when speech start is detected
	@Override
	public void onBeginningOfSpeech() {
		debugLog("The user has started to speak;");
		setStatus(Status.SPEAKING);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		return;
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		DebugLogger.D2(TAG, "Unwanted onPartialResults arrived");
	}

	@Override
	public void onEndOfSpeech() {
		debugLog("The user has stopped speaking;");
		setStatus(Status.DONE_SPEAKING);
		go.callIgo("asr.freetext.on_speech_ended", null);
	}

	void dumpResult(String text, float score) {
		debugLog("Result; text='" + text + "', score='" + String.valueOf(score) + "'");
	}

	@Override
	public void onResults(Bundle results) {

		// Recognition has finished successfully
		List<String> resultStrings = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Scores are optional and may be fewer than the hypotheses.
		float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

		if (resultStrings == null) {
			mResults = new ArrayList<Result>();
			debugLog("GoogleVR.results none;");
		} else {
			if (scores == null) {
				debugLog("GoogleVR.results without scores;");
				mResults = new ArrayList<Result>(resultStrings.size());
				for (String s : resultStrings) {
					debugLog("GoogleVR.result; s='" + s + "'");
					mResults.add(new Result(s, -1));
				}
			} else {
				debugLog("GoogleVR.results with scores;");
				mResults = new ArrayList<Result>(resultStrings.size());
				int index = 0;
				// Scores pair with texts by position. With three texts and two scores, the third
				// text gets -1 and is reported with score 0.
				for (String s : resultStrings) {
					if (index < scores.length) {
						debugLog("GoogleVR.result; s='" + s + "', score='" + String.valueOf(scores[index]) + "'");
						mResults.add(new Result(s, scores[index++]));
					} else {
						debugLog("GoogleVR.result; s='" + s + "'");
						mResults.add(new Result(s, -1));
					}
				}
			}
		}
		// READY is set before the callbacks, so iGo reading the status from inside them sees
		// READY.
		setStatus(Status.READY);

		/*
		 * Call back
		 */
		if (go == null) {
			debugLog("AndroidGo is null");
		} else {
			debugLog("GoogleVR.result calling asr.freetext.on_begin_results");
			go.callIgo("asr.freetext.on_begin_results", null);
			debugLog("GoogleVR.result enumerating results");
			// Each result goes to iGo between on_begin_results and on_end_results, as the integer
			// percentage from getScore followed by the text.
			int num = getNumResults();
			for (int i = 0; i < num; i++) {
				debugLog("GoogleVR.result calling asr.freetext.on_add_result " + String.valueOf(i) + "; score="
						+ String.valueOf(getScore(i)) + ", result='" + getResult(i) + "'");
				// TODO: fix sending float
				go.callIgo("asr.freetext.on_add_result", null, getScore(i), getResult(i));
			}
			debugLog("GoogleVR.result calling asr.freetext.on_end_results");
			go.callIgo("asr.freetext.on_end_results", null);
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		DebugLogger.D2(TAG, "Unwanted onEvent arrived");
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// rmsdB is about -2 to 10
		mSoundLevel = Math.max(0, Math.min(255, (int) (((rmsdB + 2) / 12.0f) * 255.0f)));
		go.callIgo("asr.freetext.on_rms_changed", null, mSoundLevel);
	}

	/**
	 * Final receiver of the language-details broadcast; its onReceive runs on the main thread.
	 */
	class VRLangReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			debugLog("GoogleVR.VRLangReceiver called");
			// With true, an empty Bundle is created when no result extras were set, rather than
			// returning null.
			Bundle results = getResultExtras(true);
			debugLog("GoogleVR.VRLangReceiver extras: " + results);

			List<String> langs = null;
			if (null != results) {
				langs = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
				debugLog("GoogleVR.VRLangReceiver EXTRA_SUPPORTED_LANGUAGES: " + langs);
			}

			// Success needs both RESULT_OK and a language list; the supported list is replaced,
			// not appended to.
			if (getResultCode() == Activity.RESULT_OK && langs != null) {
				mSupportedLocales.clear();
				for (String lang : langs) {
					debugLog("Supported locale: " + lang);
					mSupportedLocales.add(lang);
				}

				if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
					mLocaleName = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
					debugLog("Current locale: " + mLocaleName);
				}
				debugLog("GoogleVR.VRLangReceiver setting idle status");
				setStatus(Status.IDLE);
				debugLog("GoogleVR.VRLangReceiver done");
				go.callIgo("asr.freetext.init_done", null, true);
			} else {
				// The status stays DOWN here, so a later reset or init runs the whole setup again.
				DebugLogger.D2(TAG, "VR Init failed");
				go.callIgo("asr.freetext.init_done", null, false);
			}
		}
	}

}
