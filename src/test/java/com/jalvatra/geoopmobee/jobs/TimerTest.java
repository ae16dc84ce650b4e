/*
 * Runs the job timer flow for job 301 against a StubServer. The timer is started from the job
 * details, and the stored TIMER note is backdated by an hour in the local database. Stopping the
 * timer opens EditTimerActivity with the note serialised in the note_data extra. There the first
 * rate is picked and the note is saved. A later sync must leave a time note on the server with a
 * quantity near 1.0 and the Call-out fee description.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.EditTimerActivity;
import com.jalvatra.geoopmobee.notes.ratepicker.RatePickerDialogFragment;
import com.jalvatra.stubserver.StubServer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The job timer: started from the job, stopped an hour later, and turned into a time charge that is sent. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Queries the local notes repository for job 301's notes whose note_type is the TIMER name. A
     * SQLException is rethrown as an AssertionError, so the helper can be used inside lambdas that
     * cannot throw checked exceptions.
     */
    private static List<Note> timers() {
        try {
            return GeoopApplication.dbFactory.getNotesRepository().queryBuilder().where()
                    .eq("jobid", 301L).and().eq("note_type", Note.NoteType.TIMER.toString()).query();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timerBecomesATimeChargeOnTheServer() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            Intent stop;
            try (ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
                MainActivity a = d.get();
                AppDriver.await("the timer", 10000, () -> a.findViewById(R.id.start_timer).isShown());
                a.findViewById(R.id.start_timer).performClick();
                // Lets three seconds of main-looper time pass, so that delayed main-thread work
                // posted by the click can run before the wait.
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                AppDriver.await("the running timer", 10000, () -> timers().size() == 1 && a.findViewById(R.id.stop_timer).isShown());
                // an hour later
                Note timer = timers().get(0);
                // Start times are in epoch seconds. Milliseconds are divided by 1000 and 3600 is
                // taken off. For example, a time of 1,700,000,000 s becomes 1,699,996,400, one
                // hour earlier.
                timer.setStartTime(System.currentTimeMillis() / 1000 - 3600);
                GeoopApplication.dbFactory.getNotesRepository().update(timer);
                // stopping hands over the timer as the screen has it, once it has reloaded the change
                Intent[] stopped = new Intent[1];
                // The stop click is repeated on each try of the wait. Each try reads the newly
                // started intent and deserialises its note. It passes only once the start time
                // handed over is more than 3000 seconds old, which the unedited note, only seconds
                // old, is not. The one-element array carries the intent out of the lambda, because
                // a lambda cannot assign a local variable.
                AppDriver.await("the timer an hour old", 10000, () -> {
                    a.findViewById(R.id.stop_timer).performClick();
                    stopped[0] = shadowOf(a).getNextStartedActivity();
                    return DefaultFactory.deserialize(stopped[0].getStringExtra("note_data"), Note.class).getStartTime()
                            < System.currentTimeMillis() / 1000 - 3000;
                });
                stop = stopped[0];
            }
            assertEquals(EditTimerActivity.class.getName(), stop.getComponent().getClassName());
            try (ActivityController<EditTimerActivity> e = Robolectric.buildActivity(EditTimerActivity.class, stop).setup()) {
                // the rate, from the rate picker
                e.get().findViewById(R.id.search_task).performClick();
                ShadowLooper.idleMainLooper();
                // The picker may sit in the activity's fragment manager or in a child manager.
                // Each fragment is therefore streamed together with its children, and the first
                // RatePickerDialogFragment is taken; get() fails the test if there is none.
                RatePickerDialogFragment picker = (RatePickerDialogFragment) e.get().getSupportFragmentManager().getFragments().stream()
                        .flatMap(f -> java.util.stream.Stream.concat(java.util.stream.Stream.of(f), f.getChildFragmentManager().getFragments().stream()))
                        .filter(f -> f instanceof RatePickerDialogFragment).findFirst().get();
                android.widget.ListView rates = picker.getView().findViewById(R.id.list);
                // Three rows means the search row plus two rates. Position 1 is therefore
                // Call-out, which matches the "Call-out fee" description checked at the end.
                AppDriver.await("the rates", 10000, () -> rates.getAdapter() != null && rates.getAdapter().getCount() == 3);
                // under the search row, the rates by name: Call-out, then Labour
                rates.performItemClick(null, 1, 0);
                shadowOf(e.get()).clickMenuItem(R.id.save);
            }
            // the charge goes with the next sync
            AppDriver.syncUntil(m.get(), "the time charge on the server", 30000, () -> server.store.all("notes").stream()
                    .anyMatch(n -> "301".equals(String.valueOf(n.get("jobid"))) && "time".equalsIgnoreCase(String.valueOf(n.get("note_type")))));
            // Takes the first time note anywhere in the store, without filtering by job.
            Map<String, Object> charge = server.store.all("notes").stream()
                    .filter(n -> "time".equalsIgnoreCase(String.valueOf(n.get("note_type")))).findFirst().get();
            // A start one hour back gives a quantity of 1.0. The tolerance of 0.05 allows about
            // three minutes of drift.
            assertEquals(1.0, Double.parseDouble(String.valueOf(charge.get("quantity"))), 0.05);
            assertEquals("Call-out fee", charge.get("description"));
        }
    }
}
