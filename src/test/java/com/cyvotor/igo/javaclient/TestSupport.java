package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvotor.igo.javaclient.start.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the user's permission grant, a trap for System.exit, and a start behind the licence check. */
public final class TestSupport {

	/** Thrown instead of ending the test JVM when the code under test calls System.exit. */
	public static final class ExitCalled extends SecurityException {
		ExitCalled(int status) { super("System.exit(" + status + ")"); }
	}

	private static volatile boolean trapExit = false;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) {
				if (trapExit) throw new ExitCalled(status);
			}
		});
	}

	private TestSupport() { }

	/** Runs the main looper's work until done holds, for up to ten seconds; fails if it never does. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** While trapped, System.exit throws ExitCalled; call with false in @After. */
	public static void trapExit(boolean on) {
		trapExit = on;
	}

	/** The user grants every permission the manifest asks for. */
	public static void grantPermissions() {
		shadowOf(Application.anApplication).grantPermissions(
				"android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.RECORD_AUDIO");
	}

	/** The launcher activity started behind the licence check: its check goes straight on to startPrimo. */
	public static class LicensedMainActivity extends MainActivity {
		@Override
		protected void setLicenseChecker(String deviceId) {
			startPrimo();
		}
	}

	/** Grants the permissions and creates, starts and resumes the licensed launcher. */
	public static ActivityController<LicensedMainActivity> startLicensed() {
		grantPermissions();
		Host.setUpDevice();
		return Robolectric.buildActivity(LicensedMainActivity.class).setup();
	}
}
