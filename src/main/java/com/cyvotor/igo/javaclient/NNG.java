package com.cyvotor.igo.javaclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Loading and initialising the native engine library, and the engine's own calls.
 */
public final class NNG {
	private static final String logname = "NNG";

	private NNG() {
	}

	/**
	 * Loads the engine library and initialises the engine; Application.NNG_FullyLoaded tells
	 * whether both succeeded.
	 */
	public static synchronized void reInit() {
		try {
			System.loadLibrary(Config.libName);
			Application.NNG_FullyLoaded = init(Config.serverStartDir, Config.sdcardDir);
		} catch (UnsatisfiedLinkError e) {
			DebugLogger.D1(logname, "loading " + Config.libName + " failed", e);
			Application.NNG_FullyLoaded = false;
		}
		DebugLogger.D3(logname, "reInit: NNG_FullyLoaded = " + Application.NNG_FullyLoaded);
	}

	/** An image of the engine's data (e.g. a menu icon), null when the engine has none by that name. */
	public static Drawable loadImageAsDrawable(String name) {
		byte[] data = loadImage(name);
		Bitmap bitmap = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		return (bitmap == null) ? null : new BitmapDrawable(Application.anApplication.getResources(), bitmap);
	}

	public static native boolean IsIntroEnded();

	public static native void SendFirstFrameEvent();

	private static native boolean init(String startDir, String dataDir);

	/** The encoded image file, or null. */
	private static native byte[] loadImage(String name);
}
