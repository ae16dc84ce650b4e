/*
 * Adds a visit to job 303 from its details screen and checks where it ends up. The details screen
 * starts AddVisitActivity for a result and is paused and stopped while the form is filled in. The
 * form gets a label and user 101 from the staff picker. The saved result is delivered to the
 * stopped details screen, which is then restarted. The visit must appear on the server with that
 * label and user, and on a schedule screen opened from the drawer.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.jobs.visits.AddVisitActivity;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** A visit added to an unscheduled job, assigned from the staff picker, then shown on the schedule. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /**
     * Returns the first stored visit whose nested job map has the given id, or null when there is
     * none, which the wait below relies on. Ids are compared as strings, so a stored Integer 303
     * matches the long 303.
     */
    static Map<String, Object> visitOf(StubServer server, long jobId) {
        return server.store.all("visits").stream()
                .filter(v -> String.valueOf(((Map<?, ?>) v.get("job")).get("id")).equals(String.valueOf(jobId))).findFirst().orElse(null);
    }

    @Test
    public void visitIsAddedAssignedAndScheduled() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class,
                     new Intent(Intent.ACTION_VIEW, com.jalvatra.geoopmobee.api.v2.provider.DefaultContract.Job.buildUriForId(303L))).setup()) {
            MainActivity details = d.get();
            AppDriver.await("the job", 10000, () -> "Quote bathroom renovation".equals(JobDetailsTest.text(details, R.id.title)));
            details.findViewById(R.id.add_visit).performClick();
            ShadowActivity.IntentForResult add = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(AddVisitActivity.class.getName(), AppDriver.target(add.intent));
            // the details screen is covered by the visit form, and comes back with its result
            d.pause().stop();
            Intent result;
            try (ActivityController<AddVisitActivity> v = Robolectric.buildActivity(AddVisitActivity.class, new Intent(add.intent)).setup()) {
                AddVisitActivity a = v.get();
                ((EditText) a.findViewById(R.id.label)).setText("Measure up");
                // Clicking the description field opens the staff picker. After the main looper
                // idles, the first DialogFragment in the activity's manager is taken as the
                // picker.
                a.findViewById(R.id.description).performClick();
                ShadowLooper.idleMainLooper();
                DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof DialogFragment).findFirst().get();
                ListView users = picker.getDialog().findViewById(R.id.list);
                AppDriver.await("the staff", 10000, () -> users.getAdapter() != null && users.getAdapter().getCount() > 1);
                // The row is found by user id 101 rather than by a fixed position. The server's
                // record must later carry that id.
                users.performItemClick(null, AppDriver.position(users, 101), 0);
                shadowOf(a).clickMenuItem(R.id.save);
                // The form must set RESULT_OK when it saves, before its result intent is passed
                // on.
                assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
                result = shadowOf(a).getResultIntent();
            }
            // the result arrives while the details screen is still stopped, then it comes back
            shadowOf(details).receiveResult(add.intent, Activity.RESULT_OK, result);
            // The screen is resumed only after the result has been received, which is the order
            // Android uses: a result arrives before onResume.
            d.restart().resume();
            AppDriver.await("the visit on the server", 10000, () -> visitOf(server, 303) != null);
            Map<String, Object> visit = visitOf(server, 303);
            assertEquals("Measure up", visit.get("label"));
            assertEquals("101", String.valueOf(((Map<?, ?>) visit.get("user")).get("id")));
            try (ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Schedule")).setup()) {
                ListView current = s.get().findViewById(R.id.current_list);
                // The store's id is some Number, so it is converted to a long to compare with the
                // Long ids returned by AppDriver.ids.
                long id = ((Number) visit.get("id")).longValue();
                AppDriver.await("the visit on the schedule", 10000, () -> AppDriver.ids(current).contains(id));
            }
        }
    }
}
