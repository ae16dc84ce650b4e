/* Stand-in for the NewRelic agent's API (not served): a plain analytics stand-in that keeps what the app
 * hands it in the log and reports it nowhere. */
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike the New Relic agent, withApplicationToken ignores its token and start ignores its
 * context, only setting the flag that isStarted reads, and the record calls always return true.
 */
public final class NewRelic {
    private static final String TAG = "NewRelic";
    private static final AtomicLong INTERACTIONS = new AtomicLong();
    private static volatile boolean started;

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public void start(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    public static void noticeNetworkFailure(String url, String method, long startTime, long endTime, Exception e) {
        Log.d(TAG, "network failure " + method + " " + url, e);
    }

    public static void noticeNetworkFailure(String url, long startTime, long endTime, Exception e) {
        Log.d(TAG, "network failure " + url, e);
    }

    public static void noticeHttpTransaction(String url, int statusCode, long startTime, long endTime,
                                             long bytesSent, long bytesReceived, String responseBody,
                                             Map<String, String> params) {
        Log.d(TAG, "http " + statusCode + " " + url + " " + responseBody);
    }

    public static boolean recordHandledException(Exception e) {
        Log.d(TAG, "handled exception", e);
        return true;
    }

    public static boolean recordCustomEvent(String eventType, String eventName, Map<String, Object> attributes) {
        Log.d(TAG, "event " + eventType + " " + eventName + " " + attributes);
        return true;
    }

    public static boolean recordBreadcrumb(String name, Map<String, Object> attributes) {
        Log.d(TAG, "breadcrumb " + name + " " + attributes);
        return true;
    }

    public static String startInteraction(String name) {
        return name + "#" + INTERACTIONS.incrementAndGet();
    }

    public static void endInteraction(String id) {
        Log.d(TAG, "interaction " + id);
    }
}
