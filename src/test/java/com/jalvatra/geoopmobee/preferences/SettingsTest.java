/*
 * Exercises the settings screens as a user reaches them. settings opens GeoopPreferencesActivity
 * from the drawer, and tap clicks a preference row by its title and returns the intent that click
 * started; the tests build the sub-screen activity from that intent. Each test signs in against a
 * StubServer, changes a preference, then checks the effect outside the screen. These effects
 * include static values on WebApi and GeoopApplication, the ContentResolver's sync state, the
 * tracking service's start and stop, or server requests and stored locations. tap, settings and
 * fixAt are shared with other tests in the package and beyond.
 */
package com.jalvatra.geoopmobee.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.account.LogoutTest;
import com.jalvatra.geoopmobee.application.CyclicRefreshDaemon;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The settings: opened from the drawer, what is new, privacy and keep-alive, the about screen, cache and sync, GPS tracking and its service, and the developer's server choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the setting with that title; returns the screen it started. */
    @SuppressWarnings("deprecation")
    static Intent tap(PreferenceActivity a, String title) {
        // Walks the root adapter of the preference screen, skipping items that are not
        // Preferences, and compares titles with contentEquals because they are CharSequences.
        // onItemClick on the screen runs the same handler a real row tap would.
        PreferenceScreen screen = a.getPreferenceScreen();
        android.widget.ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof android.preference.Preference && title.contentEquals(((android.preference.Preference) items.getItem(i)).getTitle())) {
                screen.onItemClick(a.getListView(), null, i, 0);
                return AppDriver.nextScreen(a);
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /** Once the tracking service has started, the device's GPS gives a fix there (the one it returns). */
    public static Location fixAt(Context c, double latitude, double longitude) {
        // Idling the main looper first lets work queued by the starting service run before the fix
        // is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix carries the current time in milliseconds; the server's stored location is later
        // matched on this time divided by 1000.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix;
    }

    /** Opens the settings from the drawer. */
    public static ActivityController<GeoopPreferencesActivity> settings(MainActivity main) {
        Intent open = AppDriver.tapDrawer(main, "Settings");
        // the app's provider gives the settings address its type, which the settings screen answers
        Intent typed = new Intent(open).setDataAndType(open.getData(), open.resolveType(main));
        // Resolving the typed intent confirms that the manifest routes it to
        // GeoopPreferencesActivity. The activity is then built from the untyped intent.
        assertEquals(GeoopPreferencesActivity.class.getName(), main.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        return Robolectric.buildActivity(GeoopPreferencesActivity.class, open).setup();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aboutShowsTheVersionAndSecurityOpensTwoFactor() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<AboutPreference> about = Robolectric.buildActivity(AboutPreference.class, tap(s.get(), "About")).setup()) {
            // The version name must be non-empty, so the equality below cannot pass on two blank
            // values.
            assertFalse(Utils.getVersionName().isEmpty());
            assertEquals(Utils.getVersionName(), about.get().version.getSummary().toString());
            // and the security entry opens the two-factor screen
            Intent security = tap(s.get(), "Security");
            // The security row starts LandActivity with the MFA action rather than a settings
            // screen of its own.
            assertEquals("com.jalvatra.geoopmobee.intent.MFA", security.getAction());
            assertEquals(com.jalvatra.geoopmobee.signup.ui.phone.LandActivity.class.getName(), security.getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void whatIsNewPrivacyAndKeepAlive() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get())) {
            // Each tap returns the intent it started, and that intent's data is the page it opens.
            assertEquals("market://details?id=com.jalvatra.geoopmobee", String.valueOf(tap(s.get(), "What is new").getData()));
            assertEquals("https://company.example/privacy-policy/", String.valueOf(tap(s.get(), "Privacy policy").getData()));
            CheckBoxPreference keepAlive = (CheckBoxPreference) s.get().findPreference(s.get().getString(R.string.key_keep_connection_alive));
            // The checkbox writes through to the static WebApi.KEEP_ALIVE, which is read right
            // after each setChecked, so the change must apply synchronously.
            keepAlive.setChecked(true);
            assertTrue(com.jalvatra.geoop.api.v1.WebApi.KEEP_ALIVE);
            keepAlive.setChecked(false);
            assertFalse(com.jalvatra.geoop.api.v1.WebApi.KEEP_ALIVE);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void scheduleShowsTheClientNameAndHidesTheStatusAsSet() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            android.widget.ListView current = m.get().findViewById(R.id.current_list);
            // shown builds the row for entry 401 afresh from the adapter and reports whether the
            // view with the given id inside it is visible.
            java.util.function.IntPredicate shown = id -> current.getAdapter().getView(AppDriver.position(current, 401), null, current)
                    .findViewById(id).getVisibility() == android.view.View.VISIBLE;
            AppDriver.await("the schedule", 10000, () -> AppDriver.ids(current).contains(401L));
            // Before any change, the job status is shown and the client name is hidden.
            assertTrue(shown.test(R.id.jobStatusContainer) && !shown.test(R.id.scheduleClientNameContainer));
            try (ActivityController<GeoopPreferencesActivity> s = settings(m.get())) {
                // The main screen is paused while the settings change, as it is with the settings
                // screen in front; the resume below is what redraws the schedule.
                m.pause();
                ((CheckBoxPreference) s.get().findPreference(s.get().getString(R.string.keyShowClientNameOnSchedule))).setChecked(true);
                ((CheckBoxPreference) s.get().findPreference(s.get().getString(R.string.keyShowJobStatusOnSchedule))).setChecked(false);
            }
            m.resume();
            // the schedule is drawn again with the new settings
            java.util.function.Function<Integer, Boolean> shownNow = id -> {
                // The list is looked up again on each poll, and a null adapter counts as not
                // shown, because after resume the list may not be filled yet.
                android.widget.ListView list = m.get().findViewById(R.id.current_list);
                return list.getAdapter() != null && AppDriver.ids(list).contains(401L)
                        && list.getAdapter().getView(AppDriver.position(list, 401), null, list).findViewById(id).getVisibility() == android.view.View.VISIBLE;
            };
            AppDriver.await("the client name shown", 10000, () -> shownNow.apply(R.id.scheduleClientNameContainer));
            // Once the client name shows, the status must already be hidden, since both settings
            // are read in the same redraw.
            assertFalse(shownNow.apply(R.id.jobStatusContainer));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cacheLengthResyncsIntervalAppliesAndBackgroundSyncTurnsOff() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<CacheAndSyncPreference> c = Robolectric.buildActivity(CacheAndSyncPreference.class, tap(s.get(), "Cache and sync")).setup()) {
            CacheAndSyncPreference a = c.get();
            // a new cache length fetches everything again, from scratch
            int before = server.log().size();
            ((ListPreference) a.findPreference(a.getString(R.string.key_cache))).setValue("14");
            // A cache length of 14 must start a full refetch, which shows up as the clients query
            // with hasRecentJobs. awaitSyncEnd then lets that sync finish before the next setting
            // changes.
            AppDriver.await("everything fetched again", 20000, () -> server.log(before)
                    .contains("/clients?where=deleted = false AND hasRecentJobs = true"));
            AppDriver.awaitSyncEnd(server, before);
            // the interval chosen is the one the periodic refresh waits (seconds)
            ((ListPreference) a.findPreference("sync_interval")).setValue("2");
            // getSynchronizationTimeInterval is not public, so it is reached through reflection;
            // invoke(null) works because it is static. An interval of 2 gives 120, which is 2
            // times 60 seconds.
            java.lang.reflect.Method interval = CyclicRefreshDaemon.class.getDeclaredMethod("getSynchronizationTimeInterval");
            interval.setAccessible(true);
            assertEquals(120L, interval.invoke(null));
            // background sync off: the account no longer syncs
            Account account = new Account("ann@harbour.example", a.getString(R.string.geoop_account_type));
            String authority = a.getString(R.string.app_coredata);
            assertTrue(ContentResolver.getIsSyncable(account, authority) > 0);
            ((CheckBoxPreference) a.findPreference(a.getString(R.string.key_sync))).setChecked(false);
            assertEquals(0, ContentResolver.getIsSyncable(account, authority));
            // Turning background sync off also disables the interval choice.
            assertFalse(a.findPreference("sync_interval").isEnabled());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void gpsTrackingUploadsFixesUntilLogout() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<GPSTrackingPreference> g = Robolectric.buildActivity(GPSTrackingPreference.class, tap(s.get(), "GPS tracking")).setup()) {
            GPSTrackingPreference a = g.get();
            // Location permissions are granted before the checkbox is ticked, so that enabling
            // tracking goes on to start the service.
            shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            ((CheckBoxPreference) a.findPreference(a.getString(R.string.key_enable_disable_tracking))).setChecked(true);
            com.jalvatra.geoopmobee.notes.NotesTest.answerPermissionChecks(a);
            assertTrue(a.findPreference(a.getString(R.string.key_background_tracking_accuracy)).isEnabled());
            // Ticking the box starts BackgroundTrackingService; its intent is reused below to
            // start the service the way Android would.
            Intent tracking = shadowOf(a.getApplication()).getNextStartedService();
            assertEquals(BackgroundTrackingService.class.getName(), tracking.getComponent().getClassName());
            // the interval is kept from zero: 4 is every 5 minutes
            android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putInt(a.getString(R.string.key_foreground_frequency_int), 4).commit();
            // The chosen frequency is shown as text at the end of the preference's title, rebuilt
            // from the stored int.
            assertTrue(a.findPreference(a.getString(R.string.key_foreground_frequency_int)).getTitle().toString().endsWith("Every 5 minute(s)."));
            // the service, started as Android starts it, takes the device's fixes and uploads them
            ServiceController<BackgroundTrackingService> service = Robolectric.buildService(BackgroundTrackingService.class, tracking).create().startCommand(0, 1);
            Location fix = fixAt(a, -36.8501, 174.7644);
            // The stored locations are copied before streaming, so the stream reads a snapshot
            // while uploads may still add to the collection. A match needs the same latitude and
            // the fix time in whole seconds.
            AppDriver.await("the fix on the server", 20000, () -> new ArrayList<>(server.store.all("locations")).stream()
                    .anyMatch(l -> Double.parseDouble(String.valueOf(l.get("gps_lat"))) == -36.8501 && String.valueOf(l.get("time")).equals(String.valueOf(fix.getTime() / 1000))));
            // The upload also sets the user's own latitude on the server, compared here with zero
            // tolerance.
            assertEquals(-36.8501, (Double) server.store.userByLogin("ann@harbour.example").get("latitude"), 0);
            // its ongoing notification opens the tracking settings
            NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            // The tracking service's ongoing notification has id 1. Its intent opens LandActivity,
            // which must forward to GPSTrackingPreference.
            Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
            try (ActivityController<LandActivity> land = Robolectric.buildActivity(LandActivity.class, open).setup()) {
                assertEquals(GPSTrackingPreference.class.getName(), AppDriver.nextScreen(land.get()).getComponent().getClassName());
            }
            // logging out stops it
            LogoutTest.logOut(m, false);
            // Logout asks the service to stop with an intent whose action is STOP_SERVICE.
            // Destroying the controller then does the system's part, after which notification 1
            // must be gone.
            assertEquals("STOP_SERVICE", shadowOf(a.getApplication()).getNextStoppedService().getAction());
            service.destroy();
            assertEquals(null, shadowOf(notifications).getNotification(1));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void developerServerChoiceRepointsTheApp() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<DeveloperPreference> d = Robolectric.buildActivity(DeveloperPreference.class, tap(s.get(), "Developer")).setup()) {
            // The server choice is a ListPreference whose values are index strings.
            ListPreference choice = (ListPreference) d.get().findPreference(DeveloperPreference.KEY_SERVER_SETTINGS);
            choice.setValue("0");
            // Index 0 must point the WWW address away from the StubServer, while TEST_INDEX must
            // point it at server.url().
            assertFalse(com.jalvatra.geoopmobee.application.GeoopApplication.getUrl(com.jalvatra.geoopmobee.application.GeoopApplication.SERVERS.WWW).startsWith(server.url()));
            // the test server is the address the branch setting holds
            choice.setValue(String.valueOf(DeveloperPreference.TEST_INDEX));
            assertTrue(com.jalvatra.geoopmobee.application.GeoopApplication.getUrl(com.jalvatra.geoopmobee.application.GeoopApplication.SERVERS.WWW).startsWith(server.url()));
        }
    }
}
