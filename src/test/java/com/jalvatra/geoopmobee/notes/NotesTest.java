package com.jalvatra.geoopmobee.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.android.internal.view.menu.MenuBuilder;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.jobs.JobDetailsTest;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Notes inside a job: added from the job menu, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** The menu in the screen's action bar. */
    static Menu menu(MainActivity job) {
        android.widget.Toolbar bar = job.getWindow().getDecorView().findViewById(
                android.content.res.Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        return bar.getMenu();
    }

    /** Picks an entry of the job menu's add item (Note, Part, Time, Signature, Audio, Payment); returns the screen it opens. */
    static Intent addFromMenu(MainActivity job, Menu menu, String kind) {
        android.view.MenuItem add = menu.findItem(R.id.add_item);
        SubMenu entries = menu.addSubMenu("add");
        add.getActionProvider().onPrepareSubMenu(entries);
        for (int i = 0; i < entries.size(); i++) {
            if (kind.contentEquals(entries.getItem(i).getTitle())) {
                ((com.android.internal.view.menu.MenuItemImpl) entries.getItem(i)).invoke();
            }
        }
        return shadowOf(job).getNextStartedActivity();
    }

    static Map<String, Object> onServer(StubServer server, String description) {
        return server.store.all("notes").stream().filter(n -> description.equals(n.get("description"))
                && !Boolean.TRUE.equals(n.get("deleted"))).findFirst().orElse(null);
    }

    /** The list of one of the job screen's tabs (R.id.job_notes_fragment, R.id.job_charges_fragment). */
    static ListView list(MainActivity job, int tab) {
        Fragment worker = job.getSupportFragmentManager().findFragmentById(R.id.item_frame);
        return worker.getChildFragmentManager().findFragmentById(tab).getView().findViewById(R.id.list);
    }

    static void enterDescription(NoteEditActivity a, String text) {
        a.findViewById(R.id.description).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_text)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textNoteAddedFromTheJobMenu() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Menu menu = menu(d.get());
            Intent add = addFromMenu(d.get(), menu, "Note");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, add).setup()) {
                enterDescription(e.get(), "Valve ordered");
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the note on the server", 20000, () -> onServer(server, "Valve ordered") != null);
            }
            long id = Long.parseLong(String.valueOf(onServer(server, "Valve ordered").get("id")));
            ListView notes = list(d.get(), R.id.job_notes_fragment);
            AppDriver.await("the note in the notes tab", 10000, () -> AppDriver.ids(notes).contains(id));

            // opened from the list, changed and saved
            notes.performItemClick(null, AppDriver.position(notes, id), 0);
            Intent open = shadowOf(d.get()).getNextStartedActivity();
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, open).setup()) {
                AppDriver.await("the note", 10000, () -> "Valve ordered".contentEquals(((TextView) e.get().findViewById(R.id.description)).getText()));
                enterDescription(e.get(), "Valve ordered for Friday");
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the change on the server", 20000, () -> onServer(server, "Valve ordered for Friday") != null);
            }
            // and deleted
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, open).setup()) {
                shadowOf(e.get()).clickMenuItem(R.id.delete);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppDriver.await("the note gone from the server", 20000, () -> onServer(server, "Valve ordered for Friday") == null);
            }
            AppDriver.await("the note gone from the notes tab", 10000, () -> !AppDriver.ids(notes).contains(id));
        }
    }
}
