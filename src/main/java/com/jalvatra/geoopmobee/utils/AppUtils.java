/*
 * Static helpers, never instantiated: the one method adds a path segment to a base URL read from
 * preferences and starts a view intent for the result.
 */
package com.jalvatra.geoopmobee.utils;

import android.content.Intent;
import android.net.Uri;

import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

public final class AppUtils {

	private AppUtils() {
	}

	/** Opens the support site's two-factor authentication troubleshooting page in the browser. */
	public static void openMFATroubleshooting() {
		GeoopApplication app = GeoopApplication.instance();
		Uri page = Uri.parse(Preferences.getString("geoop_support_url", app, "")).buildUpon()
				.appendPath("mfa-troubleshooting").build();
		// FLAG_ACTIVITY_NEW_TASK is needed because this starts from the application context, not
		// from an activity.
		app.startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
