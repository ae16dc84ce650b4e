/*
 * Checks the leave screen of the main activity against the stub server: listing with categories
 * and staff photos, filtering to one staff member, adding with a date check, editing a category,
 * and deleting several leaves at once. The helpers read the list in adapter order, find a row by
 * staff name or by leave id, set date-time fields through their picker dialog, and pick spinner
 * items by label. Each test logs in as ann, opens the leave from the drawer, and checks both the
 * rows and the server's "leaves" records. The add and edit forms are built from the intent the
 * main screen starts. Their result is handed back with receiveResult so that the list takes in the
 * change.
 */
package com.jalvatra.geoopmobee.unavailability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.jalvatra.geoopmobee.unavailability.view.AddEditUnavailibilityView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Staff leave: listed, filtered by staff, added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /** Each listed leave as "category: staff". */
    static List<String> leaves(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.unavailbility_list);
        // a list of fixed size takes in an inserted row when the main looper runs
        ShadowLooper.idleMainLooper();
        // Rows are looked up only after NotesTest.layOut has run on the list.
        com.jalvatra.geoopmobee.notes.NotesTest.layOut(list);
        List<String> shown = new ArrayList<>();
        // in the adapter's order: a row just inserted may be the list's last child
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // A position with no view holder, such as one outside the laid-out area, gives null
            // and is left out, so the result can be shorter than the adapter.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // For example, a row with header "Training" and name "Ann Reid" yields "Training: Ann
            // Reid".
            if (row != null) shown.add(text(row.itemView, R.id.LEAVE_LISTITEM_HEADER_TV) + ": " + text(row.itemView, R.id.LEAVE_NAME_TV));
        }
        return shown;
    }

    static String text(android.view.View v, int id) {
        // Throws when the view has no such id or the view is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void leaveListedWithStaffCategoriesAndPhotos() {
        StubServer server = AppDriver.useStubServer();
        // Bob has a photo on the server, Ann none
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The bytes are served as bob.jpg, and user 102's image URL points at them on the stub
        // server.
        server.store.files.put("bob.jpg", jpeg.toByteArray());
        server.store.find("users", 102).put("image", server.url() + "/files/bob.jpg");
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // the leave opens in the main screen
            openLeave(m);
            // containsAll, since the list may hold more leaves than these two.
            assertTrue(leaves(m.get()).containsAll(List.of("Annual leave: Bob Tane", "Training: Ann Reid")));
            // Bob's avatar gets a drawable once his photo is in; Ann has no image URL, so hers
            // stays empty.
            AppDriver.await("Bob's photo", 10000, () -> avatar(m.get(), "Bob Tane").getDrawable() != null);
            assertNull(avatar(m.get(), "Ann Reid").getDrawable());
        }
    }

    /** The avatar of the leave row of the staff member with that name. */
    static android.widget.ImageView avatar(MainActivity a, String name) {
        // Scans the adapter positions for the row whose name text matches, and fails with an
        // AssertionError naming the person when none does.
        RecyclerView list = a.findViewById(R.id.unavailbility_list);
        com.jalvatra.geoopmobee.notes.NotesTest.layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.view.View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(text(row, R.id.LEAVE_NAME_TV))) return row.findViewById(R.id.STAFF_LIST_AVATAR);
        }
        throw new AssertionError("no leave of " + name);
    }

    /** Opens the leave in the main screen and waits for the two seeded leaves. */
    static MainActivity openLeave(ActivityController<MainActivity> m) {
        // The drawer is tapped by its label, and at least two rows must be read before the
        // activity is returned.
        AppDriver.tapDrawer(m.get(), "Unavailability");
        AppDriver.await("the leave", 10000, () -> leaves(m.get()).size() >= 2);
        return m.get();
    }

    /** Sets a time field of the leave form through its date and time picker. */
    static void pick(AddEditUnavailibilityView a, int field, int day, int hour) {
        // The date is today moved by day days and the time is hour:00; for example, day 1 and hour
        // 8 give tomorrow at 08:00. The looper is idled so the picker dialog exists before it is
        // taken as the latest dialog.
        a.findViewById(field).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, day);
        ((android.widget.DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) d.findViewById(R.id.time_picker)).setHour(hour);
        ((android.widget.TimePicker) d.findViewById(R.id.time_picker)).setMinute(0);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the chosen date and time reach the form field before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * An item matches when its text contains the label, or when the label equals a User's first
     * name or, for any other item, a LeaveCategory's name. That second test assumes every non-User
     * item is a LeaveCategory. The first match is selected, and an AssertionError is thrown when
     * nothing matches.
     */
    static void choose(android.widget.Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().contains(label) || label.equals(String.valueOf(
                    spinner.getItemAtPosition(i) instanceof com.jalvatra.geoopmobee.api.v2.models.User
                            ? ((com.jalvatra.geoopmobee.api.v2.models.User) spinner.getItemAtPosition(i)).getFirstName()
                            : ((com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory) spinner.getItemAtPosition(i)).getCategory_name()))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void leaveFilteredByStaff() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = openLeave(m);
            // a filter that the system recreated (the screen turned) has no list, and Done only closes it
            a.findViewById(R.id.filter).performClick();
            ShadowLooper.idleMainLooper();
            // recreate rebuilds the activity while the filter dialog is up, as a screen rotation
            // would.
            m.recreate();
            ShadowLooper.idleMainLooper();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // recreate replaced the activity, so the leave is opened again and a is taken afresh
            // from the controller.
            a = openLeave(m);
            a.findViewById(R.id.filter).performClick();
            ShadowLooper.idleMainLooper();
            android.app.AlertDialog filter = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView staff = filter.findViewById(R.id.staff_list);
            com.jalvatra.geoopmobee.notes.NotesTest.layOut(staff);
            // everyone off, Bob on
            for (int i = 0; i < staff.getChildCount(); i++) {
                // Only the rows laid out as children are visited, so each name must be on screen
                // for its box to change.
                String name = text(staff.getChildAt(i), R.id.staff_name);
                ((android.widget.CheckBox) staff.getChildAt(i).findViewById(R.id.check_box)).setChecked(name.equals("Bob Tane"));
            }
            filter.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Bob's leave must remain, every row must end with his name, and the filter label must
            // name him.
            assertTrue(leaves(a).contains("Annual leave: Bob Tane"));
            assertTrue(leaves(a).stream().allMatch(l -> l.endsWith(": Bob Tane")));
            assertEquals("Showing: Bob Tane", ((TextView) a.findViewById(R.id.current_filter)).getText().toString().trim());
        }
    }

    @Test
    public void leaveAddedRefusedWhenItEndsBeforeItStarts() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = openLeave(m);
            shadowOf(a).clickMenuItem(R.id.add_leave);
            // The intent the add item started is used to build the form as its own activity.
            android.content.Intent add = AppDriver.nextScreen(a);
            try (ActivityController<AddEditUnavailibilityView> e = Robolectric.buildActivity(AddEditUnavailibilityView.class, add).setup()) {
                AddEditUnavailibilityView form = e.get();
                // Both spinners need adapters before choose can scan them.
                AppDriver.await("the staff and categories", 10000, () -> form.STAFFSPINNER.getAdapter() != null && form.LEAVETYPESPINNER.getAdapter() != null);
                choose(form.STAFFSPINNER, "Bob");
                choose(form.LEAVETYPESPINNER, "Sick leave");
                form.LEAVEEDITDESCRIPTIONFIELD.setText("Flu");
                pick(form, R.id.LEAVE_START_TIME_ET, 1, 8);
                // An end today at 17:00 falls before a start tomorrow at 08:00, so save must be
                // refused with the toast checked below.
                pick(form, R.id.LEAVE_END_TIME_ET, 0, 17);
                shadowOf(form).clickMenuItem(R.id.save);
                assertEquals("Start Date should be before end date", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                // The end moves to two days ahead at 17:00, which leaves a span of one day plus
                // nine hours.
                pick(form, R.id.LEAVE_END_TIME_ET, 2, 17);
                shadowOf(form).clickMenuItem(R.id.save);
                AppDriver.await("the leave saved", 10000, () -> form.isFinishing());
                // The form's result code and data are handed to the main activity as the result of
                // the add intent, as on a real return.
                shadowOf(a).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            }
            // The new leave is expected as the first row.
            assertEquals("Sick leave: Bob Tane", leaves(a).get(0));
            // The record is found by its description; the store's list is copied before it is
            // streamed.
            Map<String, Object> sick = new ArrayList<>(server.store.all("leaves")).stream().filter(l -> "Flu".equals(l.get("description"))).findFirst().get();
            // Bob was chosen as staff and "Sick leave" as category, and they are stored as 102 and
            // 902.
            assertEquals("102", String.valueOf(sick.get("staff_id")));
            assertEquals("902", String.valueOf(sick.get("leave_category_id")));
            // Start is day+1 at 08:00 and end is day+2 at 17:00, so end_at minus start_at is 86400
            // + 32400 = 118800 seconds.
            assertEquals(86400 + 9 * 3600, Long.parseLong(String.valueOf(sick.get("end_at"))) - Long.parseLong(String.valueOf(sick.get("start_at"))));
        }
    }

    /** The row of the leave with that id. */
    static android.view.View row(MainActivity a, String id) {
        // Maps a leave id to an adapter position through the fragment's leaveList, so that list
        // must be in the adapter's order. leaves is called first to idle the looper and lay the
        // list out. Fails with an AssertionError when no leave has that id.
        com.jalvatra.geoopmobee.unavailability.view.UnavailabilityListFragment f = AppDriver.shown(a, com.jalvatra.geoopmobee.unavailability.view.UnavailabilityListFragment.class);
        leaves(a);
        for (int i = 0; i < f.leaveList.size(); i++) {
            if (f.leaveList.get(i).getId().equals(id)) return ((RecyclerView) a.findViewById(R.id.unavailbility_list)).findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no leave " + id);
    }

    @Test
    public void leaveEditedThenSeveralDeleted() {
        StubServer server = AppDriver.useStubServer();
        List<String> ids = new ArrayList<>();
        // Adds two leaves for staff 101, with categories 903 and 902 and the descriptions
        // Conference and Dentist, and keeps their server ids in order.
        for (String[] l : new String[][]{{"903", "Conference"}, {"902", "Dentist"}}) {
            // Times are in seconds: each leave starts 20 days (1728000 s) ahead and ends 3600 s
            // later.
            long start = System.currentTimeMillis() / 1000 + 20 * 86400;
            ids.add(String.valueOf(server.store.add("leaves", new java.util.HashMap<>(Map.of("staff_id", 101, "leave_category_id", l[0],
                    "start_at", start, "end_at", start + 3600, "description", l[1]))).get("id")));
        }
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = openLeave(m);
            // Four rows are needed: the two seeded leaves plus the two added here.
            AppDriver.await("Ann's leave", 10000, () -> leaves(a).size() >= 4);
            row(a, ids.get(0)).performClick();
            android.content.Intent edit = AppDriver.nextScreen(a);
            try (ActivityController<AddEditUnavailibilityView> e = Robolectric.buildActivity(AddEditUnavailibilityView.class, edit).setup()) {
                AddEditUnavailibilityView form = e.get();
                // The form is ready once the spinner shows the stored category, and category 903
                // must show as Training.
                AppDriver.await("the leave's category", 10000, () -> form.LEAVETYPESPINNER.getAdapter() != null
                        && "Training".equals(((com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory) form.LEAVETYPESPINNER.getSelectedItem()).getCategory_name()));
                assertEquals("Conference", form.LEAVEEDITDESCRIPTIONFIELD.getText().toString());
                choose(form.LEAVETYPESPINNER, "Annual leave");
                shadowOf(form).clickMenuItem(R.id.save);
                AppDriver.await("the change saved", 10000, () -> form.isFinishing());
                shadowOf(a).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            }
            assertEquals("Annual leave", text(row(a, ids.get(0)), R.id.LEAVE_LISTITEM_HEADER_TV));
            // Choosing "Annual leave" must store category 901 on the server.
            assertEquals("901", String.valueOf(server.store.find("leaves", ids.get(0)).get("leave_category_id")));

            // both selected, then deleted
            for (String id : ids) ((android.widget.CheckBox) row(a, id).findViewById(R.id.LEAVE_LISTITEM_HEADER_CB)).setChecked(true);
            // The row count before deleting, against which the loss of exactly two rows is
            // checked.
            int before = leaves(a).size();
            a.findViewById(R.id.NOTE_DELETE_ALL_TV).performClick();
            AppDriver.await("the two gone", 10000, () -> leaves(a).size() == before - 2);
            // No id may remain on the server; comparing with an empty list shows any leftover ids
            // on failure.
            assertEquals(List.of(), ids.stream().filter(id -> server.store.find("leaves", id) != null).collect(java.util.stream.Collectors.toList()));
        }
    }
}
