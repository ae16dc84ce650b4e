/*
 * Tests the staff screen and a staff member's details against the stub server while logged in as
 * ann. Most tests open the staff screen as a second MainActivity built from the intent that
 * tapping the drawer's "Staff" entry gives, then open Bob (id 102) with openBob. Actions that
 * leave the app, such as a call or a mail, are checked through the intents they start. Actions
 * that reach the server, such as an SMS, new staff, or an edited phone and photo, are checked in
 * the stub store after a sync or a wait. One test reaches a staff member's details from a note's
 * author, and the last checks that a pull-to-refresh shows a user added on the server.
 */
package com.jalvatra.geoopmobee.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.dialogs.SendSMSDialog;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.NotesTest;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Staff: a staff member's details (call, SMS, e-mail, their jobs, and from a note's author), added, and edited with a new photo. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /** Opens Bob's details, which open in the same staff screen. */
    static void openBob(MainActivity staff) {
        ListView list = staff.findViewById(R.id.list);
        // Bob's id must be among the list ids before his position is looked up and clicked.
        AppDriver.await("the staff", 10000, () -> AppDriver.ids(list).contains(102L));
        // Only the position is passed; the view is null and the id is 0.
        list.performItemClick(null, AppDriver.position(list, 102), 0);
        // The mobile row becoming visible marks Bob's details as shown in the same activity.
        AppDriver.await("Bob's details", 10000, () -> staff.findViewById(R.id.mobile_content) != null
                && staff.findViewById(R.id.mobile_content).getVisibility() == View.VISIBLE);
    }

    @Test
    public void staffMemberCalledAndTexted() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            MainActivity staff = s.get();
            openBob(staff);
            staff.findViewById(R.id.mobile_content).performClick();
            Intent call = AppDriver.nextScreen(staff);
            // Calling uses ACTION_CALL with Bob's mobile as a tel: URI.
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:0212222222", String.valueOf(call.getData()));
            staff.findViewById(R.id.sms_button).performClick();
            ShadowLooper.idleMainLooper();
            // After the looper has run, the SMS dialog is found as a fragment of the staff screen.
            SendSMSDialog sms = AppDriver.shown(staff, SendSMSDialog.class);
            ((EditText) sms.getView().findViewById(R.id.message)).setText("Can you take the 2 pm visit?");
            sms.getView().findViewById(R.id.send).performClick();
            // syncUntil is given the staff activity and a condition on the store's SMS records,
            // which are read through a copy of the list.
            AppDriver.syncUntil(staff, "the SMS sent", 20000, () -> !new ArrayList<>(server.store.all("sms")).isEmpty());
            // The first SMS must go to the same number the call used and carry the typed text.
            assertEquals("0212222222", server.store.all("sms").get(0).get("to"));
            assertEquals("Can you take the 2 pm visit?", server.store.all("sms").get(0).get("message"));
        }
    }

    @Test
    public void staffMemberMailedAndTheirJobsListed() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            MainActivity staff = s.get();
            openBob(staff);
            staff.findViewById(R.id.email_container).performClick();
            // The e-mail row must start a mailto: intent for Bob's address.
            assertEquals("mailto:bob@harbour.example", String.valueOf(AppDriver.nextScreen(staff).getData()));
            staff.findViewById(R.id.status_image).performClick();
            ListView jobs = staff.findViewById(R.id.user_detail_jobs_tab).findViewById(R.id.list);
            // only the jobs with one of Bob's visits (his other job is older than the app keeps)
            AppDriver.await("Bob's jobs", 10000, () -> AppDriver.ids(jobs).equals(java.util.List.of(302L)));
        }
    }

    @Test
    public void staffMembersAdded() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            // two added while the device is offline (in different seconds: a new record's temporary id is the time in
            // seconds), then both sent by the next sync; the form sends no login
            String[][] staff = {{"Kiri", "Hohaia", "0213333333", "kiri@harbour.example"}, {"Rua", "Parata", "0214444444", "rua@harbour.example"}};
            // offline stays set for both saves and is cleared only after both forms have closed.
            server.offline = true;
            for (String[] member : staff) {
                // The current second is taken and the next one awaited; a 2000 ms limit covers any
                // wait of less than a second.
                long second = System.currentTimeMillis() / 1000;
                AppDriver.await("the next second", 2000, () -> System.currentTimeMillis() / 1000 > second);
                shadowOf(s.get()).clickMenuItem(R.id.action_add);
                // Each member gets its own form, built from the intent the add item started and
                // closed before the next member.
                try (ActivityController<EditStaffActivity> e = Robolectric.buildActivity(EditStaffActivity.class, AppDriver.nextScreen(s.get())).setup()) {
                    EditStaffActivity a = e.get();
                    ((EditText) a.findViewById(R.id.fnEditText)).setText(member[0]);
                    ((EditText) a.findViewById(R.id.lnEditText)).setText(member[1]);
                    ((EditText) a.findViewById(R.id.mobielEditText)).setText(member[2]);
                    // save waits for the e-mail address too
                    android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
                    // Filling a RoboMenu through onCreatePanelMenu gives the activity's options
                    // menu, whose save item can then be read as the fields change.
                    a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
                    // Save is off with the first name, last name and mobile filled in but no
                    // e-mail.
                    org.junit.Assert.assertFalse(menu.findItem(R.id.save).isEnabled());
                    ((EditText) a.findViewById(R.id.emailEditText)).setText(member[3]);
                    // Typing the e-mail alone turns save on without another menu call, so the form
                    // updates the item as the text changes.
                    org.junit.Assert.assertTrue(menu.findItem(R.id.save).isEnabled());
                    shadowOf(a).clickMenuItem(R.id.save);
                }
            }
            server.offline = false;
            // Counts server users with either last name; a count of exactly two is required.
            AppDriver.syncUntil(m.get(), "both on the server", 30000, () -> new ArrayList<>(server.store.all("users")).stream()
                    .filter(u -> "Hohaia".equals(u.get("lastName")) || "Parata".equals(u.get("lastName"))).count() == 2);
            for (String[] member : staff) {
                // Each member is found by last name, and its e-mail and mobile must match what was
                // typed.
                java.util.Map<String, Object> added = new ArrayList<>(server.store.all("users")).stream().filter(u -> member[1].equals(u.get("lastName"))).findFirst().get();
                assertEquals(member[3], added.get("email"));
                assertEquals(member[2], added.get("mobile"));
            }
        }
    }

    @Test
    public void staffMemberEditedWithANewPhoto() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            openBob(s.get());
            shadowOf(s.get()).clickMenuItem(R.id.edit);
            try (ActivityController<EditStaffActivity> e = Robolectric.buildActivity(EditStaffActivity.class, AppDriver.nextScreen(s.get())).setup()) {
                EditStaffActivity a = e.get();
                // The form opens with Bob's stored last name.
                assertEquals("Tane", ((EditText) a.findViewById(R.id.lnEditText)).getText().toString());
                ((EditText) a.findViewById(R.id.phoneEditText)).setText("093334444");
                android.widget.ImageView photo = a.findViewById(R.id.profileImageView);
                // The current drawable is kept so the new photo can be told apart by reference.
                android.graphics.drawable.Drawable before = photo.getDrawable();
                photo.performClick();
                com.jalvatra.geoopmobee.dialogs.PictureDialog picture = NotesTest.pickFromTheGallery(a, "bob.jpg");
                // back from the gallery, the dialog hands on the picture
                e.pause().resume();
                // The picture dialog must be gone and the view must hold a different drawable
                // object.
                AppDriver.await("the new photo", 10000, () -> picture.getDialog() == null && photo.getDrawable() != before);
                shadowOf(a).clickMenuItem(R.id.save);
            }
            // The wait ends when the edited phone reaches Bob's record; the photo is then read
            // from the same record.
            AppDriver.await("Bob's change on the server", 20000, () -> "093334444".equals(server.store.find("users", 102).get("phone")));
            String image = String.valueOf(server.store.find("users", 102).get("image"));
            // The file name is the part of the image URL after its last slash; for
            // ".../files/x.jpg" that is "x.jpg", the key into the store's files map.
            byte[] sent = server.store.files.get(image.substring(image.lastIndexOf('/') + 1));
            // a JPEG
            assertEquals(0xFF, sent[0] & 0xFF);
            assertEquals(0xD8, sent[1] & 0xFF);
        }
    }

    @Test
    public void notesAuthorShownAndMailed() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, com.jalvatra.geoopmobee.jobs.JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            // Job 301's details open as their own MainActivity, built from the intent openFromList
            // returns.
            ListView notes = NotesTest.list(d.get(), R.id.job_notes_fragment);
            AppDriver.await("the job's notes", 10000, () -> AppDriver.ids(notes).contains(501L));
            // Note 501 is clicked by its list position, and the note editor is built from the next
            // intent the details screen started.
            notes.performItemClick(null, AppDriver.position(notes, 501), 0);
            try (ActivityController<com.jalvatra.geoopmobee.notes.edit.NoteEditActivity> e = Robolectric.buildActivity(
                    com.jalvatra.geoopmobee.notes.edit.NoteEditActivity.class, shadowOf(d.get()).getNextStartedActivity()).setup()) {
                // The author row must be on screen before it is clicked.
                AppDriver.await("the note's author", 10000, () -> e.get().findViewById(R.id.assigned_container) != null && e.get().findViewById(R.id.assigned_container).isShown());
                e.get().findViewById(R.id.assigned_container).performClick();
                ShadowLooper.idleMainLooper();
                // After the looper has run, the author's details are found as a dialog fragment of
                // the note editor.
                UserDetailsDialogFragment author = AppDriver.shown(e.get(), UserDetailsDialogFragment.class);
                AppDriver.await("Ann's details", 10000, () -> author.getView().findViewById(R.id.email_container).isShown());
                author.getView().findViewById(R.id.email_container).performClick();
                // The note's author is ann, so the mailto: intent must carry her address.
                assertEquals("mailto:ann@harbour.example", String.valueOf(AppDriver.nextScreen(e.get()).getData()));
            }
        }
    }

    @Test
    public void staffListRefreshed() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            ListView list = s.get().findViewById(R.id.list);
            // Bob's id 102 in the list marks the staff as loaded before the new user is added.
            AppDriver.await("the staff", 10000, () -> AppDriver.ids(list).contains(102L));
            // a staff member added elsewhere comes with a pull-to-refresh
            long hana = ((Number) server.store.add("users", new java.util.HashMap<>(java.util.Map.of("firstName", "Hana", "lastName", "Wiremu",
                    "login", "hana@harbour.example", "active", true, "statusTime", java.time.Instant.now().toString()))).get("id")).longValue();
            // JobListTest.pull is run on the staff screen's pull-to-refresh view.
            com.jalvatra.geoopmobee.jobs.JobListTest.pull(s.get().findViewById(R.id.pull_to_refresh));
            AppDriver.await("Hana in the list", 10000, () -> AppDriver.ids(list).contains(hana));
        }
    }
}
