package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The screen asking for the SD card. Application.checkForSDCard closes it once the card is back;
 * the action CLEAR comes from the dismissed notification.
 */
public class InsertSDCard extends Activity {
	private static final String logname = "InsertSDCard";
	static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";
	static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";

	/** Posts the missing-card notification (once) and opens this screen, unless the card is there. */
	public static void show() {
		if (Application.checkForSDCard(true))
			return;
		DebugLogger.D3(logname, "show");
		Intent intent = new Intent(ACTION_DEFAULT);
		intent.setPackage(Application.anApplication.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Application.anApplication.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ACTION_CLEAR.equals(getIntent().getAction())) {
			DebugLogger.D3(logname, "notification cleared");
			Application.setSDNotificationCleared(true);
			finish();
			return;
		}
		TextView text = new TextView(this);
		text.setText(R.string.sdcard_missing);
		text.setPadding(32, 32, 32, 32);
		setContentView(text);
		Application.setInsertSDCard(this);
	}

	@Override
	protected void onDestroy() {
		if (Application.getInsertSDCard() == this)
			Application.setInsertSDCard(null);
		super.onDestroy();
	}
}
