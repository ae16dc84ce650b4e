/*
 * Saves the result of a finished token task as a string preference, under the key from the app's
 * fcm_token_key resource, using the application given at construction; a failed task leaves the
 * stored value unchanged.
 */
package com.jalvatra.geoopmobee.application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.Objects;

/**
 * Stores the FCM token in the preferences once the token task succeeds.
 */
public final class FcmTokenCompleteListener implements OnCompleteListener {
    public final GeoopApplication application;

    public FcmTokenCompleteListener(GeoopApplication geoopApplication) {
        this.application = geoopApplication;
    }

    public final void onComplete(Task task) {
        GeoopApplication geoopApplication = this.application;
        Objects.requireNonNull(geoopApplication);
        // Only a successful task is read, and its result is cast to String before it is stored.
        if (task.isSuccessful()) {
            String str = (String) task.getResult();
            Preferences.setString(geoopApplication.getResources().getString(R.string.fcm_token_key), geoopApplication.getApplicationContext(), str);
        }
    }
}
