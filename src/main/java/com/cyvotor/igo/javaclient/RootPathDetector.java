package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;

/**
 * Finds the data root (Config.sdcardDir): the first existing folder of the list in
 * [folders] linked_root_list, then, where the root holds a file named
 * Config.link_to_sdcard_igo_dir (SD cards keep no symbolic links), the folder it names.
 */
public class RootPathDetector {

	private static final String logname = "RootPathDetector";

	public static void detect() {
		String list = Config.getString("folders", "linked_root_list", Config.def_linked_root_list);
		if (list != null) {
			for (String root : list.split(",")) {
				root = root.trim();
				if (root.length() > 0 && StreamUtility.isDirectory(root)) {
					Config.sdcardDir = root.endsWith("/") ? root : root + "/";
					break;
				}
			}
		}
		if (Config.sdcardDir != null) {
			File link = new File(Config.sdcardDir, Config.link_to_sdcard_igo_dir);
			if (link.isFile()) {
				try {
					String target = StreamUtility.readFile(link.getPath()).trim();
					if (StreamUtility.isDirectory(target))
						Config.sdcardDir = target.endsWith("/") ? target : target + "/";
					else
						DebugLogger.D2(logname, "dead link " + link + ": " + target);
				} catch (IOException e) {
					DebugLogger.D2(logname, "reading " + link, e);
				}
			}
		}
		DebugLogger.D3(logname, "sdcardDir: " + Config.sdcardDir);
	}
}
