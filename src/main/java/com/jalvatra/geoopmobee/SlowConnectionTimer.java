package com.jalvatra.geoopmobee;

import android.app.Activity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells the user that the connection is slow when a request is still running after a while. The
 * caller cancels the returned task once the request has finished.
 */
public final class SlowConnectionTimer {

	private static final long DELAY_MILLIS = 10000L;
	private static final SlowConnectionTimer INSTANCE = new SlowConnectionTimer();

	private final Timer timer = new Timer("SlowConnectionTimer", true);

	private SlowConnectionTimer() {
	}

	public static SlowConnectionTimer getInstance() {
		return INSTANCE;
	}

	public TimerTask start(final Activity activity) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(() -> Toast.makeText(activity,
						"The connection is slow, please wait", Toast.LENGTH_LONG).show());
			}
		};
		timer.schedule(task, DELAY_MILLIS);
		return task;
	}
}
