/*
 * Drives the schedule screen of MainActivity against a StubServer and follows one user through it.
 * The test turns on feature record 1, declines the invitation dialog with its checkbox ticked,
 * then reads the current and past lists as lists of visit ids. It then loads an older page, pulls
 * to refresh, and switches the staff filter to Bob. A second MainActivity, opened directly on the
 * visit content URI, must show no dialog and must make no new /feature_toggles request.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import com.solvolix.android.ui.PullToRefreshView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The schedule: the invitation to the new app, current and past visits with older pages from the server, the staff filter and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Returns the ids shown by the list with the given resource id, through AppDriver.ids. Callers
     * compare the result with List.of, so both the order of the ids and their number matter.
     */
    private static List<Long> visits(MainActivity a, int list) {
        return AppDriver.ids(a.findViewById(list));
    }

    @Test
    public void visitsPagesFilterRefreshAndTheInvitation() {
        StubServer server = AppDriver.useStubServer();
        server.store.find("features", 1).put("enabled", true);
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = m.get();
            AppDriver.await("the invitation", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
            ((CheckBox) ((ViewGroup) invitation.findViewById(android.R.id.custom)).getChildAt(0)).setChecked(true);
            invitation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            AppDriver.await("Ann's current visit", 10000, () -> visits(a, R.id.current_list).equals(List.of(401L)));
            a.findViewById(R.id.past_tab).performClick();
            AppDriver.await("Ann's visit of yesterday", 10000, () -> visits(a, R.id.past_list).equals(List.of(403L)));
            // the older visits come from the server, page by page
            a.findViewById(R.id.continue_search).performClick();
            // The older visit 404 must come after 403 in the same list, so it is expected to be
            // appended rather than to replace the page.
            AppDriver.await("Ann's older visit", 10000, () -> visits(a, R.id.past_list).equals(List.of(403L, 404L)));

            // Remembers the log size so that server.log(before) holds only requests made from the
            // pull onward. For example, with 12 entries already logged, only the 13th and later
            // entries are checked.
            int before = server.log().size();
            JobListTest.pull(a.findViewById(R.id.pull_to_refresh));
            TextView header = (TextView) ((PullToRefreshView) a.findViewById(R.id.pull_to_refresh)).getChildAt(0);
            // The refresh counts as finished when the first child of the PullToRefreshView, its
            // header, shows the past_schedule_refreshed text.
            AppDriver.await("the refresh", 10000, () -> a.getString(R.string.past_schedule_refreshed).contentEquals(header.getText()));
            assertEquals(true, server.log(before).stream().anyMatch(l -> l.startsWith("/visits")));

            // the filter: Bob's visits instead of Ann's
            a.findViewById(R.id.current_tab).performClick();
            a.findViewById(R.id.filter).performClick();
            AlertDialog filter = JobListTest.shownDialog();
            filter.findViewById(R.id.my_filter).performClick();
            // The staff list has no id to look up here, so findList searches the whole decor view
            // of the dialog's window.
            ListView rows = findList(filter.getWindow().getDecorView());
            // More than one row is required so that row 1, Bob's, exists before getView(1, ...) is
            // called.
            AppDriver.await("the staff", 10000, () -> rows.getAdapter().getCount() > 1);
            View bob = rows.getAdapter().getView(1, null, rows);
            assertEquals("Bob Tane - Harbour Plumbing", ((TextView) bob.findViewById(R.id.user_name)).getText().toString());
            bob.performClick();
            filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("Bob's visit of today", 10000, () -> visits(a, R.id.current_list).equals(List.of(402L)));
            assertEquals("Showing: Others", ((TextView) a.findViewById(R.id.schedule_current_filter)).getText().toString());
        }
        // declined for good: a later schedule does not ask again
        int asked = server.requests("/feature_toggles");
        // After the reset, getLatestDialog stays null unless the second screen shows a dialog of
        // its own.
        ShadowDialog.reset();
        try (ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Visit.CONTENT_URI)).setup()) {
            AppDriver.await("the schedule", 5000, () -> visits(again.get(), R.id.current_list).size() == 1);
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(asked, server.requests("/feature_toggles"));
        }
    }

    /**
     * Searches depth first and returns the first ListView met in child order, or the view itself
     * when it is one. It returns null when the tree holds none, and for any view that is neither a
     * ListView nor a ViewGroup.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
