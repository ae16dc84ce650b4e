/*
 * Edits and then deletes visit 401 of job 301. The visit row on the job details starts a viewing
 * AddVisitActivity, and its edit menu item starts a second AddVisitActivity for a result. That
 * result is handed back by hand through receiveResult. The StubServer's stored visit must then
 * show the new label and deleted set to true, and the viewing screen must finish.
 */
package com.jalvatra.geoopmobee.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.jobs.visits.AddVisitActivity;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A job's visit viewed from its details, edited, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class VisitEditTest {

    @Test
    public void visitIsEditedThenDeleted() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            Intent view;
            try (ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
                LinearLayout visits = d.get().findViewById(R.id.visits_container);
                // The visits container of job 301 must hold exactly one row, the one clicked next.
                AppDriver.await("the visit", 10000, () -> visits.getChildCount() == 1);
                visits.getChildAt(0).performClick();
                // The started intent is read before the try block closes the details controller.
                view = shadowOf(d.get()).getNextStartedActivity();
            }
            assertEquals(AddVisitActivity.class.getName(), AppDriver.target(view));
            try (ActivityController<AddVisitActivity> v = Robolectric.buildActivity(AddVisitActivity.class, view).setup()) {
                AddVisitActivity a = v.get();
                shadowOf(a).clickMenuItem(R.id.edit_visit);
                ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
                Intent result;
                // The editing screen gets its own copy of the intent, and edit.intent is kept for
                // receiveResult.
                try (ActivityController<AddVisitActivity> e = Robolectric.buildActivity(AddVisitActivity.class, new Intent(edit.intent)).setup()) {
                    EditText label = e.get().findViewById(R.id.label);
                    assertEquals("Install", label.getText().toString());
                    label.setText("Install cylinder");
                    shadowOf(e.get()).clickMenuItem(R.id.save);
                    result = shadowOf(e.get()).getResultIntent();
                }
                // Both screens are built separately, so the edit's result is delivered to the
                // viewing screen with RESULT_OK. The server is only checked for the new label
                // after this.
                shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, result);
                AppDriver.await("the new label on the server", 10000, () -> "Install cylinder".equals(server.store.find("visits", 401).get("label")));

                shadowOf(a).clickMenuItem(R.id.delete_visit);
                AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
                // The latest AlertDialog is the delete confirmation, and its positive button
                // confirms the delete.
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppDriver.await("the visit deleted on the server", 10000, () -> Boolean.TRUE.equals(server.store.find("visits", 401).get("deleted")));
                AppDriver.await("the visit screen closed", 10000, a::isFinishing);
            }
        }
    }
}
