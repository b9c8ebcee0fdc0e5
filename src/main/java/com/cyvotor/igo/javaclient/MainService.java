package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.voice_recognition.TrueVoiceState;

/**
 * The service that keeps the process alive while the engine runs, also without the activity.
 */
public class MainService extends Service {
	private static final String logname = "MainService";

	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		DebugLogger.D4(logname, "onCreate");
		super.onCreate();
		Application.setMainService(this);
	}

	@Override
	public void onDestroy() {
		DebugLogger.D4(logname, "onDestroy");
		Application.setMainService(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Registers the functor collections and receivers the engine needs while it runs. */
	public void registerInterfaces() {
		DebugLogger.D4(logname, "registerInterfaces");
		Application app = Application.anApplication;
		app.registerFunctorCollection(MailSmsContacts.INSTANCE);
		app.registerFunctorCollection(new TrueVoiceState());
		app.registerCommonReceivers();
	}

	/** Shows or removes the notification that the app runs in the background, keeping the service in the foreground. */
	public void showBGNotification(boolean show) {
		if (show) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(this, "com.cyvotor.igo.javaclient.MainActivity");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			Notification notification = NotificationCreator.create(this, getString(R.string.app_name), "",
					Application.STATUS_BAR_ICON_ID, pendingIntent);
			startForeground(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
		} else {
			stopForeground(true);
		}
	}
}
