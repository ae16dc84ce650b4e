/*
 * Opens job 301's details from the job list and checks its fields, forms tab, edit menu item,
 * refresh, and status change. openFromList is shared with other tests. It opens the jobs list from
 * the drawer, waits for the job, taps its row, and returns the started intent, which callers feed
 * into a new MainActivity. The test changes the stub server's records directly and then waits for
 * the screen to show the new values, which proves a fresh request was made.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.forms.ui.list.JobFormsFragment;
import com.jalvatra.geoopmobee.jobs.details.JobDetailsFragment;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A job opened from the job list: its details, tabs and menu, a refresh from the server, and a status change. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailsTest {

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the job list from the drawer and taps the job; returns the intent the list started. */
    public static Intent openFromList(MainActivity main, long jobId) {
        // The list's controller is closed before returning; only the started intent is kept.
        try (ActivityController<MainActivity> j = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(main, "Jobs")).setup()) {
            AppDriver.await("the job in the list", 10000, () -> JobListTest.listed(j.get()).contains(jobId));
            ListView list = j.get().findViewById(R.id.list);
            list.performItemClick(null, AppDriver.position(list, jobId), 0);
            return shadowOf(j.get()).getNextStartedActivity();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detailsTabsRefreshAndStatus() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, openFromList(m.get(), 301)).setup()) {
            MainActivity a = d.get();
            AppDriver.await("the job", 10000, () -> "Replace hot water cylinder".equals(text(a, R.id.title)));
            assertEquals("Mere Walker - Walker Cafe", text(a, R.id.start_time));
            assertEquals("12 Quay Street, Auckland, Auckland, 1010", text(a, R.id.visit_label));
            assertEquals("Active", text(a, R.id.current_status));
            assertEquals("Normal", text(a, R.id.priorityTextField));
            assertEquals("HW-1001", text(a, R.id.referenceTextField));
            // The job shows exactly one visit row.
            assertEquals(1, ((LinearLayout) a.findViewById(R.id.visits_container)).getChildCount());
            // an administrator may see the forms tab; the menu offers editing
            JobDetailsWorkerFragment worker = (JobDetailsWorkerFragment) a.getSupportFragmentManager().findFragmentById(R.id.item_frame);
            assertTrue(worker.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof JobFormsFragment));
            // The options menu is filled into a fresh MenuBuilder by calling onCreatePanelMenu
            // directly, so item visibility can be read without opening the menu.
            MenuBuilder menu = new MenuBuilder(a);
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            assertTrue(menu.findItem(R.id.edit_job).isVisible());

            // a refresh asks the server for the job again
            server.store.find("jobs", 301).put("title", "Replace the hot water cylinder");
            JobDetailsFragment details = (JobDetailsFragment) worker.getChildFragmentManager().findFragmentById(R.id.job_details_fragment);
            // The refresh is started by calling onRefresh directly instead of through a gesture.
            details.onRefresh();
            AppDriver.await("the server's title", 10000, () -> "Replace the hot water cylinder".equals(text(a, R.id.title)));
            // Waiting for idle lets the refresh finish, so its late results do not land while the
            // status dialog is in use.
            AppDriver.awaitIdle("the refresh");

            a.findViewById(R.id.current_status_container).performClick();
            AlertDialog statuses = JobListTest.shownDialog();
            assertNotNull(statuses);
            AppDriver.await("the statuses", 10000, () -> statuses.getListView().getCount() == 4);
            // Refresh still reaches the server after the screen was paused and resumed
            server.store.add("statuses", new java.util.HashMap<>(Map.of("label", "Invoiced", "type", "6")));
            // The pause and resume happen while the dialog is open; the neutral button below must
            // still reload statuses from the server.
            d.pause().resume();
            statuses.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // The count rises from four to five only if the reload fetched the status added above.
            AppDriver.await("the new status", 10000, () -> statuses.getListView().getCount() == 5);
            // Row 3 is sent to the server as status id 4 and shown as "Completed".
            statuses.getListView().performItemClick(null, 3, 0);
            AppDriver.await("the status on the server", 10000,
                    () -> "4".equals(String.valueOf(((Map<String, Object>) server.store.find("jobs", 301).get("status")).get("id"))));
            AppDriver.await("the status shown", 10000, () -> "Completed".equals(text(a, R.id.current_status)));
        }
    }
}
