package com.jalvatra.geoopmobee;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.DeveloperPreference;
import com.jalvatra.stubserver.StubServer;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

/** Points the app at the local replacement server through its developer setting, and waits for the app. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the server (once per run) and selects it as the app's test server. */
    public static StubServer useStubServer() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // the device has no geocoding service: addresses keep the coordinates the server gives
        ShadowGeocoder.setIsPresent(false);
        StubServer server = StubServer.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putString(DeveloperPreference.KEY_SERVER_SETTINGS, String.valueOf(DeveloperPreference.TEST_INDEX))
                .putString(DeveloperPreference.KEY_SERVER_BRANCH_SETTINGS, server.url())
                .commit();
        GeoopApplication.setHttpServer(prefs);
        return server;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
