package com.jalvatra.geoopmobee;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.drawer.MenuItem;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.preferences.DeveloperPreference;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

/** Points the app at the local replacement server through its developer setting, and waits for the app. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the server (once per run) and selects it as the app's test server. */
    public static StubServer useStubServer() {
        // the device has no geocoding service: addresses keep the coordinates the server gives
        ShadowGeocoder.setIsPresent(false);
        // and, as in a fresh process, no action an earlier test started still runs: the app drops an action while
        // one of its kind runs (one caught in a geocoding that the device can't answer holds it for 15 s)
        awaitIdle("an earlier test's work");
        // each test is a fresh start of the app: no permission check left over from an earlier one
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        // and the FileProvider knows this test's folders, not those of an earlier one
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        StubServer server = StubServer.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putString(DeveloperPreference.KEY_SERVER_SETTINGS, String.valueOf(DeveloperPreference.TEST_INDEX))
                .putString(DeveloperPreference.KEY_SERVER_BRANCH_SETTINGS, server.url())
                .commit();
        GeoopApplication.setHttpServer(prefs);
        return server;
    }

    /** Opens the login form from the landing screen and submits the name and password. */
    public static void submitLogin(LandActivity a, String username, String password) {
        a.findViewById(R.id.login).performClick();
        await("the login form", 5000, () -> a.findViewById(R.id.do_login) != null);
        ((EditText) a.findViewById(R.id.username)).setText(username);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.do_login).performClick();
    }

    /** Waits for the two-factor code screen and the code the server sent, and confirms it. */
    public static void enterSentCode(LandActivity a, Map<String, Object> mfa, boolean trustDevice) {
        await("the code screen and the code", 20000, () -> {
            View code = a.findViewById(R.id.et_otp_code);
            return code != null && code.isShown() && mfa.get("sentCode") != null;
        });
        ((EditText) a.findViewById(R.id.et_otp_code)).setText((String) mfa.get("sentCode"));
        ((CheckBox) a.findViewById(R.id.cb_skip)).setChecked(trustDevice);
        a.findViewById(R.id.btn_confirm_code).performClick();
    }

    /** Logs in from the landing screen with the given user; returns the intent the app then starts. */
    public static Intent login(LandActivity a, String username, String password) {
        submitLogin(a, username, password);
        final Intent[] started = new Intent[1];
        await("the next screen", 30000, () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Logs in from the landing screen and opens the main screen with the intent the app then sends, once the login's
     * sync has ended (its last step asks for the events): what a user then opens holds what that sync brought.
     */
    public static ActivityController<MainActivity> openMain(String username, String password) {
        Intent main;
        int from = StubServer.get().log().size();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            main = login(c.get(), username, password);
        }
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, main).setup();
        await("the login's sync", 60000, () -> StubServer.get().log(from).stream().anyMatch(l -> l.startsWith("/events")));
        awaitIdle("the login's sync");
        return m;
    }

    /**
     * Waits until the app has had no action running or queued (a sync, an upload, a retrieval) for half a second, as a
     * user who acts once the screen has settled.
     */
    public static void awaitIdle(String what) {
        long[] idleSince = {0};
        await(what + " to end", 60000, () -> {
            if (!ServiceManager.listOfCurrentlyRunningActions().isEmpty() || !ServiceManager.listOfQueuedActions().isEmpty()) {
                idleSince[0] = 0;
                return false;
            }
            if (idleSince[0] == 0) idleSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - idleSince[0] >= 500;
        });
    }

    /** The drawer's entries, once it has been filled. */
    public static List<MenuItem> drawer(MainActivity a) {
        ListView list = drawerList(a);
        await("the drawer", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((MenuItem) list.getAdapter().getItem(i));
        return items;
    }

    private static ListView drawerList(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("drawer").getView().findViewById(R.id.list);
    }

    /** Taps the drawer entry with the label; returns the intent it started, or null when it opened in place. */
    public static Intent tapDrawer(MainActivity a, String label) {
        List<MenuItem> items = drawer(a);
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(items.get(i).label)) {
                drawerList(a).performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError("No drawer entry " + label);
    }

    /** The ids of the records a list's rows show, in order; rows without a record (headers, footers) are left out. */
    public static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IdentityInterface) ids.add(((IdentityInterface) item).getId());
        }
        return ids;
    }

    /** The position of the list's row that shows the record with the id, headers counted, or -1. */
    public static int position(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IdentityInterface && ((IdentityInterface) item).getId() == id) return i;
        }
        return -1;
    }

    /** The activity class that an intent the app started resolves to. */
    public static String target(Intent intent) {
        // as startActivity does, a content URI's type comes from its provider
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(c));
        return c.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
    }

    /**
     * Taps the screen's sync menu item until the condition holds: a sync asked for while another is
     * running is dropped, so the user taps again.
     */
    public static void syncUntil(android.app.Activity a, String what, long timeoutMillis, BooleanSupplier condition) {
        repeatUntil(what, timeoutMillis, () -> shadowOf(a).clickMenuItem(R.id.sync), condition);
    }

    /**
     * Waits until a sync asked for after the server's log had that many entries has ended (its last step asks for the
     * events), so that it does not run on into the next test.
     */
    public static void awaitSyncEnd(StubServer server, int from) {
        try {
            await("the sync's end", 30000, () -> server.log(from).stream()
                    .anyMatch(l -> l.startsWith("/events")));
        } catch (AssertionError e) {
            throw new AssertionError("the sync did not end; the server was asked for " + server.log(from), e);
        }
    }

    /** Does the action every 3 seconds until the condition holds (a sync asked for during another is dropped). */
    public static void repeatUntil(String what, long timeoutMillis, Runnable action, BooleanSupplier condition) {
        long[] next = {0};
        await(what, timeoutMillis, () -> {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= next[0]) {
                action.run();
                next[0] = System.currentTimeMillis() + 3000;
            }
            return false;
        });
    }

    /** The next screen the app started, past the permission screens (Dexter's) started before it. */
    public static Intent nextScreen(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() != null && i.getComponent().getClassName().contains("Dexter")) i = shadowOf(a).getNextStartedActivity();
        return i;
    }

    /** The shown fragment of that type, in the screen or in one of its fragments. */
    public static <T> T shown(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return find(a.getSupportFragmentManager(), type);
    }

    private static <T> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout, or after a minute where the timeout is
     * shorter: a shared, busy machine can take many times as long as an idle one.
     */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + Math.max(timeoutMillis, 60000);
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
