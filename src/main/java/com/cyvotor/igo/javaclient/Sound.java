/*
 * Keeps the activity's volume keys on the navigation stream and passes that stream's volume
 * changes to the engine. init picks the stream and has to run before broadcasts are checked
 * against it. register subscribes to the system's volume broadcast unless the config turns this
 * off. onReceive drops changes to other streams, reads the current and maximum volume and calls
 * the engine.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * The audio stream navigation sounds use (Config.navigation_audio_stream): the activity's volume
 * keys control it, and its volume changes are passed to the engine.
 */
public final class Sound extends BroadcastReceiver implements IReceiver {
	private static final String logname = "Sound";

	// The system's broadcast for a changed stream volume and its stream extra.
	private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

	public static final Sound instance = new Sound();

	public int mSoundStream = Config.navigation_audio_stream;

	public static Sound getInstance() {
		return instance;
	}

	public void init(IgoActivity activity) {
		// The stream is read from Config again here, not left at the value the field got when the
		// class was loaded.
		mSoundStream = Config.navigation_audio_stream;
		activity.setVolumeControlStream(mSoundStream);
	}

	@Override
	public void register() {
		if (!Config.getBool("android", "disable_volume_changed_action", Config.def_disable_volume_changed_action)) {
			Application.anApplication.registerReceiver(this, new IntentFilter(VOLUME_CHANGED_ACTION));
		}
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast comes for every stream. A missing extra gives -1, so such an intent is
		// ignored unless mSoundStream is -1 itself.
		if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != mSoundStream)
			return;
		AudioManager am = Application.getAudioManager();
		int volume = am.getStreamVolume(mSoundStream);
		DebugLogger.D5(logname, "volume changed: " + volume);
		// Sent without waiting for an answer and with no out values, as two ints: the current
		// level and the stream's maximum, for example 7 and 15.
		AndroidGo.getInstance().callIgo("android.sound.volume_changed", null, volume, am.getStreamMaxVolume(mSoundStream));
	}
}
