/*
 * Adds jobs through the add-job screen opened from the drawer, then checks each job in the stub
 * server's store and in the app's local jobs repository. Both tests share addJob. It can first
 * save an empty form to check the refusal. It then fills the title, picks client 202 from the
 * picker dialog, waits for that client's address to fill in, saves, and returns the intent the
 * form started. Each test builds a MainActivity from that intent and waits for the job to show up.
 * The offline test turns the stub server off before saving and back on before AppDriver.syncUntil.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new job from the drawer: the form refuses missing fields, the client comes from the picker, and saving creates the job here and on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddJobTest {

    /** Fills the add-job form opened from the drawer with a title and Tom as the client, and saves it; returns the intent the form sent. */
    static Intent addJob(MainActivity main, String title, boolean tryEmptyFirst) {
        Intent add = AppDriver.tapDrawer(main, "Add job");
        // The drawer entry must start AddJobActivity and nothing else.
        assertEquals(AddJobActivity.class.getName(), AppDriver.target(add));
        // The form's controller is closed when addJob returns; only the returned intent outlives
        // it.
        try (ActivityController<AddJobActivity> j = Robolectric.buildActivity(AddJobActivity.class, add).setup()) {
            AddJobActivity a = j.get();
            if (tryEmptyFirst) {
                shadowOf(a).clickMenuItem(R.id.save);
                AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
                // The message lists all three missing fields in this order, so changing the field
                // order or wording breaks the check.
                assertEquals("Please complete the following required fields: title, client, address",
                        shadowOf(refusal).getMessage().toString());
                refusal.dismiss();
            }
            ((EditText) a.findViewById(R.id.job_title)).setText(title);
            // The client picker opens from the start_time view, the field where the job details
            // screen shows the client.
            a.findViewById(R.id.start_time).performClick();
            // Idling runs the picker's fragment transaction, so the "customersFragment" tag can be
            // found.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("customersFragment");
            ListView clients = picker.getDialog().findViewById(R.id.list);
            // At least two clients must be loaded before picking, so the position lookup below
            // sees the full list.
            AppDriver.await("the clients", 10000, () -> clients.getAdapter() != null && clients.getAdapter().getCount() >= 2);
            // AppDriver.position turns client id 202 into its row. The item click is sent with a
            // null view.
            clients.performItemClick(null, AppDriver.position(clients, 202), 0);
            // Saving is held until the client's address fills the visit label, since an empty
            // address is one of the fields the form refuses.
            AppDriver.await("the client's address", 5000,
                    () -> "4 Hill Road".contentEquals(((android.widget.TextView) a.findViewById(R.id.visit_label)).getText()));
            shadowOf(a).clickMenuItem(R.id.save);
            // A valid save finishes the form at once, before any server round trip.
            assertTrue(a.isFinishing());
            Intent save = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), AppDriver.target(save));
            return save;
        }
    }

    /**
     * Returns the first stub-server job with this exact title, or null when none has arrived.
     */
    static Map<String, Object> onServer(StubServer server, String title) {
        return server.store.all("jobs").stream().filter(x -> title.equals(x.get("title"))).findFirst().orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newJobIsCheckedSavedAndSent() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, addJob(m.get(), "Install heat pump", true)).setup()) {
            AppDriver.await("the job on the server", 10000, () -> onServer(server, "Install heat pump") != null);
            Map<String, Object> created = onServer(server, "Install heat pump");
            // The id is compared as a string, so the check does not depend on the number type the
            // store keeps.
            assertEquals("202", String.valueOf(((Map<String, Object>) created.get("client")).get("id")));
            long id = ((Number) created.get("id")).longValue();
            // The local row must be found under the id the server assigned.
            AppDriver.await("the job stored under the server's id", 10000, () -> {
                try {
                    Job stored = GeoopApplication.dbFactory.getJobsRepository().queryForId(id);
                    return stored != null && "Install heat pump".equals(stored.getTitle());
                } catch (java.sql.SQLException e) {
                    // SQLException is checked, so inside the lambda it is rethrown as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void jobSavedOfflineIsSentByTheNextSync() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // Set before addJob, so saving cannot reach the server.
            server.offline = true;
            try (ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, addJob(m.get(), "Bleed radiators", false)).setup()) {
                AppDriver.await("the job kept here", 10000, () -> {
                    try {
                        // Exactly one local row must carry the title, so a duplicate saved while
                        // offline would fail this.
                        return GeoopApplication.dbFactory.getJobsRepository().queryForEq("title", "Bleed radiators").size() == 1;
                    } catch (java.sql.SQLException e) {
                        throw new AssertionError(e);
                    }
                });
                assertEquals(null, onServer(server, "Bleed radiators"));
                server.offline = false;
                AppDriver.syncUntil(m.get(), "the job sent by the sync", 30000, () -> onServer(server, "Bleed radiators") != null);
            }
        } finally {
            // Restores the stub server even when an assertion fails in the body.
            server.offline = false;
        }
    }
}
