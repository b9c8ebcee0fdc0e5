package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The alert screen that Application.alert opens: its message and up to three labelled buttons.
 * A button or the timeout closes it and broadcasts the given intent with the ClientId and the
 * number of the button pressed ("Button", 1..3, or 0 when the time ran out).
 */
public class WarnerBrothers extends Activity {
	private static final String logname = "WarnerBrothers";

	private final Handler mHandler = new Handler();
	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			answer(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		TextView message = new TextView(this);
		message.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
		layout.addView(message);

		int buttons = intent.getIntExtra("NofUserButtons", 0);
		for (int i = 1; i <= Math.max(buttons, 1); i++) {
			Button button = new Button(this);
			// a plain alert gives no labels: it gets just an OK button
			button.setText(buttons == 0 ? getString(android.R.string.ok) : intent.getStringExtra("Button" + i));
			final int number = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(number);
				}
			});
			layout.addView(button);
		}
		setContentView(layout);

		int timeoutSec = intent.getIntExtra("Timeout", 0);
		if (timeoutSec > 0)
			mHandler.postDelayed(mTimeout, timeoutSec * 1000L);
	}

	private void answer(int button) {
		DebugLogger.D4(logname, "answer: " + button);
		mHandler.removeCallbacks(mTimeout);
		String action = getIntent().getStringExtra("Intent");
		if (action != null && action.length() > 0)
			sendBroadcast(new Intent(action)
					.putExtra("ClientId", getIntent().getIntExtra("ClientId", 0))
					.putExtra("Button", button));
		finish();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mTimeout);
		super.onDestroy();
	}
}
