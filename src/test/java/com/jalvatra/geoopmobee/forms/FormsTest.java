/*
 * Runs job 301's forms tab under Robolectric against the stub server: a form is added from a
 * template, a form is opened with a file picked for it, and a form is downloaded as a note and
 * then deleted. Each test signs in, builds a second MainActivity from the intent the job list
 * started, and calls formsTab before acting, because the forms load in the background. Checks poll
 * through AppDriver.await instead of asserting once. Results are read both from the screen and
 * from the stub server's store, whose "jobForms" and "notes" collections the tests query directly.
 */
package com.jalvatra.geoopmobee.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.forms.ui.select.SelectJobFormsBottomSheet;
import com.jalvatra.geoopmobee.forms.ui.webview.JobFormDetailsWebViewActivity;
import com.jalvatra.geoopmobee.jobs.JobDetailsTest;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.NotesTest;
import com.jalvatra.stubserver.StubServer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A job's forms: listed, added from a template, opened in their page with a file to upload, downloaded as a note and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /** The titles a list of forms or templates shows. */
    static List<String> titles(RecyclerView list) {
        // Laying the list out first gives it child views to read. Only rows attached as children
        // are counted, so titles scrolled off screen are not returned.
        NotesTest.layOut(list);
        List<String> titles = new ArrayList<>();
        // Every row must hold a TextView with id tv_title; a row without one makes this throw.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return titles;
    }

    /** Opens job 301's forms tab and waits for the form. */
    static RecyclerView formsTab(MainActivity job, String form) {
        // The null check comes before isShown, so the wait keeps polling while the job's tabs are
        // still being built instead of failing.
        AppDriver.await("the job", 10000, () -> job.findViewById(R.id.forms_tab) != null && job.findViewById(R.id.forms_tab).isShown());
        job.findViewById(R.id.forms_tab).performClick();
        RecyclerView forms = job.findViewById(R.id.rv_job_forms);
        // The wait is for a named form, not for any row, so an empty or stale list does not count
        // as loaded. The same RecyclerView is returned, and later reads see it as it refreshes.
        AppDriver.await("the job's forms", 10000, () -> titles(forms).contains(form));
        return forms;
    }

    @Test
    public void formsListedAndOneAddedFromATemplate() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            RecyclerView forms = formsTab(d.get(), "Site safety checklist");
            // The add-form item opens a bottom sheet; idling the main looper lets that transaction
            // run, so AppDriver.shown can find the sheet.
            shadowOf(d.get()).clickMenuItem(R.id.add_form);
            ShadowLooper.idleMainLooper();
            SelectJobFormsBottomSheet sheet = AppDriver.shown(d.get(), SelectJobFormsBottomSheet.class);
            // The templates list has the same id as the tab's forms list, so it is looked up in
            // the sheet's dialog rather than in the activity.
            RecyclerView templates = sheet.getDialog().findViewById(R.id.rv_job_forms);
            // the templates made for the app, then those the search matches
            AppDriver.await("the templates", 10000, () -> titles(templates).equals(List.of("Site safety checklist", "Job completion sign-off")));
            ((TextView) sheet.getDialog().findViewById(R.id.et_search)).setText("sign-off");
            AppDriver.await("the match", 10000, () -> titles(templates).equals(List.of("Job completion sign-off")));
            // After the search only one row is left, so row 0 is the matched template, which is
            // then added to job 301.
            NotesTest.tapRow(templates, 0);
            AppDriver.await("the new form in the list", 10000, () -> titles(forms).contains("Job completion sign-off"));
            // The check streams a copy of the collection, so it reads a snapshot. The job id is
            // compared as the string "301".
            assertTrue(new ArrayList<>(server.store.all("jobForms")).stream()
                    .anyMatch(f -> "301".equals(f.get("jobId")) && "Job completion sign-off".equals(f.get("name"))));
        }
    }

    @Test
    public void formOpenedInItsPageWithAFileToUpload() throws Exception {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            RecyclerView forms = formsTab(d.get(), "Site safety checklist");
            // the job screen's own permission request is answered first: one runs at a time
            NotesTest.answerPermissionChecks(d.get());
            NotesTest.tapRow(forms, 0);
            // AppDriver.nextScreen gives the intent that tapping the row started; the form page
            // runs in its own controller, closed when the block ends.
            try (ActivityController<JobFormDetailsWebViewActivity> f = Robolectric.buildActivity(JobFormDetailsWebViewActivity.class, AppDriver.nextScreen(d.get())).setup()) {
                JobFormDetailsWebViewActivity a = f.get();
                WebView page = a.findViewById(R.id.wv_job_form_details);
                // URLEncoder turns a space into "+", and the expected URL uses "%20" instead, so
                // "a b" becomes "a+b" and then "a%20b".
                String token = URLEncoder.encode(GeoopSession.getInstance().getToken(), "UTF-8").replace("+", "%20");
                // Row 0 must open the form with id 801, and the session token must be the last
                // query parameter.
                assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/api/geoforms/view/?id=801&token=" + token));
                // the page's file field asks for a picture; the picked one goes back to the page
                shadowOf(a.getApplication()).grantPermissions(com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities.cameraPermission(false));
                AtomicReference<Uri[]> chosen = new AtomicReference<>();
                // Calls the chooser hook directly, as the page's file field would, with
                // chosen::set as the callback and no chooser parameters.
                page.getWebChromeClient().onShowFileChooser(page, chosen::set, null);
                // The page's permission request is answered before looking for the chooser intent
                // it leads to.
                NotesTest.answerPermissionChecks(a);
                Intent chooser = NotesTest.startedForResult(a, Intent.ACTION_CHOOSER);
                Uri photo = NotesTest.offered(a, "hazard.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
                // The chooser result carries the Uri that NotesTest.offered returned for
                // hazard.jpg.
                shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
                assertEquals(photo, chosen.get()[0]);
            }
        }
    }

    @Test
    public void formDownloadedAsANoteThenDeleted() {
        StubServer server = AppDriver.useStubServer();
        // Seeds a completed form for job 301 before signing in, so the first forms fetch includes
        // it. Map.of is immutable, so it is copied into a HashMap first. The record the store
        // returns holds the generated id.
        long id = ((Number) server.store.add("jobForms", new java.util.HashMap<>(Map.of("jobId", "301", "name", "Water heater check",
                "completed", true, "templateId", 701))).get("id")).longValue();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            RecyclerView forms = formsTab(d.get(), "Water heater check");
            // The row is found by title because this test does not fix the order of the list.
            NotesTest.tapRow(forms, titles(forms).indexOf("Water heater check"));
            // Kept so the page's result can later be delivered to the job screen against this same
            // request.
            Intent open = AppDriver.nextScreen(d.get());
            try (ActivityController<JobFormDetailsWebViewActivity> f = Robolectric.buildActivity(JobFormDetailsWebViewActivity.class, open).setup()) {
                shadowOf(f.get()).clickMenuItem(R.id.menu_download);
                // The note is matched on its full description text.
                AppDriver.await("the form as a note", 10000, () -> new ArrayList<>(server.store.all("notes")).stream()
                        .anyMatch(n -> "Water heater check 1001".equals(n.get("description"))));
                // Passes if no dialog was ever shown or the latest one has closed, so the page is
                // left only after the download ends.
                AppDriver.await("the download done", 10000, () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
                // Going home finishes the page. Its result code and intent are then handed to the
                // job screen by hand, because separate controllers do not pass results to each
                // other.
                shadowOf(f.get()).clickMenuItem(android.R.id.home);
                // back in the job, its notes are fetched again
                shadowOf(d.get()).receiveResult(open, shadowOf(f.get()).getResultCode(), shadowOf(f.get()).getResultIntent());
            }
            // The earlier wait proved the note exists, so findFirst().get() finds it here.
            long note = new ArrayList<>(server.store.all("notes")).stream().filter(n -> "Water heater check 1001".equals(n.get("description")))
                    .map(n -> ((Number) n.get("id")).longValue()).findFirst().get();
            AppDriver.await("the note in the job's notes", 10000, () -> AppDriver.ids(NotesTest.list(d.get(), R.id.job_notes_fragment)).contains(note));

            // The index is looked up again, because the list may have been rebuilt after the notes
            // refresh.
            NotesTest.tapRow(forms, titles(forms).indexOf("Water heater check"));
            try (ActivityController<JobFormDetailsWebViewActivity> f = Robolectric.buildActivity(JobFormDetailsWebViewActivity.class, AppDriver.nextScreen(d.get())).setup()) {
                shadowOf(f.get()).clickMenuItem(R.id.menu_delete);
                // The latest dialog is taken to be the delete confirmation; if something else is
                // shown, the cast fails.
                AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppDriver.await("the form deleted", 10000, () -> f.get().isFinishing());
            }
            // Looked up by the seeded id, so this proves the delete reached the server.
            assertNull(server.store.find("jobForms", id));
        }
    }
}
