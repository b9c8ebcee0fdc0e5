package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Config;

/**
 * The engine's system settings (sys.txt and the layers above it, as Config has loaded them).
 */
public final class SysConfig {
	private static final SysConfig instance = new SysConfig();

	private SysConfig() {
	}

	public static SysConfig getInstance() {
		return instance;
	}

	public boolean getBool(String section, String key, boolean defaultValue) {
		return Config.getBool(section, key, defaultValue);
	}
}
