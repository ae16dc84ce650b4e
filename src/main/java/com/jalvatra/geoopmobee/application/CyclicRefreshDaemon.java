/*
 * Runs a single background thread that repeatedly sleeps until the sync interval has elapsed since
 * the last refresh, then requests an immediate background sync if sync is enabled, the screen is
 * interactive and the session is authenticated. The interval is recomputed from preferences on
 * each pass. lastRefreshOccured is shared static state: onRefreshOccured resets it from outside
 * and calls ensureAlive, whose interrupt cuts the current sleep short so the wait is recomputed.
 * Errors in either step are swallowed, so the loop never exits.
 */
package com.jalvatra.geoopmobee.application;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.preferences.CacheAndSyncPreference;
import com.jalvatra.geoopmobee.preferences.Preferences;

import roboguice.util.Ln;

public class CyclicRefreshDaemon {

	/**
	 * In seconds, so an interval in minutes times MINUTE yields seconds.
	 */
	public static final long MINUTE = 60;

	private static boolean ASLEEP = false;

	/**
	 * With -1, the elapsed time is roughly the current epoch in milliseconds, far beyond any
	 * interval, so the first pass requests a refresh immediately.
	 */
	private static long lastRefreshOccured = -1;

	private static Thread foreverThread = new Thread(new Runnable() {

		@Override
		public void run() {
			loopForever();

		}
	}, "Cyclic Refresh Thread");

	public static void ensureAlive() {
		try {
			// A thread can be started only once; the exception from later calls is ignored, so
			// ensureAlive may be called any number of times.
			foreverThread.start();
		} catch (IllegalThreadStateException e) {
		}
		foreverThread.interrupt();
	}

	private static int getDefaultSyncIntervalFromPreferences() {
		String default_sync_interval = GeoopApplication.instance().getString(
				R.string.default_sync_interval);
		return Integer.parseInt(default_sync_interval);
	}

	private static int getSyncIntervalFromPreferences() {
		try {
			// The preference is stored as a string; a parse failure is reported and the default
			// from resources is used.
			return Integer.parseInt(Preferences.getString(GeoopApplication
					.instance().getString(R.string.key_sync_interval),
					GeoopApplication.instance(), getDefaultSyncIntervalFromPreferences() + ""));
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			return getDefaultSyncIntervalFromPreferences();
		}
	}

	/** Interval between synchronizations, in seconds. */
	private static long getSynchronizationTimeInterval() {
		// With sync off or the screen off, only an hourly check runs.
		if (!isSyncEnabled()) {
			return 3600;
		} else {
			if (!screenEnabled(GeoopApplication.instance())) {
				return 3600;
			}
		}
		int sync_interval = getSyncIntervalFromPreferences();
		// Only 2, 5, 30 and 60 minutes are accepted; 5 gives 300 seconds, while an unlisted value
		// such as 15 falls back to 600.
		switch (sync_interval) {
		case 2:
		case 5:
		case 30:
		case 60:
			return sync_interval * MINUTE;
		default:
			return 600;
		}
	}

	private static boolean isSyncEnabled() {
		return Preferences.getBoolean(CacheAndSyncPreference.SYNC,
				GeoopApplication.instance(), true);
	}

	private static void loopForever() {
		while (true) {
			Ln.d("Tick!");
			try {
				waitForNextRefreshTime();
			} catch (Throwable t) {
				/* Do nothing */
			}
			try {
				refreshIfAppropriate();
			} catch (Throwable t) {
				/* Do nothing */
			}
		}
	}

	public static void onRefreshOccured() {
		lastRefreshOccured = System.currentTimeMillis();
		ensureAlive();
	}

	private static void refreshIfAppropriate() {

		if (timeSinceAnyRefresh() >= getSynchronizationTimeInterval() * 1000) {
			// Stamped before the conditions are checked, so a skipped check still waits a full
			// interval before the next one.
			lastRefreshOccured = System.currentTimeMillis();
			if (isSyncEnabled()) {
				if (screenEnabled(GeoopApplication.instance())) {
					if (GeoopSession.getInstance().isAuthenticated()) {
						Ln.d("Calling a refresh");
						GeoopApplication.instance().requestImmediateBackgroundSync(true);
						return;
					}
				}
			}
			Ln.d("Too soon for periodic refresh");

		}

	}

	public static boolean screenEnabled(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isInteractive(); // check if screen is on

		return isScreenOn;
	}

	private static long timeSinceAnyRefresh() {
		return System.currentTimeMillis() - lastRefreshOccured;
	}

	private static void waitForNextRefreshTime() throws InterruptedException {
		// For example, with a 300-second interval and 120 000 ms since the last refresh, the
		// thread sleeps 180 000 ms.
		long untilTimeToDoSomething = (getSynchronizationTimeInterval() * 1000 - timeSinceAnyRefresh());
		if (untilTimeToDoSomething > 0) {
			Ln.d("Sleeping for " + untilTimeToDoSomething);
			ASLEEP = true;
			Thread.sleep(untilTimeToDoSomething);
			ASLEEP = false;
		}
	}

}
