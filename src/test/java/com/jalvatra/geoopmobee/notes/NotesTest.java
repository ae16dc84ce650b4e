/*
 * Exercises the notes and charges of job 301 end to end. Each test signs in, opens the job screen,
 * adds or opens a note through the job menu, a list tab or an attachment tile, and then reads what
 * the stub server stored. Static helpers carry the shared steps, and MeTest reuses
 * pickFromTheGallery. pick() drives a menu item's action provider, answerPermissionChecks() and
 * startedForResult() consume Robolectric's queues of started activities, tapRow() lays a
 * RecyclerView out so its rows can be tapped, and onServer() finds a stored note by description.
 * Because those helpers drain the queues, a test must read any intent it needs before the next
 * draining helper runs.
 */
package com.jalvatra.geoopmobee.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.files.SendNoteActivity;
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
        // The action bar is a platform Toolbar carrying the framework's own action_bar id. The id
        // is therefore looked up among the system resources by name, not through the app's R
        // class.
        android.widget.Toolbar bar = job.getWindow().getDecorView().findViewById(
                android.content.res.Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        return bar.getMenu();
    }

    /** Picks an entry of the job menu's add item (Note, Part, Time, Signature, Audio, Payment); returns the screen it opens. */
    static Intent addFromMenu(MainActivity job, String kind) {
        // pick() empties the started-activity queue before invoking the entry, so an intent left
        // over from earlier steps is not returned here. The result is null if no entry title
        // matched.
        pick(job, R.id.add_item, kind);
        return shadowOf(job).getNextStartedActivity();
    }

    /** Picks an entry of the sub-menu that a job menu item's provider makes. */
    static void pick(MainActivity job, int item, String entry) {
        // The provider fills a sub-menu the way the system does when the item is opened. The test
        // adds its own sub-menu to the action bar's menu to receive those entries.
        Menu menu = menu(job);
        SubMenu entries = menu.addSubMenu("entries");
        // Answers and drains any permission screens already started, so the queue is empty when
        // the chosen entry starts its screen.
        answerPermissionChecks(job);
        menu.findItem(item).getActionProvider().onPrepareSubMenu(entries);
        for (int i = 0; i < entries.size(); i++) {
            // Titles are compared exactly with contentEquals. Every entry with that title is
            // invoked, and none is when the title is absent. invoke() runs the item's own click
            // handling, as a tap would.
            if (entry.contentEquals(entries.getItem(i).getTitle())) {
                ((com.android.internal.view.menu.MenuItemImpl) entries.getItem(i)).invoke();
            }
        }
    }

    /**
     * Returns the first note, in store order, whose description matches and whose deleted flag is
     * not true, or null when there is none. A missing flag counts as not deleted, and callers
     * waiting for a deletion rely on the null.
     */
    static Map<String, Object> onServer(StubServer server, String description) {
        // a copy: the server adds notes while the test reads them
        return new java.util.ArrayList<>(server.store.all("notes")).stream().filter(n -> description.equals(n.get("description"))
                && !Boolean.TRUE.equals(n.get("deleted"))).findFirst().orElse(null);
    }

    /** The list of one of the job screen's tabs (R.id.job_notes_fragment, R.id.job_charges_fragment). */
    public static ListView list(MainActivity job, int tab) {
        // The tabs are child fragments of the fragment in item_frame. Both fragments need their
        // views created, or getView() returns null and the lookup throws.
        Fragment worker = job.getSupportFragmentManager().findFragmentById(R.id.item_frame);
        return worker.getChildFragmentManager().findFragmentById(tab).getView().findViewById(R.id.list);
    }

    /** Answers the picker's "How many?" dialog. */
    static void enterQuantity(String quantity) {
        // The latest dialog is taken to be the quantity dialog. The first idle lets work posted by
        // the text change run before the positive button is pressed. The second lets what the
        // click posted run, so a refused value leaves the dialog showing for the caller to check.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.part_quantity)).setText(quantity);
        ShadowLooper.idleMainLooper();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void enterDescription(NoteEditActivity a, String text) {
        // Tapping the description row opens a text dialog. The idle lets it show before it is
        // fetched as the latest dialog, and the final idle lets the editor take the confirmed
        // text.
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
            // Waiting for the seeded note 501 shows that the job screen and its notes tab have
            // loaded before the menu is used.
            AppDriver.await("the job's notes", 10000, () -> AppDriver.ids(list(d.get(), R.id.job_notes_fragment)).contains(501L));
            Intent add = addFromMenu(d.get(), "Note");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, add).setup()) {
                enterDescription(e.get(), "Valve ordered");
                // Saving sends the note. The wait then polls the store through onServer until a
                // note with this description exists.
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the note on the server", 20000, () -> onServer(server, "Valve ordered") != null);
                // once the job's notes are fetched again, the editor closes
                AppDriver.await("the editor closed", 10000, () -> e.get().isFinishing());
            }
            // written by Ann, now
            Map<String, Object> added = onServer(server, "Valve ordered");
            // The author id is compared as text, so the check passes whether the store holds it as
            // a number or a string.
            assertEquals("101", String.valueOf(added.get("mobiuserid")));
            // time_start is in seconds, which is why the clock is divided by 1000. A stored time
            // 120 seconds behind the clock passes, and one 700 seconds off fails the under-600
            // check.
            assertTrue(Math.abs(Long.parseLong(String.valueOf(added.get("time_start"))) - System.currentTimeMillis() / 1000) < 600);
            long id = Long.parseLong(String.valueOf(added.get("id")));
            ListView notes = list(d.get(), R.id.job_notes_fragment);
            // The server's id for the new note must show up in the tab, which proves the local
            // list was refreshed after the save.
            AppDriver.await("the note in the notes tab", 10000, () -> AppDriver.ids(notes).contains(id));

            // opened from the list, changed and saved
            notes.performItemClick(null, AppDriver.position(notes, id), 0);
            // The list tap starts the editor for the saved note, and its intent is kept so the
            // same note can be opened again for the delete below.
            Intent open = shadowOf(d.get()).getNextStartedActivity();
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, open).setup()) {
                // The editor must load the stored description before it is changed, or the new
                // text could be overwritten by the loaded value.
                AppDriver.await("the note", 10000, () -> "Valve ordered".contentEquals(((TextView) e.get().findViewById(R.id.description)).getText()));
                // a "<" in the text reaches the server as written
                enterDescription(e.get(), "Valve ordered for Friday (<10am)");
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the change on the server", 20000, () -> onServer(server, "Valve ordered for Friday (<10am)") != null);
            }
            // and deleted
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, open).setup()) {
                // The previous editor was closed by its try block. A fresh editor built from the
                // same intent opens the edited note, and its delete item asks for confirmation,
                // which the positive button gives.
                shadowOf(e.get()).clickMenuItem(R.id.delete);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppDriver.await("the note gone from the server", 20000, () -> onServer(server, "Valve ordered for Friday (<10am)") == null);
            }
            // The removal must also reach the tab, checked by the id taken from the server before
            // the edits.
            AppDriver.await("the note gone from the notes tab", 10000, () -> !AppDriver.ids(notes).contains(id));
        }
    }

    /**
     * Shorthand for AppDriver.shown, called with the activity whose fragment manager holds the
     * dialog.
     */
    static <T> T shown(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        return AppDriver.shown(a, type);
    }

    @Test
    public void partPickedFromTheSyncedParts() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Intent add = addFromMenu(d.get(), "Part");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, add).setup()) {
                e.get().findViewById(R.id.search_code).performClick();
                PartPickerDialogFragment picker = shown(e.get(), PartPickerDialogFragment.class);
                ListView parts = picker.getView().findViewById(R.id.list);
                // Five parts must have loaded before the rows are read, so the search below sees
                // the full list.
                AppDriver.await("the parts", 10000, () -> parts.getAdapter().getCount() == 5);
                // Rows are built with the adapter's getView rather than taken from the ListView,
                // since a list that was never laid out may hold no row views. Rows without a
                // part_code view are skipped, and every row with code CU15 is clicked, passing its
                // built view.
                for (int i = 0; i < parts.getAdapter().getCount(); i++) {
                    android.view.View row = parts.getAdapter().getView(i, null, parts);
                    TextView code = row.findViewById(R.id.part_code);
                    if (code != null && "CU15".contentEquals(code.getText())) parts.performItemClick(row, i, 0);
                }
                // Two units are asked for. The asserted total of 25.00 then equals two times
                // 12.50.
                enterQuantity("2");
                // quoted, not yet charged
                ((android.widget.RadioButton) e.get().findViewById(R.id.type_quote)).setChecked(true);
                // Saving sends the part as a note, which onServer then finds under the part's
                // description.
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the part on the server", 20000, () -> onServer(server, "Copper pipe 15 mm (per metre)") != null);
            }
            Map<String, Object> part = onServer(server, "Copper pipe 15 mm (per metre)");
            assertEquals("CU15", part.get("item_code"));
            assertEquals("25.00", part.get("total"));
            assertEquals("quote", String.valueOf(part.get("status")).toLowerCase());
        }
    }

    @Test
    public void timeChargeAtAPickedRate() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Intent add = addFromMenu(d.get(), "Time");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, add).setup()) {
                e.get().findViewById(R.id.search_task).performClick();
                ListView rates = shown(e.get(), com.jalvatra.geoopmobee.notes.ratepicker.RatePickerDialogFragment.class).getView().findViewById(R.id.list);
                // Three rows are expected: the search row at position 0 and the two rates under
                // it.
                AppDriver.await("the rates", 10000, () -> rates.getAdapter() != null && rates.getAdapter().getCount() == 3);
                // a search that matches no rate leaves only the search row
                EditText search = rates.getAdapter().getView(0, null, rates).findViewById(R.id.searchText);
                // Typing into the search row's field filters the adapter. Clearing it restores all
                // three rows before one is picked.
                search.setText("zzz");
                AppDriver.await("no rates", 10000, () -> rates.getAdapter().getCount() == 1);
                search.setText("");
                AppDriver.await("the rates again", 10000, () -> rates.getAdapter().getCount() == 3);
                // under the search row, the rates by name: Call-out, then Labour
                rates.performItemClick(null, 1, 0);
                // an empty quantity is refused, and the dialog stays open with its error
                enterQuantity("");
                // The quantity dialog must still be showing after the empty value, and the next
                // enterQuantity call fills that same dialog with 1.5.
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                enterQuantity("1.5");
                shadowOf(e.get()).clickMenuItem(R.id.save);
                AppDriver.await("the charge on the server", 20000, () -> onServer(server, "Call-out fee") != null);
            }
            Map<String, Object> charge = onServer(server, "Call-out fee");
            assertEquals("time", charge.get("note_type"));
            // The asserted total equals 1.5 times 65.00, formatted with two decimals.
            assertEquals("97.50", charge.get("total"));
        }
    }

    /** Runs the permission checks the screen started (Dexter's own screen, which answers with what is granted), as Android would. */
    public static void answerPermissionChecks(android.app.Activity a) {
        // Loops until the started-activity queue is empty and acts only on DexterActivity intents.
        // Every other intent in the queue is discarded, so a caller must read any intent it needs
        // before calling this.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && com.karumi.dexter.DexterActivity.class.getName().equals(i.getComponent().getClassName())) {
                // setup() runs the permission screen's creation, which is where it asks for the
                // permissions; the shadow records that request.
                android.app.Activity dexter = Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class, i).setup().get();
                // the system's dialog answers with what the test granted
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
                if (asked != null) {
                    // Each requested permission is answered with its current checkSelfPermission
                    // result, granted or denied, in the order of the request. This is how a
                    // permission granted earlier on the application reaches the app.
                    int[] results = java.util.Arrays.stream(asked.requestedPermissions).mapToInt(dexter::checkSelfPermission).toArray();
                    dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
            }
        }
        // Runs the callbacks that the permission results posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The next screen the activity started for a result with that action (the permission screens are started too). */
    public static Intent startedForResult(android.app.Activity a, String action) {
        // Takes started-for-result intents in order until one matches. Every intent skipped on the
        // way is consumed and lost.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            // Objects.equals lets a null action match intents that carry no action. A component
            // whose class name contains "Dexter" is passed over, because the permission screens
            // are also started for a result.
            if (java.util.Objects.equals(action, i.intent.getAction()) && (i.intent.getComponent() == null || !i.intent.getComponent().getClassName().contains("Dexter"))) return i.intent;
        }
        // Reached when the queue runs out with no match.
        throw new AssertionError("nothing started for " + action);
    }

    /** Taps a tile of the note's attachment grid (0 audio, 1 camera, 2 gallery, 3 signature, 4 files, 5 barcode, 6 report). */
    static void tapAttachmentTile(NoteEditActivity a, int tile) {
        // The tile grid is a RecyclerView, so tapRow lays it out before tapping. Permission
        // screens the tap started are answered at once.
        tapRow(a.findViewById(R.id.items_recycler_view), tile);
        answerPermissionChecks(a);
    }

    /**
     * Adds a note of that kind to job 301 from the job menu, with its description; attach runs in
     * its editor, then the note is saved. Returns the attachment the server got with it.
     */
    static byte[] uploadedAttachment(String kind, String description, java.util.function.Consumer<NoteEditActivity> attach) {
        // Each call starts its own stub server. Every permission the app lists is granted on the
        // application before sign-in, so the attachment flows do not stop at a denial.
        StubServer server = AppDriver.useStubServer();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities.permissions());
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Intent add = addFromMenu(d.get(), kind);
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, add).setup()) {
                // The description is set first because the note is later found on the server by
                // that text.
                enterDescription(e.get(), description);
                attach.accept(e.get());
                // Saving waits until the editor shows the attachment, so the note is saved with
                // its media.
                AppDriver.await("the attachment in the note", 10000, () -> e.get().findViewById(R.id.attachment).getVisibility() == android.view.View.VISIBLE);
                shadowOf(e.get()).clickMenuItem(R.id.save);
                // Both conditions are polled, because the note can be stored before its media
                // value is set.
                AppDriver.await("the attachment on the server", 20000, () -> onServer(server, description) != null
                        && onServer(server, description).get("media") != null);
            }
            // The media value ends in the stored file's name, which keys server.store.files. A
            // value ending in /files/n7.png reads key n7.png, and the result is null if nothing is
            // stored under that key.
            String media = String.valueOf(onServer(server, description).get("media"));
            return server.store.files.get(media.substring(media.lastIndexOf('/') + 1));
        }
    }

    /** Signs in the signature dialog the screen shows, and confirms. */
    static void sign(androidx.fragment.app.FragmentActivity a) {
        // Finds the signature dialog among the shown fragments of the given activity. The caller
        // must already have opened it.
        com.jalvatra.geoopmobee.dialogs.SignatureCaptureDialog capture = shown(a, com.jalvatra.geoopmobee.dialogs.SignatureCaptureDialog.class);
        android.view.View pad = capture.getView().findViewById(R.id.signature);
        // The pad gets a 400 by 200 layout so that the touch points land inside it.
        pad.layout(0, 0, 400, 200);
        long t = android.os.SystemClock.uptimeMillis();
        // One stroke: down at (20, 100), a move to (200, 40) 50 ms later, and up at (380, 160)
        // after 100 ms, all timed from the current uptime.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 100, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 200, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 380, 160, 0));
        // Done confirms the drawing. The idle lets the dialog hand the signature on and close.
        capture.getView().findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list of the screen out as on a (tall) phone, so that its rows exist. */
    public static void layOut(androidx.recyclerview.widget.RecyclerView list) {
        // Exact specs force 1080 by 4000 pixels whatever the list's layout params say. The tall
        // height lets the list bind a row for every position that fits in 4000 pixels.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Taps a row of a list of the screen (laid out as on a phone). */
    public static void tapRow(androidx.recyclerview.widget.RecyclerView list, int row) {
        layOut(list);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, so asking
        // for a row below the laid-out height makes this throw.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signatureNoteUploadedWithItsImage() {
        byte[] image = uploadedAttachment("Signature", "Signed off by Mere", e -> {
            // Tile 3 opens the signature dialog, which sign() then fills and confirms.
            tapAttachmentTile(e, 3);
            sign(e);
        });
        // a JPEG
        assertEquals(0xFF, image[0] & 0xFF);
        // The first two bytes are checked against the JPEG start marker.
        assertEquals(0xD8, image[1] & 0xFF);
    }

    /** The gallery's insert decodes the photo with BitmapFactory: Robolectric's ImageDecoder reads no files. */
    @org.robolectric.annotation.Implements(android.provider.MediaStore.Images.Media.class)
    public static class GalleryInsert {
        @org.robolectric.annotation.Implementation
        protected static String insertImage(android.content.ContentResolver cr, String path, String name, String description) {
            // Decodes the file into a Bitmap and calls the Bitmap overload of insertImage, so only
            // the reading of the file differs from the file-path call.
            return android.provider.MediaStore.Images.Media.insertImage(cr, android.graphics.BitmapFactory.decodeFile(path), name, description);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = GalleryInsert.class)
    public void pictureTakenWithTheCamera() {
        byte[] image = uploadedAttachment("Note", "Leak under the sink", e -> {
            // The camera permission is granted on the application before the tile is tapped, so
            // the permission check inside the tap finds it granted.
            shadowOf(e.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            tapAttachmentTile(e, 1);
            // the camera writes its photo where the app asked, through the app's FileProvider
            Intent camera = startedForResult(e, android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT carries the content address that the app created for the photo.
            android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream out = e.getContentResolver().openOutputStream(output)) {
                // A 64 by 48 bitmap compressed as a JPEG at quality 90 is written to that address
                // as the camera's photo.
                android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            } catch (java.io.IOException x) {
                throw new AssertionError(x);
            }
            // The result carries an empty intent, because the photo is already at the output
            // address.
            shadowOf(e).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
            // the photo is re-encoded on a thread of its own, and the note then takes the new file
            AppDriver.await("the re-encoded photo", 10000, () -> String.valueOf(e.getNote().getMedia()).endsWith(".png"));
        });
        // re-encoded as the photo settings say (PNG by default)
        assertEquals(0x89, image[0] & 0xFF);
        // The two bytes checked, 0x89 then 'P', begin the PNG signature.
        assertEquals('P', image[1]);
    }

    /** A file another app offers, as a content address (here through the app's own FileProvider). */
    public static android.net.Uri offered(android.content.Context c, String name, byte[] content) {
        // The file goes into the app's cache directory and replaces any file of that name. The
        // address uses the authority packageName + ".provider", so that provider must cover the
        // cache directory.
        java.io.File file = new java.io.File(c.getCacheDir(), name);
        try {
            java.nio.file.Files.write(file.toPath(), content);
        } catch (java.io.IOException x) {
            throw new AssertionError(x);
        }
        return androidx.core.content.FileProvider.getUriForFile(c, c.getPackageName() + ".provider", file);
    }

    @Test
    public void filePickedFromTheDocuments() {
        byte[] quote = "%PDF-1.4 supplier quote".getBytes();
        byte[] sent = uploadedAttachment("Note", "Supplier quote", e -> {
            // Tile 4 starts a document picker. Its result hands over the offered address of the
            // quote file.
            tapAttachmentTile(e, 4);
            Intent picker = startedForResult(e, Intent.ACTION_OPEN_DOCUMENT);
            shadowOf(e).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(offered(e, "quote.pdf", quote)));
            ShadowLooper.idleMainLooper();
        });
        // Byte-for-byte equality shows the document is uploaded unchanged, with no re-encoding.
        org.junit.Assert.assertArrayEquals(quote, sent);
    }

    /** A small JPEG photo. */
    public static byte[] photo() {
        // Compresses a 64 by 48 ARGB bitmap as a JPEG at quality 90 into memory. Each call returns
        // new bytes.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Picks a photo from the gallery in the picture dialog the screen shows; returns the dialog. */
    public static com.jalvatra.geoopmobee.dialogs.PictureDialog pickFromTheGallery(androidx.fragment.app.FragmentActivity a, String name) {
        // The first idle lets the picture dialog fragment attach before it is looked up.
        ShadowLooper.idleMainLooper();
        com.jalvatra.geoopmobee.dialogs.PictureDialog picture = shown(a, com.jalvatra.geoopmobee.dialogs.PictureDialog.class);
        picture.getDialog().findViewById(R.id.gallery).performClick();
        // The gallery button starts a pick for a result. The answer carries the offered address of
        // a fresh photo() under the given name.
        Intent gallery = startedForResult(a, Intent.ACTION_PICK);
        shadowOf(a).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(offered(a, name, photo())));
        return picture;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = GalleryInsert.class)
    public void pictureFromTheGallery() {
        byte[] image = uploadedAttachment("Note", "Before the repair", e -> {
            // JPEG chosen as the photo format in the settings
            try (ActivityController<com.jalvatra.geoopmobee.preferences.GeoopPreferencesActivity> s =
                         Robolectric.buildActivity(com.jalvatra.geoopmobee.preferences.GeoopPreferencesActivity.class).setup()) {
                @SuppressWarnings("deprecation")
                android.preference.ListPreference format = (android.preference.ListPreference) s.get().findPreference(s.get().getString(R.string.key_photo_type));
                // Picks the entry labelled JPEG and stores the value at the same index of the
                // entry values, since the preference keeps values, not labels. With no JPEG label
                // the setting is left as it was. The settings screen closes before the tile is
                // tapped.
                for (int i = 0; i < format.getEntries().length; i++) if ("JPEG".contentEquals(format.getEntries()[i])) format.setValue(format.getEntryValues()[i].toString());
            }
            tapAttachmentTile(e, 2);
            // Tile 2 starts a chooser for a result. Its answer carries the offered JPEG address.
            Intent chooser = startedForResult(e, Intent.ACTION_CHOOSER);
            shadowOf(e).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(offered(e, "before.jpg", photo())));
            // The wait passes once the note's media name ends in ".jpeg", the re-encoded copy.
            AppDriver.await("the re-encoded photo", 10000, () -> String.valueOf(e.getNote().getMedia()).endsWith(".jpeg"));
        });
        // re-encoded as the photo settings say
        assertEquals(0xFF, image[0] & 0xFF);
        assertEquals(0xD8, image[1] & 0xFF);
    }

    @Test
    public void audioRecordedIntoTheNote() {
        byte[] sound = "recorded sound".getBytes();
        byte[] sent = uploadedAttachment("Audio", "Customer's instructions", e -> {
            // The audio permission is granted on the application before the tile is tapped.
            shadowOf(e.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            tapAttachmentTile(e, 0);
            // Tile 0 opens the record dialog, and its record button starts the recorder.
            com.jalvatra.geoopmobee.dialogs.RecordAudioDialog recorder = shown(e, com.jalvatra.geoopmobee.dialogs.RecordAudioDialog.class);
            recorder.getView().findViewById(R.id.record).performClick();
            // the microphone fills the file the recorder was given
            android.media.MediaRecorder mic = org.robolectric.util.ReflectionHelpers.getField(recorder, "recorder");
            try {
                // The recorder is a private field of the dialog, read by reflection under the name
                // "recorder". Its shadow gives the output path set on it, and the test writes the
                // known bytes there.
                java.nio.file.Files.write(java.nio.file.Paths.get(shadowOf(mic).getOutputPath()), sound);
            } catch (java.io.IOException x) {
                throw new AssertionError(x);
            }
            recorder.getView().findViewById(R.id.stop).performClick();
            ShadowLooper.idleMainLooper();
            // stop, then done
            recorder.getView().findViewById(R.id.stop).performClick();
            // The idle after each stop tap runs the work the tap posted. The bytes written to the
            // recorder's file are then asserted to arrive on the server unchanged.
            ShadowLooper.idleMainLooper();
        });
        org.junit.Assert.assertArrayEquals(sound, sent);
    }

    /** Makes a document of job 301 from the job menu and taps its note in the notes tab; returns the note's id. */
    static long openDocument(StubServer server, MainActivity d, String kind) {
        // Waits until the job screen shows, so the menu and its provider exist.
        AppDriver.await("the job", 10000, () -> d.findViewById(R.id.map).isShown());
        // The send_pdf item's provider lists the document kinds, and picking one asks for that
        // document.
        pick(d, R.id.send_pdf, kind);
        // The document is stored under the kind followed by " 1001", so "Quote" waits for "Quote
        // 1001".
        AppDriver.await("the document on the server", 10000, () -> onServer(server, kind + " 1001") != null);
        long id = Long.parseLong(String.valueOf(onServer(server, kind + " 1001").get("id")));
        ListView notes = list(d, R.id.job_notes_fragment);
        AppDriver.await("the document in the notes tab", 10000, () -> AppDriver.ids(notes).contains(id));
        // The tap starts the note editor. The caller reads that intent with
        // getNextStartedActivity.
        notes.performItemClick(null, AppDriver.position(notes, id), 0);
        return id;
    }

    @Test
    public void documentPreviewedAndShared() {
        StubServer server = AppDriver.useStubServer();
        // All of the app's permissions are granted before sign-in, so the share step's permission
        // checks pass.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities.permissions());
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            long id = openDocument(server, d.get(), "Purchase order");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, shadowOf(d.get()).getNextStartedActivity()).setup()) {
                String media = String.valueOf(onServer(server, "Purchase order 1001").get("media"));
                // The preview is started for a result with no action, which is why null is
                // matched.
                e.get().findViewById(R.id.preview_file_button).performClick();
                ShadowLooper.idleMainLooper();
                Intent preview = startedForResult(e.get(), null);
                try (ActivityController<com.jalvatra.geoopmobee.files.FileWebViewerActivity> v =
                             Robolectric.buildActivity(com.jalvatra.geoopmobee.files.FileWebViewerActivity.class, preview).setup()) {
                    android.webkit.WebView page = v.get().findViewById(R.id.webview_file_viewer);
                    // The viewer must load a document-viewer address that carries the media
                    // address, URL-encoded as UTF-8, followed by embed=true. The encode call
                    // declares a checked exception, hence the catch.
                    assertEquals("https://docs.google.com/viewer?url=" + java.net.URLEncoder.encode(media, "UTF-8") + "&embed=true",
                            shadowOf(page).getLastLoadedUrl());
                } catch (java.io.UnsupportedEncodingException x) {
                    throw new AssertionError(x);
                }
                // shared: the app's own e-mail screen is among the choices; the file is fetched and handed to it
                answerPermissionChecks(e.get());
                e.get().findViewById(R.id.share_file_button).performClick();
                ShadowLooper.idleMainLooper();
                AlertDialog with = (AlertDialog) ShadowDialog.getLatestDialog();
                int mail = -1;
                // The chooser's rows are ResolveInfo items. The loop keeps the last row whose
                // activity is SendNoteActivity, and mail stays -1 if there is none.
                for (int i = 0; i < with.getListView().getCount(); i++) {
                    if (SendNoteActivity.class.getName().equals(((android.content.pm.ResolveInfo) with.getListView().getItemAtPosition(i)).activityInfo.name)) mail = i;
                }
                with.getListView().performItemClick(null, mail, 0);
                // peek leaves the intent in the queue, so the wait can poll until the fetched file
                // is handed on. The intent is then taken with getNextStartedActivity.
                AppDriver.await("the file handed on", 10000, () -> {
                    Intent i = shadowOf(e.get()).peekNextStartedActivity();
                    return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(SendNoteActivity.class.getName());
                });
                Intent send = shadowOf(e.get()).getNextStartedActivity();
                // note_id must be the document's id; an absent extra would read as the default 0.
                assertEquals(id, send.getLongExtra("note_id", 0));
                android.net.Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
                try (java.io.InputStream in = e.get().getContentResolver().openInputStream(file)) {
                    org.junit.Assert.assertTrue(new String(in.readAllBytes()).startsWith("%PDF"));
                } catch (java.io.IOException x) {
                    throw new AssertionError(x);
                }
            }
        }
    }

    @Test
    public void documentEmailedToTheClient() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            long id = openDocument(server, d.get(), "Quote");
            try (ActivityController<NoteEditActivity> e = Robolectric.buildActivity(NoteEditActivity.class, shadowOf(d.get()).getNextStartedActivity()).setup()) {
                // The send item in the editor starts the send screen. Its intent is read after the
                // editor's try block has closed it.
                shadowOf(e.get()).clickMenuItem(R.id.send_note);
            }
            Intent sendTo = shadowOf(d.get()).getNextStartedActivity();
            try (ActivityController<SendNoteActivity> s = Robolectric.buildActivity(SendNoteActivity.class, sendTo).setup()) {
                AppDriver.await("the note", 10000, () -> "Quote 1001".contentEquals(((TextView) s.get().findViewById(R.id.message)).getText()));
                // The context menu is built by hand and filled through onCreateContextMenu for the
                // recipient field, as a long press would fill it.
                com.android.internal.view.menu.ContextMenuBuilder recipients = new com.android.internal.view.menu.ContextMenuBuilder(s.get());
                s.get().onCreateContextMenu(recipients, s.get().findViewById(R.id.recipient), null);
                assertEquals("Client", recipients.getItem(0).getTitle());
                // Selecting the first item fills in the client as recipient before send is tapped.
                s.get().onContextItemSelected(recipients.getItem(0));
                shadowOf(s.get()).clickMenuItem(R.id.send);
            }
            AppDriver.await("the e-mail", 10000, () -> !server.store.all("emails").isEmpty());
            assertEquals("mere@walkercafe.example", server.store.all("emails").get(0).get("to"));
            // The first stored e-mail must go to the client's address and carry the document's
            // note id. The id is read through Number, since the store may hold any numeric type.
            assertEquals(id, ((Number) server.store.all("emails").get(0).get("noteid")).longValue());
        }
    }

    @Test
    public void jobSheetMadeFromTheJobMenu() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            // Uses the same document route as openDocument, but only checks that the job sheet
            // reaches the notes tab.
            pick(d.get(), R.id.send_pdf, "Job sheet");
            AppDriver.await("the job sheet on the server", 10000, () -> onServer(server, "Job sheet 1001") != null);
            long id = Long.parseLong(String.valueOf(onServer(server, "Job sheet 1001").get("id")));
            ListView notes = list(d.get(), R.id.job_notes_fragment);
            AppDriver.await("the job sheet in the notes tab", 10000, () -> AppDriver.ids(notes).contains(id));
        }
    }

    @Test
    public void notesSortedOldestFirstFromTheMenu() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            ListView notes = list(d.get(), R.id.job_notes_fragment);
            // the seeded notes of yesterday and the day before (other tests add newer ones)
            java.util.function.Supplier<java.util.List<Long>> seeded = () -> AppDriver.ids(notes).stream()
                    .filter(id -> id == 501L || id == 503L).collect(java.util.stream.Collectors.toList());
            // Only 501 and 503 are kept, in list order, so notes added by other tests do not
            // change the comparison.
            AppDriver.await("the notes, newest first", 10000, () -> seeded.get().equals(java.util.List.of(503L, 501L)));
            // The sort item must reverse the seeded pair.
            shadowOf(d.get()).clickMenuItem(R.id.sort);
            AppDriver.await("the notes, oldest first", 10000, () -> seeded.get().equals(java.util.List.of(501L, 503L)));
        }
    }

    @Test
    public void aNoteThatFailedToSendAsksForASyncWhenItsErrorIsTapped() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            ListView notes = list(d.get(), R.id.job_notes_fragment);
            AppDriver.await("the job's notes", 10000, () -> AppDriver.ids(notes).contains(503L));
            // the note's last send failed
            com.jalvatra.geoopmobee.api.v2.models.Note failed = GeoopApplication.dbFactory.getNotesRepository().queryForId(503L);
            // The status is written straight into the local notes repository, without the server.
            // The row's error text appears once the list picks up the changed record.
            failed.setSynchStatus(8);
            GeoopApplication.dbFactory.getNotesRepository().update(failed);
            java.util.function.Supplier<TextView> error = () -> notes.getAdapter().getView(AppDriver.position(notes, 503), null, notes).findViewById(R.id.from_server);
            AppDriver.await("the error shown", 10000, () -> d.get().getString(R.string.synchstatus_error_retry).contentEquals(error.get().getText()));
            // The server log size before the taps marks where this test's requests begin.
            int before = server.log().size();
            // Taps the error again until a request for /permissions.xml appears after that mark,
            // which the test takes as the start of a sync. awaitSyncEnd then waits for that sync
            // to finish.
            AppDriver.repeatUntil("a sync", 30000, () -> error.get().performClick(),
                    () -> server.log(before).contains("/permissions.xml"));
            AppDriver.awaitSyncEnd(server, before);
        }
    }

    @Test
    public void cashPaymentFromTheJobMenu() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Intent add = addFromMenu(d.get(), "Payment");
            try (ActivityController<NotePaymentActivity> p = Robolectric.buildActivity(NotePaymentActivity.class, add).setup()) {
                android.widget.Spinner methods = p.get().findViewById(R.id.payment_method);
                // The three payment types must have loaded before one is chosen.
                AppDriver.await("the payment types", 10000, () -> methods.getAdapter() != null && methods.getAdapter().getCount() == 3);
                // Selection 0 is the type the server stores as "Cash", as the assertion below
                // shows.
                methods.setSelection(0);
                ShadowLooper.idleMainLooper();
                p.get().findViewById(R.id.amount).performClick();
                ShadowLooper.idleMainLooper();
                AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) amount.findViewById(R.id.edit_text)).setText("50");
                // The amount dialog's edit_text receives 50 before the positive button is pressed.
                amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                shadowOf(p.get()).clickMenuItem(R.id.save);
                AppDriver.await("the payment on the server", 20000, () -> new java.util.ArrayList<>(server.store.all("notes")).stream()
                        .anyMatch(n -> "payment".equals(n.get("note_type")) && "Cash".equals(n.get("item_code"))));
            }
            Map<String, Object> cash = server.store.all("notes").stream().filter(n -> "Cash".equals(n.get("item_code"))).findFirst().get();
            // The paid amount is stored as the note's quantity and compared as a double within
            // 0.001.
            assertEquals(50.0, Double.parseDouble(String.valueOf(cash.get("quantity"))), 0.001);
        }
    }

    @Test
    public void chargeOpenedFromThePaymentDetailsWithItsClient() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            Intent add = addFromMenu(d.get(), "Payment");
            try (ActivityController<NotePaymentActivity> p = Robolectric.buildActivity(NotePaymentActivity.class, add).setup()) {
                ((androidx.viewpager.widget.ViewPager) p.get().findViewById(R.id.pager)).setCurrentItem(1);
                // the action bar's filter: all charges, not only the invoiceable ones
                ((android.widget.Spinner) p.get().getActionBar().getCustomView()).setSelection(1);
                // The list fragment is looked up after the pager moves to its second page and the
                // filter is widened.
                android.widget.ExpandableListView charges = shown(p.get(), NotePaymentListFragment.class).getView().findViewById(R.id.list);
                AppDriver.await("the tempering valve", 10000, () -> AppDriver.ids(charges).contains(502L));
                charges.performItemClick(null, AppDriver.position(charges, 502), 0);
                // Tapping charge 502 opens the note editor for it.
                Intent open = AppDriver.nextScreen(p.get());
                assertEquals(NoteEditActivity.class.getName(), open.getComponent().getClassName());
                // the note editor reads the job's client from "client_data"
                assertEquals(201, com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory.deserialize(open.getStringExtra("client_data"),
                        com.jalvatra.geoopmobee.api.v2.models.Client.class).getId());
            }
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = GalleryInsert.class)
    public void barcodeScannedIntoTheNote() {
        StubServer server = AppDriver.useStubServer();
        uploadedAttachment("Note", "Hot water cylinder 180 L", e -> {
            shadowOf(e.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            tapAttachmentTile(e, 5);
            Intent scan = startedForResult(e, null);
            try (ActivityController<com.jalvatra.geoopmobee.barcodescanner.view.BarcodeActivity> b =
                         Robolectric.buildActivity(com.jalvatra.geoopmobee.barcodescanner.view.BarcodeActivity.class, scan).setup()) {
                // the camera shows a frame, in which the scanner decodes the code
                com.jalvatra.geoopmobee.barcodescanner.UtilBarcode.GeoBarcodeScanner scanner =
                        (com.jalvatra.geoopmobee.barcodescanner.UtilBarcode.GeoBarcodeScanner) b.get().contentFrame.getChildAt(0);
                // Camera.open() gives a Robolectric camera whose preview size sets the frame
                // length. The scanner is the first child of the activity's content frame.
                android.hardware.Camera camera = android.hardware.Camera.open();
                android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
                // width * height * 3 / 2 is the size of an NV21 frame: a full luma plane plus two
                // quarter-size chroma planes. A 640 by 480 preview gives 460800 bytes, all zero
                // here.
                scanner.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
                // The decode result is handed to the activity directly, as an EAN-13 code.
                b.get().handleResult(new com.google.zxing.Result("9400110200830", null, null, com.google.zxing.BarcodeFormat.EAN_13));
                b.get().descriptionEditText.setText("Hot water cylinder 180 L");
                b.get().doneButton.performClick();
                // The scanner's result code and intent are delivered to the editor, as Android
                // does when a screen started for a result finishes.
                shadowOf(e).receiveResult(scan, shadowOf(b.get()).getResultCode(), shadowOf(b.get()).getResultIntent());
            }
            ShadowLooper.idleMainLooper();
        });
        // The scanned code must be stored on the note in its barcode field.
        assertEquals("9400110200830", onServer(server, "Hot water cylinder 180 L").get("barcode"));
    }

    @Test
    public void geoPayRequestResentFromTheChargesTab() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            ListView charges = list(d.get(), R.id.job_charges_fragment);
            // Payment 504 must be in the charges tab before its row is tapped.
            AppDriver.await("the GeoPay payment", 10000, () -> AppDriver.ids(charges).contains(504L));
            charges.performItemClick(null, AppDriver.position(charges, 504), 0);
            Intent open = AppDriver.nextScreen(d.get());
            try (ActivityController<com.jalvatra.geoopmobee.notes.geopay.NoteGeoPayActivity> g =
                         Robolectric.buildActivity(com.jalvatra.geoopmobee.notes.geopay.NoteGeoPayActivity.class, open).setup()) {
                TextView fees = g.get().findViewById(R.id.feesCheckBox);
                // from geopay.xml: Stripe's 2.9 % + 0.30 and GeoPay's 1 %, half of them on the customer
                AppDriver.await("the rates", 10000, () -> fees.getText().toString().contains("1.95% + 15¢"));
                // Tapping collect sends the payment request again.
                g.get().findViewById(R.id.collectPaymentBtn).performClick();
            }
            AppDriver.await("the request resent", 10000, () -> !server.store.all("paymentRequests").isEmpty());
            // The first stored request must name payment 504 and carry its description.
            assertEquals(504, ((Number) server.store.all("paymentRequests").get(0).get("payment_id")).intValue());
            assertEquals("Deposit", server.store.all("paymentRequests").get(0).get("description"));
        }
    }

    @Test
    public void actualAddedToAQuote() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            ListView charges = list(d.get(), R.id.job_charges_fragment);
            AppDriver.await("the quote", 10000, () -> AppDriver.ids(charges).contains(505L));
            // The row is built from the adapter, so its quick add button can be tapped without a
            // laid-out list.
            android.view.View quote = charges.getAdapter().getView(AppDriver.position(charges, 505), null, charges);
            quote.findViewById(R.id.quick_add).performClick();
            ShadowLooper.idleMainLooper();
            // the dialog offers what the quote has not yet charged: all 4 metres
            AlertDialog actual = (AlertDialog) shown(d.get(), AddActualDialogFragment.class).getDialog();
            // The dialog offers 4.0.
            assertEquals("4.0", ((TextView) actual.findViewById(R.id.count)).getText().toString());
            // One tap of remove lowers the offer from 4.0 to 3.0, the quantity the new note must
            // carry.
            actual.findViewById(R.id.remove).performClick();
            actual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("the actual on the server", 20000, () -> new java.util.ArrayList<>(server.store.all("notes")).stream()
                    .anyMatch(n -> "505".equals(String.valueOf(n.get("parentid")))));
            Map<String, Object> used = new java.util.ArrayList<>(server.store.all("notes")).stream()
                    .filter(n -> "505".equals(String.valueOf(n.get("parentid")))).findFirst().get();
            assertEquals(3.0, Double.parseDouble(String.valueOf(used.get("quantity"))), 0.001);
            // The actual is stored with status "default", not as a quote.
            assertEquals("default", String.valueOf(used.get("status")).toLowerCase());
        }
    }

    @Test
    public void cardPaymentFromTheChargesSummary() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            ListView charges = list(d.get(), R.id.job_charges_fragment);
            AppDriver.await("the charges", 10000, () -> AppDriver.ids(charges).contains(502L));
            // The last row of the charges list is clicked, and it opens the payment screen.
            int last = charges.getAdapter().getCount() - 1;
            charges.performItemClick(charges.getAdapter().getView(last, null, charges), last, 0);
            Intent pay = AppDriver.nextScreen(d.get());
            Intent web;
            try (ActivityController<NotePaymentActivity> p = Robolectric.buildActivity(NotePaymentActivity.class, pay).setup()) {
                android.widget.Spinner methods = p.get().findViewById(R.id.payment_method);
                AppDriver.await("the payment types", 10000, () -> methods.getAdapter() != null && methods.getAdapter().getCount() == 3);
                // Selection 2 is the type stored as "Credit card", as the assertions below show.
                methods.setSelection(2);
                ShadowLooper.idleMainLooper();
                p.get().findViewById(R.id.amount).performClick();
                ShadowLooper.idleMainLooper();
                AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) amount.findViewById(R.id.edit_text)).setText("20");
                amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                shadowOf(p.get()).clickMenuItem(R.id.save);
                // Saving starts the web viewer for a result, with no action.
                web = startedForResult(p.get(), null);
            }
            assertEquals(com.jalvatra.geoopmobee.files.FileWebViewerActivity.class.getName(), web.getComponent().getClassName());
            // the card page the viewer shows, served by the server, takes the payment
            String page = web.getStringExtra("url");
            // as a browser sends it: the request's angle brackets percent-encoded
            try (java.io.InputStream in = new java.net.URL(page.replace("<", "%3C").replace(">", "%3E")).openStream()) {
                // The page in the url extra is fetched directly, with < and > replaced by %3C and
                // %3E. Reading every byte waits for the whole response, so the server has handled
                // the request before the store is read.
                in.readAllBytes();
            }
            Map<String, Object> card = new java.util.ArrayList<>(server.store.all("notes")).stream()
                    .filter(n -> "Credit card".equals(n.get("item_code"))).findFirst().get();
            assertEquals(20.0, Double.parseDouble(String.valueOf(card.get("quantity"))), 0.001);
            // The card payment must belong to job 301 and carry the paid amount as its quantity.
            assertEquals("301", String.valueOf(card.get("jobid")));
        }
    }

    @Test
    public void barcodeReportOfTodaysCompletedJobs() {
        StubServer server = AppDriver.useStubServer();
        // job 302 completed today, with a scanned cylinder
        server.store.find("jobs", 302).put("status", new java.util.HashMap<>(Map.of("id", 4)));
        // The modified time is the current instant in ISO-8601 form.
        server.store.find("jobs", 302).put("modified", java.time.Instant.now().toString());
        // The record is wrapped in a HashMap because maps from Map.of cannot be changed.
        server.store.add("notes", new java.util.HashMap<>(Map.of("jobid", 302, "note_type", "note", "description", "Cylinder serial",
                "barcode", "HWC-180-0042", "status", "default")));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities.permissions());
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup();
             ActivityController<NoteEditActivity> c = Robolectric.buildActivity(NoteEditActivity.class, addFromMenu(d.get(), "Note")).setup()) {
            NoteEditActivity e = c.get();
            // Tile 6 starts the report screen for a result, with no action.
            tapAttachmentTile(e, 6);
            Intent report = startedForResult(e, null);
            try (ActivityController<com.jalvatra.geoopmobee.barcodereport.view.BarcodeReport> b =
                         Robolectric.buildActivity(com.jalvatra.geoopmobee.barcodereport.view.BarcodeReport.class, report).setup()) {
                AppDriver.await("the completed jobs", 10000, () -> b.get().jobListRecyclerView.getAdapter() != null);
                // Only the job prepared above should be listed.
                assertEquals(1, b.get().jobListRecyclerView.getAdapter().getItemCount());
                // The job row is selected and done moves the report on to that job's barcodes. The
                // first barcode is then selected.
                tapRow(b.get().jobListRecyclerView, 0);
                shadowOf(b.get()).clickMenuItem(R.id.done_menu);
                AppDriver.await("the barcodes", 10000, () -> b.get().noteListRecyclerView.getAdapter() != null);
                tapRow(b.get().noteListRecyclerView, 0);
                // The signature button opens the dialog that sign() draws in. The signer's name is
                // typed before done finishes the report.
                b.get().addSignatureButton.performClick();
                sign(b.get());
                b.get().name.setText("Mere Walker");
                shadowOf(b.get()).clickMenuItem(R.id.done_menu);
                AppDriver.await("the report", 10000, () -> b.get().isFinishing());
                // The report's result code and intent are delivered to the editor, which then
                // creates the report note.
                shadowOf(e).receiveResult(report, shadowOf(b.get()).getResultCode(), shadowOf(b.get()).getResultIntent());
            }
            ShadowLooper.idleMainLooper();
        }
        // The report note is stored on job 301, where the editor was opened.
        Map<String, Object> made = onServer(server, "Barcode report");
        assertEquals("301", String.valueOf(made.get("jobid")));
        String media = String.valueOf(made.get("media"));
        // The stored PDF bytes are read as text, and both the barcode and the typed name must
        // appear in them as plain text.
        String pdf = new String(server.store.files.get(media.substring(media.lastIndexOf('/') + 1)));
        org.junit.Assert.assertTrue(pdf, pdf.contains("HWC-180-0042") && pdf.contains("Mere Walker"));
    }

    @Test
    public void chargesSelectedInThePaymentDetails() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            try (ActivityController<NotePaymentActivity> p = Robolectric.buildActivity(NotePaymentActivity.class, addFromMenu(d.get(), "Payment")).setup()) {
                ((androidx.viewpager.widget.ViewPager) p.get().findViewById(R.id.pager)).setCurrentItem(1);
                ((android.widget.Spinner) p.get().getActionBar().getCustomView()).setSelection(1);
                android.widget.ExpandableListView charges = shown(p.get(), NotePaymentListFragment.class).getView().findViewById(R.id.list);
                AppDriver.await("the tempering valve", 10000, () -> AppDriver.ids(charges).contains(502L));
                int at = AppDriver.position(charges, 502);
                android.view.View row = charges.getAdapter().getView(at, null, charges);
                // a long press starts the selection with this charge
                charges.getOnItemLongClickListener().onItemLongClick(charges, row, at, charges.getAdapter().getItemId(at));
                // The long press calls the listener directly with the row built from the adapter.
                // The selection state checked below is therefore on that same view object.
                ShadowLooper.idleMainLooper();
                org.junit.Assert.assertTrue(row.isSelected());
                // a tap takes it out again, which ends the selection; the next tap opens the charge
                charges.performItemClick(row, at, 0);
                // After one tap the row is no longer selected. A second tap must then open the
                // charge in the note editor.
                org.junit.Assert.assertFalse(row.isSelected());
                charges.performItemClick(row, at, 0);
                Intent open = AppDriver.nextScreen(p.get());
                assertEquals(NoteEditActivity.class.getName(), open.getComponent().getClassName());
            }
        }
    }
}
