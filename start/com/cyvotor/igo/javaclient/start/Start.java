package com.cyvotor.igo.javaclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.cyvotor.igo.javaclient.contacts.ContactsProviderStandIn;
import com.cyvotor.igo.javaclient.engine.EngineStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, the way Android does: the Application named in the manifest, then the
 * MAIN/LAUNCHER activity; the user grants the permissions asked. It prints what the screen shows and what the engine
 * stand-in received. Not a test: it holds no assertion.
 */
public final class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		if (!result.wasSuccessful()) {
			result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {

		@Test
		@SuppressWarnings("unchecked")
		public void launch() throws Exception {
			android.app.Application app = RuntimeEnvironment.getApplication();
			System.out.println("application: " + app.getClass().getName());
			Host.setUpDevice();
			// One provider instance serves both authorities, which are joined with ";".
			Robolectric.setupContentProvider(ContactsProviderStandIn.class,
					ContactsContract.AUTHORITY + ";" + android.provider.Contacts.AUTHORITY);

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
			launcher.setClassName(app, info.activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup();
			Activity activity = controller.get();
			System.out.println("activity: " + activity.getClass().getName());
			// The printed names are read back from the same last request that was just granted.
			if (Host.grantRequestedPermissions(activity)) {
				System.out.println("permissions: granted " + String.join(", ",
						shadowOf(activity).getLastRequestedPermission().requestedPermissions));
			}

			String toast = null;
			Dialog dialog = null;
			// SystemClock here is Robolectric's clock, which moves only through idleFor below, so
			// the loop ends after at most 80 rounds of 100 ms whatever the real time taken.
			long end = SystemClock.uptimeMillis() + 8000;
			while (!activity.isFinishing() && SystemClock.uptimeMillis() < end) {
				// Runs the main looper's due work first, so toasts and dialogs it posts are seen
				// in the same round.
				shadowOf(Looper.getMainLooper()).idle();
				// Only a change of text is printed, so the same toast shown twice in a row prints
				// once.
				if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
					toast = ShadowToast.getTextOfLatestToast();
					System.out.println("toast: " + toast);
				}
				// Dialogs are compared by identity, so each new dialog is printed once even with
				// the same message.
				if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != dialog) {
					dialog = ShadowDialog.getLatestDialog();
					// AlertDialog shows its message in android.R.id.message; any other dialog is
					// printed by class name.
					TextView message = dialog.findViewById(android.R.id.message);
					System.out.println("dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
				}
				// The real sleep gives the engine and other background threads time to run between
				// rounds.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			}
			System.out.println("activity " + (activity.isFinishing() ? "finished" : "still running: " + activity.getTitle()));
			System.out.println("engine received " + EngineStandIn.calls().size() + " calls");
			for (EngineStandIn.Call call : EngineStandIn.calls()) {
				System.out.println("engine received: " + call);
			}
		}
	}
}
