/*
 * Routes each string-based report to one private sendMessage call, tagged with the matching
 * android.util.Log priority: ERROR, INFO or WARN.
 */
package com.jalvatra.geoopmobee.analytics;

import android.app.Application;
import android.util.Log;

public class CrashlyticsBugTracker extends BugTracker {

    public CrashlyticsBugTracker(Application application) {
    }

    @Override
    public void sendError(String tag, String message) {
        // Error, info and warning reports differ only in the Log priority passed along.
        sendMessage(Log.ERROR, tag, message);
    }

    @Override
    public void sendError(Exception message) {
    }

    @Override
    public void sendInfo(String tag, String message) {
        sendMessage(Log.INFO, tag, message);
    }

    @Override
    public void sendWarning(String tag, String message) {
        sendMessage(Log.WARN, tag, message);
    }

    private void sendMessage(int importance, String tag, String message) {
    }
}
