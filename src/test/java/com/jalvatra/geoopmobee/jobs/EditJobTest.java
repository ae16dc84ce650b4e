/*
 * Edits job 301 through the form that adding uses. The details screen's edit item starts
 * AddJobActivity with ACTION_EDIT, and the form is checked for the job's title and given a new
 * title and status. Each screen runs in its own controller block and hands the next one the intent
 * it started: details, then the form, then a MainActivity built from the save intent, which sends
 * the change. The result is checked in the stub server's job record and again in a jobs list
 * opened fresh from the drawer.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Editing a job from its details: the form holds the job, its status is chosen there, and saving sends the change and shows it in the list. */
@RunWith(RobolectricTestRunner.class)
public class EditJobTest {

    @Test
    public void editedJobIsSentAndListed() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            Intent edit;
            try (ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
                AppDriver.await("the job", 10000, () -> "Replace hot water cylinder".equals(JobDetailsTest.text(d.get(), R.id.title)));
                shadowOf(d.get()).clickMenuItem(R.id.edit_job);
                // The intent is kept after the details controller closes, so the form can be built
                // from it.
                edit = shadowOf(d.get()).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_EDIT, edit.getAction());
            Intent save;
            try (ActivityController<AddJobActivity> e = Robolectric.buildActivity(AddJobActivity.class, edit).setup()) {
                EditText title = e.get().findViewById(R.id.job_title);
                // The edit form must open already holding the job's current title.
                assertEquals("Replace hot water cylinder", title.getText().toString());
                title.setText("Replace cylinder and valve");
                // the status, from the form's status field
                e.get().findViewById(R.id.visit_details).performClick();
                android.app.AlertDialog statuses = JobListTest.shownDialog();
                // The stub server offers four statuses.
                AppDriver.await("the statuses", 10000, () -> statuses.getListView().getCount() == 4);
                // Row 2 is "On hold"; the server stores it under status id 3, so the row position
                // and the id differ here.
                statuses.getListView().performItemClick(null, 2, 0);
                assertEquals("On hold", ((android.widget.TextView) e.get().findViewById(R.id.visit_details)).getText().toString());
                shadowOf(e.get()).clickMenuItem(R.id.save);
                save = shadowOf(e.get()).getNextStartedActivity();
            }
            // The save intent is delivered to a new MainActivity, and the server update is awaited
            // there.
            try (ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, save).setup()) {
                AppDriver.await("the change on the server", 10000,
                        () -> "Replace cylinder and valve".equals(server.store.find("jobs", 301).get("title")));
                assertEquals("3", String.valueOf(((java.util.Map<?, ?>) server.store.find("jobs", 301).get("status")).get("id")));
            }
            try (ActivityController<MainActivity> j = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Jobs")).setup()) {
                ListView list = j.get().findViewById(R.id.list);
                AppDriver.await("the new title in the list", 10000, () -> {
                    // AppDriver.position gives a negative index until job 301 is listed, so the
                    // wait keeps polling instead of reading a bad row.
                    int at = AppDriver.position(list, 301L);
                    return at >= 0 && "Replace cylinder and valve".equals(((Job) list.getAdapter().getItem(at)).getTitle());
                });
            }
        }
    }
}
