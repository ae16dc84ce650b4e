/*
 * Tests the jobs list screen opened from the drawer, reading the listed job ids in order through
 * listed. shownDialog idles the main looper before taking the latest dialog, so a dialog opened by
 * posted work is already showing. pull sends a drag gesture to the pull-to-refresh view. The first
 * test runs one session through filters, sort order, local search, the server search, a refresh
 * and recent jobs; each step changes the list the next step reads, so their order matters. The
 * second test turns tracking on at a fixed location with miles chosen and checks the distance
 * shown for job 301.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.preferences.GeoopPreferencesActivity;
import com.jalvatra.geoopmobee.preferences.SettingsTest;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.stubserver.StubServer;
import com.solvolix.android.ui.PullToRefreshView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The job list: filters, sort order, search with its server continuation, pull-to-refresh, and the recent jobs a tap records;
 * ordered by distance, how far each job is in the unit the settings give.
 */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {

    static List<Long> listed(MainActivity a) {
        return AppDriver.ids(a.findViewById(R.id.list));
    }

    static AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void pull(PullToRefreshView view) {
        // Down at y=10, a move to y=400 after 50 ms, and up at y=400 after 100 ms: a 390-pixel
        // downward drag at x=100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void filtersSortSearchRefreshAndRecentJobs() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> j = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Jobs")).setup()) {
            MainActivity a = j.get();
            // by default: my jobs and everyone's scheduled jobs that are not completed, newest first
            AppDriver.await("the scheduled jobs", 10000, () -> listed(a).equals(List.of(302L, 301L)));

            a.findViewById(R.id.filter).performClick();
            AlertDialog filter = shownDialog();
            filter.findViewById(R.id.unscheduled).performClick();
            // Both boxes are clicked, which turns on unscheduled and completed jobs next to the
            // defaults.
            filter.findViewById(R.id.completed).performClick();
            filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // With these filters on, the stub server's four jobs are listed.
            AppDriver.await("the unscheduled and completed jobs too", 10000, () -> listed(a).size() == 4);
            assertEquals("Showing: My jobs + Unscheduled + Everyone + Completed",
                    ((TextView) a.findViewById(R.id.current_filter)).getText().toString());

            shadowOf(a).clickMenuItem(R.id.sort_order);
            AlertDialog order = shownDialog();
            ((RadioButton) order.findViewById(R.id.oldest_first)).setChecked(true);
            order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("the oldest first", 10000, () -> listed(a).equals(List.of(304L, 301L, 303L, 302L)));

            // a search finds nothing here; continuing it on the server finds an old job
            Menu menu = new RoboMenu(a);
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            MenuItem search = null;
            // Items are matched by their "Search" title. If none matches, search stays null and
            // the next line throws.
            for (int i = 0; i < menu.size(); i++) if ("Search".contentEquals(menu.getItem(i).getTitle())) search = menu.getItem(i);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("boiler", false);
            AppDriver.await("no local match", 10000, () -> "Cannot find any Job for the search 'boiler'"
                    .contentEquals(((TextView) a.findViewById(R.id.no_jobs_reason)).getText()));
            a.findViewById(R.id.continue_search).performClick();
            AppDriver.await("the server's match", 10000, () -> listed(a).equals(List.of(305L)));
            // The continued search must reach the server as a /jobs query whose where clause
            // matches the title.
            assertTrue(server.log().stream().anyMatch(l -> l.startsWith("/jobs?where=") && l.contains("title contains \"boiler\"")));

            // The log size taken here lets server.log(before) return only the requests the refresh
            // makes.
            int before = server.log().size();
            pull(a.findViewById(R.id.pull_to_refresh));
            TextView header = (TextView) ((PullToRefreshView) a.findViewById(R.id.pull_to_refresh)).getChildAt(0);
            AppDriver.await("the refresh", 10000, () -> a.getString(R.string.jobs_refreshed).contentEquals(header.getText()));
            List<String> refresh = server.log(before);
            for (String path : new String[]{"/jobs", "/clients", "/statuses", "/visits", "/users"}) {
                // Each of the five paths must be requested during the refresh, either bare or with
                // a query string.
                assertTrue(path + " in " + refresh, refresh.stream().anyMatch(l -> l.equals(path) || l.startsWith(path + "?")));
            }

            // opening a job records it among the recent jobs
            ((ListView) a.findViewById(R.id.list)).performItemClick(null, 0, 0);
            Intent opened = shadowOf(a).getNextStartedActivity();
            // After the server search, the top row is job 305, so tapping row 0 opens it.
            assertEquals("/jobs/305", opened.getData().getPath());
            try (ActivityController<MainActivity> r = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Recently viewed")).setup()) {
                AppDriver.await("the recent job", 10000, () -> listed(r.get()).equals(List.of(305L)));
            }
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void byDistanceShowsHowFarEachJobIsInTheChosenUnit() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // miles chosen in the settings
            try (ActivityController<GeoopPreferencesActivity> s = SettingsTest.settings(m.get())) {
                ((ListPreference) s.get().findPreference(s.get().getString(R.string.key_distance_unit))).setValue("miles");
            }
            // tracking on (the app starts it as a screen is left): the device is 0.78 km from job 301
            android.app.Application app = m.get().getApplication();
            // Location permission is granted before tracking is turned on.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // commit writes at once, so the setting is already in place when the screen pauses.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_enable_disable_tracking), true).commit();
            m.pause().resume();
            Intent tracking = shadowOf(app).getNextStartedService();
            while (!BackgroundTrackingService.class.getName().equals(tracking.getComponent().getClassName())) tracking = shadowOf(app).getNextStartedService();
            // Starts the tracking service with no flags and start id 1.
            Robolectric.buildService(BackgroundTrackingService.class, tracking).create().startCommand(0, 1);
            SettingsTest.fixAt(app, -36.8501, 174.7644);
            // Waits for the service to hold a location before the list sorts by distance.
            AppDriver.await("the fix", 5000, () -> BackgroundTrackingService.getLastKnownLocation() != null);

            try (ActivityController<MainActivity> j = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Jobs")).setup()) {
                MainActivity a = j.get();
                AppDriver.await("the jobs", 10000, () -> listed(a).contains(301L));
                shadowOf(a).clickMenuItem(R.id.sort_order);
                AlertDialog order = shownDialog();
                ((RadioButton) order.findViewById(R.id.by_distance)).setChecked(true);
                order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ListView list = a.findViewById(R.id.list);
                // 0.78 km is about 0.485 miles, which shows as "0.5" followed by "miles" with no
                // space. AppDriver.position finds job 301's row, and that row's view is built
                // straight from the adapter.
                AppDriver.await("the distance", 10000, () -> "0.5miles".contentEquals(((TextView) list.getAdapter()
                        .getView(AppDriver.position(list, 301), null, list).findViewById(R.id.textViewDistance)).getText()));
            }
        }
    }
}
