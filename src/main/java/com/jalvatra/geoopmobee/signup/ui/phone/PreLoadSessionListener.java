/*
 * Reacts to the session finishing loading. On success it opens the GPS tracking preference screen
 * when the launching intent carries a show_settings extra, and otherwise hands off to the
 * application's post-authentication handling. On failure it switches the activity to Screen(1, 0).
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.content.Intent;

import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.GPSTrackingPreference;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;

public final class PreLoadSessionListener implements GeoopSession.OnSessionLoadedListener {
    public final PreLoad preLoad;

    public PreLoadSessionListener(PreLoad preLoad) {
        this.preLoad = preLoad;
    }

    @Override
    public final void onSessionLoaded(boolean result) {
        PreLoad load = this.preLoad;
        if (result) {
            // The extra defaults to false, so an intent without it takes the authentication
            // branch.
            if (load.activity.getIntent().getBooleanExtra("show_settings", false)) {
                load.startActivity(new Intent(load.activity, GPSTrackingPreference.class));
            } else {
                // The stored has_limit_records flag counts only when a session exists and is
                // authenticated. Its negation is passed on, so a stored true for an authenticated
                // session passes false.
                boolean hasLimitRecords = GeoopSession.getInstance() != null && GeoopSession.getInstance().isAuthenticated()
                        && SharedPrefUtils.getBooleanData(GeoopApplication.instance(), "has_limit_records");
                GeoopApplication.instance().handleAuthenticationPerformed(load.activity, !hasLimitRecords, false);
            }
        } else {
            Screen screen = new Screen(1, 0);
            load.activity.changeScreen(screen, true);
        }
    }
}
