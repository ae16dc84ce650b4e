/*
 * Defines the reporting contract that concrete trackers implement through the abstract send
 * methods. Every final logAndSend method first writes to the local Ln log and then forwards to the
 * matching abstract send call. Info reports are enriched with optional extra data and the caller's
 * stack trace.
 */
package com.jalvatra.geoopmobee.analytics;

import android.util.Log;

import java.util.Map;

import roboguice.util.Ln;

public abstract class BugTracker {

    public abstract void sendError(String tag, String message);
    public abstract void sendError(Exception message);

    public abstract void sendInfo(String tag, String message);

    public abstract void sendWarning(String tag, String message);

    /**
     * Exception created manually to carry a message and the current stack trace.
     */
    public static class ManualDebugException extends Exception{
        /**
         * Never thrown by the code here; it is only built so its stack trace can be captured or
         * passed to a tracker.
         */
        public ManualDebugException(String message){
            super(message);
        }
    }

    public final void logAndSendError(Exception message) {
        Ln.e(message);
        sendError(message);
    }

    public final void logAndSendInfo(String message) {
        logAndSendInfo(message, null);
    }

    public final void logAndSendWarning(String tag, String message) {
        Ln.w(message);
        sendWarning(tag, message);
    }

    public final void logAndSendInfo(String message, Map<String, String> extraData) {

        // Created only to capture the current call stack; Log.getStackTraceString turns it into
        // text. With null extraData the message starts "Extra data: \n" followed directly by the
        // stack trace section.
        ManualDebugException e = new ManualDebugException(message);
        message = "Extra data: \n" + (null == extraData ? "" : extraData.toString()) +
                "\n\nStack trace: \n" + Log.getStackTraceString(e) + "\n\n";
        Ln.d(message);
        sendInfo("Extra data info", message);
    }

    public final void logAndSendError(String tag, String message) {
        Ln.e(message);
        sendError(tag, message);
    }
}
