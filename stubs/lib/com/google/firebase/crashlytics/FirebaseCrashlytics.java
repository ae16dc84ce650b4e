/* Stand-in for Firebase Crashlytics (not served; a crash-reporting service): keeps what it is handed in the log
 * and reports it nowhere. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.v(TAG, key + "=" + value);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.v(TAG, "exception", throwable);
    }
}
