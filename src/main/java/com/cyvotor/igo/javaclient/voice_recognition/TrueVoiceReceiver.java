package com.cyvotor.igo.javaclient.voice_recognition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * @module TrueVoiceReceiver is an implementation of True Voice recognition.
 * 
 *         This module will be instancied when a request is sent from True Voice speech recognition module to our app.
 *         It forwards the received events and results to iGo.
 * 
 */

public final class TrueVoiceReceiver extends BroadcastReceiver {

	private static final String TAG = TrueVoiceReceiver.class.getName();

	static final String MBTK_STARTED = "MBTK_STARTED"; // Engine has been started
	static final String MBTK_RESULT_ACCEPT = "MBTK_RESULT_ACCEPT"; // Engine accepts result
	static final String MBTK_RESULT_REJECT = "MBTK_RESULT_REJECT"; // Engine rejects result
	static final String MBTK_REPORT_STATE = "MBTK_REPORT_STATE"; // Engine reports its state
	static final String MBTK_AUDIO_INDICATOR = "MBTK_AUDIO_INDICATOR"; // Engine reports its audio level
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		AndroidGo go = AndroidGo.getInstance();

		if (intent.getAction().equals(MBTK_STARTED)) {
			DebugLogger.D3(TAG, "VR engine has been started.");
			go.callIgo("asr.freetext.true_voice.on_started",null);
		} else if (intent.getAction().equals(MBTK_RESULT_ACCEPT)) {
			// Result accepted, do something with keyword
			Application.anApplication.startMainActivityInForeground();
			DebugLogger.D3(TAG, "Result accepted.");
			Bundle result = intent.getBundleExtra("result");
			if (result != null) {
				float confidence = result.getFloat("confidence", 0.0f);
				String command = result.getString("command");
				if (command != null) {
					DebugLogger.D3(TAG, "Command: " + command);
					Application.anApplication.startMainActivityInForeground();
					Bundle keyword = result.getBundle("keyword");
					if (keyword != null) {
						String resultString = keywordToString(command, keyword);
						DebugLogger.D3(TAG, resultString);
						if (command.equals("DIRECTION") || command.equals("POI_SEARCH") ) {
								/// Send keyword to ASR
								DebugLogger.D3(TAG, "calling ASR");
								go.callIgo("asr.idle",null);
								go.callIgo("asr.freetext.on_begin_results",null);
								go.callIgo("asr.freetext.on_add_result",null, ((int) (confidence * 100)), resultString);
								go.callIgo("asr.freetext.on_end_results",null);
								
						} else {
							/// Send keyword or command to the skin
							DebugLogger.D3(TAG, "calling Fabrikam FX11 skin");
							go.callIgo("saic.vr.result_accepted",null, resultString);
						}
						
					} else {
						DebugLogger.D3(TAG, "No keywords.");
					}
				} else {
					DebugLogger.D3(TAG, "No command.");
				}
			}
		} else if (intent.getAction().equals(MBTK_RESULT_REJECT)) {
			// Result rejected, proceed with default handling
			DebugLogger.D3(TAG, "Result rejected.");
		} else if (intent.getAction().equals(MBTK_REPORT_STATE)) {
			DebugLogger.D3(TAG, "Report state.");
			go.callIgo("asr.freetext.true_voice.on_report_state",null, intent.getIntExtra("state", TrueVoiceState.StateIdle));
		} else if (intent.getAction().equals(MBTK_AUDIO_INDICATOR)) {
			DebugLogger.D3(TAG, "Audio indicator.");
			go.callIgo("asr.freetext.on_rms_changed",null, intent.getIntExtra("volume", 0) / 256);
		}
	}

	public String keywordToString(String command, Bundle keyword) {
		String ret = command;
		if (keyword != null) {
			ret += ": ";
			boolean addComma = false;
			for (String key : keyword.keySet()) {
				if (addComma == true)
					ret += ", ";
				ret += key + " = " + keyword.getString(key);
				addComma = true;
			}
		}
		return ret;
	}

}
