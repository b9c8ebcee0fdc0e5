/*
 * Builds a status-bar notification with the given icon, title, text and tap intent, stamped with
 * the current time. From Android O on, a builder needs a channel id, so the method first registers
 * a low-importance channel named after the app under the fixed id and builds with that id.
 */
package com.cyvotor.igo.javaclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.cyvotor.igo.javaclient.R;

public final class NotificationCreator {
	private static final String CHANNEL_ID = "status";

	private NotificationCreator() { }

	/** A status-bar notification; from Android O on it goes to the app's own channel. */
	public static Notification create(Context context, String title, String text, int icon, PendingIntent intent) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This runs on every call, but re-creating a channel with an existing id adds no
			// second channel, so repeated calls keep one.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.setWhen(System.currentTimeMillis())
				.build();
	}
}
