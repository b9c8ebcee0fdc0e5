/*
 * Tests how Config loads and reads its settings under Robolectric. This covers the built-in
 * sys.txt, the device ini found through aliases, the sys.txt in the app's external files folder
 * and a linked root. It also covers line parsing, typed getters, reloading and log rotation, plus
 * the OS language keys and the path helpers. Each test writes sys.txt into sdDir, calls
 * Config.initialize, then checks the getters or the messages ShadowLog captured under the tag
 * "cyvotor". neutralConfig rewrites a neutral file and re-initializes after every test.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * The neutral settings are an empty logcat_file, logcat_level 3, an empty display driver and
	 * an empty [test] section. Tests append their own keys after it, so CFG's six lines come
	 * first.
	 */
	private static final String CFG = "[android]\nlogcat_file=\nlogcat_level=3\n[rawdisplay]\ndriver=\n[test]\n";

	/**
	 * The app's external files folder, Android/data/<package>/files, where Config is expected to
	 * find sys.txt.
	 */
	private static File sdDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + Config.packageName + "/files");
	}

	private static void write(File file, byte[] bytes) throws IOException {
		// Parent folders are created first because the test folders may not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private static void sdSysTxt(String text) throws IOException {
		write(new File(sdDir(), "sys.txt"), text.getBytes("UTF-8"));
	}

	private static boolean logged(String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cyvotor"))
			if (item.msg.contains(part))
				return true;
		return false;
	}

	/** Layer-10 values outlive their file: leave neutral ones for the tests that follow. */
	@After
	public void neutralConfig() throws IOException {
		// The link file is removed first, so the next initialize reads sdDir again.
		new File(sdDir(), "android_linked_root").delete();
		sdSysTxt(CFG);
		Config.initialize();
	}

	@Test
	public void startLoadsBuiltInThenDeviceIniThenSdSysTxt() throws IOException {
		sdSysTxt("[android]\nlogcat_level=2\n[rawdisplay]\ndriver=\"sd\"\n");
		Config.initialize();
		// built-in sys.txt alone
		assertEquals("auto", Config.getString("rawdisplay", "screen_xy", null));
		// SD sys.txt comes later at the same priority (10) as the built-in one
		assertEquals(2, Config.logcat_level);
		// default_android.ini (1090) sets no driver, so the user's choice stands
		assertEquals("sd", Config.getString("rawdisplay", "driver", null));
	}

	@Test
	public void deviceIniIsFoundThroughAlias() {
		ShadowBuild.setDevice("generic_x86");
		Config.initialize();
		assertTrue(logged("aliases loaded, Build.DEVICE:generic_x86 device:default_android"));
		assertTrue(logged("using device config by : default_android"));
	}

	@Test
	public void reloadReadsChangedSdSysTxt() throws IOException {
		sdSysTxt(CFG + "key=1\n");
		Config.initialize();
		sdSysTxt(CFG + "key=2\n");
		// The reload is expected to re-read the changed file, so key goes from 1 to 2.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		assertEquals(2, Config.getInt("test", "key", 0));
	}

	@Test
	public void badLineIsLoggedAndSkipped() throws IOException {
		sdSysTxt(CFG + "no pair here\nafter = \"x y\"\n");
		Config.initialize();
		assertTrue(logged("bad line: " + sdDir() + "/sys.txt:7: no pair here"));
		// Section and key are looked up regardless of case. The quotes around the value are
		// removed and its inner space is kept.
		assertEquals("x y", Config.getString("TEST", "After", null));
	}

	@Test
	public void byteOrderMarkSelectsCharset() throws IOException {
		// Each charset writes U+FEFF as its own byte order mark. Config has to pick the charset
		// from those bytes to read the accented letters back.
		String[][] boms = { { "UTF-8", "\uFEFF" }, { "UTF-16LE", "\uFEFF" }, { "UTF-16BE", "\uFEFF" }, { "UTF-32LE", "\uFEFF" } };
		for (String[] bom : boms) {
			String text = bom[1] + "[test]\nname=\u00c1rv\u00edz " + bom[0] + "\n";
			write(new File(sdDir(), "sys.txt"), text.getBytes(bom[0]));
			Config.initialize();
			assertEquals("\u00c1rv\u00edz " + bom[0], Config.getString("test", "name", null));
		}
	}

	@Test
	public void unparsableOrMissingValueGivesDefault() throws IOException {
		sdSysTxt(CFG + "num=12x\nflag=maybe\nreal=1.5\n");
		Config.initialize();
		// "12x" is not a whole number, so the default 7 is returned. "maybe" is not a boolean
		// either, so the default true stands.
		assertEquals(7, Config.getInt("test", "num", 7));
		assertEquals(7L, Config.getLong("test", "missing", 7L));
		assertTrue(Config.getBool("test", "flag", true));
		assertEquals(1.5, Config.getDouble("test", "real", 0), 0);
	}

	@Test
	public void linkedRootMovesDataFolder() throws IOException {
		File other = new File(Environment.getExternalStorageDirectory(), "other_root");
		write(new File(other, "sys.txt"), (CFG + "where=other\n").getBytes("UTF-8"));
		// The link file holds the path of another folder. Config is expected to move sdcardDir
		// there, with a trailing slash, and to read that folder's sys.txt.
		write(new File(sdDir(), "android_linked_root"), other.getPath().getBytes("UTF-8"));
		Config.initialize();
		assertEquals(other.getPath() + "/", Config.sdcardDir);
		assertEquals("other", Config.getString("test", "where", null));
	}

	@Test
	public void logFileRotatesAtSizeLimit() throws IOException {
		StringBuilder bad = new StringBuilder();
		for (int i = 0; i < 40; i++)
			bad.append("bad line number ").append(i).append('\n');
		// Each of the 40 bad lines is logged to log.txt. With a 1 KiB limit and a count of 2, the
		// full file is moved to log.txt.1 and no log.txt.2 is kept.
		sdSysTxt("[android]\nlogcat_file=log.txt\nlogcat_max_file_size_in_kilobytes=1\nlogcat_max_file_count=2\n" + bad);
		Config.initialize();
		File log = new File(sdDir(), "log.txt");
		assertTrue(log.length() > 0 && log.length() < 1024 + 512);
		assertTrue(new File(sdDir(), "log.txt.1").length() >= 1024);
		assertFalse(new File(sdDir(), "log.txt.2").exists());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "de-rAT")
	public void osLanguageKeysForLocaleAndLanguage() {
		// de-AT gives the region key and then the plain language key. fr-FR gives only "english
		// US".
		assertEquals("german AT,german", Application.getOSLanguageKeys());
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertEquals("english US", Application.getOSLanguageKeys());
	}

	@Test
	public void libEglAndPathsAsWritten() {
		// no egl.cfg on the test machine
		assertEquals("/system/lib/egl/libGLES_android.so", Config.find_libEGL());
		// Relative paths get serverStartDir as a prefix, and absolute paths come back unchanged.
		assertEquals(Config.serverStartDir + "a/b", Config.translatePath("a/b"));
		assertEquals("/a/b", Config.translatePath("/a/b"));
	}
}
