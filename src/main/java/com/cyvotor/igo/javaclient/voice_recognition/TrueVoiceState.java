/*
 * Lets iGo switch an external speech engine between idle and activated. registerFunctors binds the
 * name asr.freetext.true_voice.set_state to setState. setState sends a broadcast addressed to one
 * receiver component, carrying the partner flag and the state as 0 or 1.
 */
package com.cyvotor.igo.javaclient.voice_recognition;

import android.content.ComponentName;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

/**
 * Functor collection that sets the state of the True Voice engine.
 */
public class TrueVoiceState implements IFunctorCollection {
	private static String Tag = TrueVoiceState.class.getSimpleName();
	
	/**
	 * The broadcast is addressed to this exact package and class, so only that component receives
	 * it.
	 */
	public static final String SpeechPackage = "com.amivoicethai.speech";
	public static final String SpeechClass = "com.amivoicethai.mbtk.mbtkBroadcastReceiver";
	/**
	 * Integer codes sent in the state extra; StateIdle is also the fallback when the engine's
	 * state report carries none.
	 */
	public static final Integer StateIdle = 0;
	public static final Integer StateActivated = 1;
	public static final String PartnerFlag = "iGo";
	
	
	/**
	 * true sends StateActivated (1) and false sends StateIdle (0); state must not be null, since
	 * it is unboxed.
	 */
	public void setState(Boolean state) {
		DebugLogger.D3(Tag, "set state to" + (state ? "activated" : "idle"));
		Intent i = new Intent();
		i.setComponent(new ComponentName(SpeechPackage, SpeechClass));
		i.setAction("MBTK_SET_STATE");
		i.putExtra("partner", PartnerFlag);
		i.putExtra("state", (state ? StateActivated : StateIdle));
		// The iGo activity must exist here, because the broadcast is sent through it.
		Application.getIgoActivity().sendBroadcast(i);
	}
	
	@Override
	public void registerFunctors() {
		DebugLogger.D3(Tag, "registerFunctors");
		AndroidGo.getInstance().registerFunctor("asr.freetext.true_voice.set_state",this, "setState");
	}

}
