/*
 * Reports every error, info and warning through NewRelic.noticeNetworkFailure, using one fixed URL
 * constant as the base and one label.
 */
package com.jalvatra.geoopmobee.analytics;

import com.newrelic.agent.android.NewRelic;

public class NewRelicBugTracker extends BugTracker {

    private static final String URL = "http://caught_exception.android.bugreports.example/";
    private static final String CAUGHT_EXCEPTION = "Caught Exception";

    @Override
    public void sendError(Exception message) {
        NewRelic.noticeNetworkFailure(URL, CAUGHT_EXCEPTION, 1L, 2L, message);
    }

    @Override
    public void sendInfo(String tag, String message) {
        // The level and tag are appended to the URL so reports can be told apart, and the text is
        // wrapped in ManualDebugException so a stack trace travels with it; the two long arguments
        // are fixed values.
        NewRelic.noticeNetworkFailure(URL + " - INFO - " + tag, CAUGHT_EXCEPTION, 1L, 2L, new ManualDebugException(message));
    }

    @Override
    public void sendWarning(String tag, String message) {
        NewRelic.noticeNetworkFailure(URL + " - WARNING - " + tag, CAUGHT_EXCEPTION, 1L, 2L, new ManualDebugException(message));
    }

    @Override
    public void sendError(String tag, String message) {
        NewRelic.noticeNetworkFailure(URL + " - ERROR - " + tag, CAUGHT_EXCEPTION, 1L, 2L, new ManualDebugException(message));
    }
}
