package com.jalvatra.geoopmobee.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings: opened from the drawer, the about screen, cache and sync, GPS tracking and the developer's server choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the setting with that title; returns the screen it started. */
    @SuppressWarnings("deprecation")
    static Intent tap(PreferenceActivity a, String title) {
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

    /** Opens the settings from the drawer. */
    static ActivityController<GeoopPreferencesActivity> settings(MainActivity main) {
        Intent open = AppDriver.tapDrawer(main, "Settings");
        // the app's provider gives the settings address its type, which the settings screen answers
        Intent typed = new Intent(open).setDataAndType(open.getData(), open.resolveType(main));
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
            assertFalse(Utils.getVersionName().isEmpty());
            assertEquals(Utils.getVersionName(), about.get().version.getSummary().toString());
            // and the security entry opens the two-factor screen
            Intent security = tap(s.get(), "Security");
            assertEquals("com.jalvatra.geoopmobee.intent.MFA", security.getAction());
            assertEquals(com.jalvatra.geoopmobee.signup.ui.phone.LandActivity.class.getName(), security.getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cacheLengthResyncsAndBackgroundSyncTurnsOff() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<CacheAndSyncPreference> c = Robolectric.buildActivity(CacheAndSyncPreference.class, tap(s.get(), "Cache and sync")).setup()) {
            CacheAndSyncPreference a = c.get();
            // a new cache length fetches everything again, from scratch
            int before = server.log().size();
            ((ListPreference) a.findPreference(a.getString(R.string.key_cache))).setValue("14");
            AppDriver.await("everything fetched again", 20000, () -> new ArrayList<>(server.log().subList(before, server.log().size()))
                    .contains("/clients?where=deleted = false AND hasRecentJobs = true"));
            // background sync off: the account no longer syncs
            Account account = new Account("ann@harbour.example", a.getString(R.string.geoop_account_type));
            String authority = a.getString(R.string.app_coredata);
            assertTrue(ContentResolver.getIsSyncable(account, authority) > 0);
            ((CheckBoxPreference) a.findPreference(a.getString(R.string.key_sync))).setChecked(false);
            assertEquals(0, ContentResolver.getIsSyncable(account, authority));
            assertFalse(a.findPreference("sync_interval").isEnabled());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void gpsTrackingTurnedOnStartsTheTracking() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<GPSTrackingPreference> g = Robolectric.buildActivity(GPSTrackingPreference.class, tap(s.get(), "GPS tracking")).setup()) {
            GPSTrackingPreference a = g.get();
            shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            ((CheckBoxPreference) a.findPreference(a.getString(R.string.key_enable_disable_tracking))).setChecked(true);
            com.jalvatra.geoopmobee.notes.NotesTest.answerPermissionChecks(a);
            assertTrue(a.findPreference(a.getString(R.string.key_background_tracking_accuracy)).isEnabled());
            Intent tracking = shadowOf(a.getApplication()).getNextStartedService();
            assertEquals(com.jalvatra.geoopmobee.services.BackgroundTrackingService.class.getName(), tracking.getComponent().getClassName());
            // the interval is kept from zero: 4 is every 5 minutes
            android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putInt(a.getString(R.string.key_foreground_frequency_int), 4).commit();
            assertTrue(a.findPreference(a.getString(R.string.key_foreground_frequency_int)).getTitle().toString().endsWith("Every 5 minute(s)."));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void developerServerChoiceRepointsTheApp() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = settings(m.get());
             ActivityController<DeveloperPreference> d = Robolectric.buildActivity(DeveloperPreference.class, tap(s.get(), "Developer")).setup()) {
            ListPreference choice = (ListPreference) d.get().findPreference(DeveloperPreference.KEY_SERVER_SETTINGS);
            choice.setValue("0");
            assertFalse(com.jalvatra.geoopmobee.application.GeoopApplication.getUrl(com.jalvatra.geoopmobee.application.GeoopApplication.SERVERS.WWW).startsWith(server.url()));
            // the test server is the address the branch setting holds
            choice.setValue(String.valueOf(DeveloperPreference.TEST_INDEX));
            assertTrue(com.jalvatra.geoopmobee.application.GeoopApplication.getUrl(com.jalvatra.geoopmobee.application.GeoopApplication.SERVERS.WWW).startsWith(server.url()));
        }
    }
}
