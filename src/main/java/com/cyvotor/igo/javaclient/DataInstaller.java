/*
 * Puts the debugger binary from the assets in place under Config.serverFolder and marks it
 * runnable, failing with IOException otherwise.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;

public class DataInstaller {

	private static final String logname = "DataInstaller";

	/**
	 * Writes the gdbserver asset as an executable into the app's private folder.
	 */
	public static void unpackDebugger(Resources resources) throws IOException {
		// Config.serverFolder must end with a path separator, since the file name is appended
		// directly.
		String dest = Config.serverFolder + "gdbserver";
		StreamUtility.unsplitAsset(resources, "gdbserver", dest);
		if (!new File(dest).setExecutable(true))
			throw new IOException("cannot make " + dest + " executable");
		DebugLogger.D3(logname, "unpacked " + dest);
	}
}
