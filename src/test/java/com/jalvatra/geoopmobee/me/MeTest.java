/*
 * Checks the signed-in user's own screen, reached through the drawer's Me entry, by changing the
 * status, the phone number and the photo there, then polling the stub server's store for the saved
 * values on user record 101. Dialogs are looked up after idling the main looper, either as a shown
 * fragment through AppDriver.shown or as Robolectric's latest dialog, and each change is confirmed
 * with the positive button. The photo step reuses NotesTest.pickFromTheGallery and then checks the
 * first bytes of the uploaded file.
 */
package com.jalvatra.geoopmobee.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.NotesTest;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** My own screen: my status, my contact details and my photo. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Test
    public void myStatusSetFromAPreset() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> me = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Me")).setup()) {
            // The null check comes first because the status row may not exist until the screen's
            // content has loaded, and calling isShown() on a missing view would throw.
            AppDriver.await("my details", 10000, () -> me.get().findViewById(R.id.status_content) != null && me.get().findViewById(R.id.status_content).isShown());
            me.get().findViewById(R.id.status_content).performClick();
            // Idling lets the fragment transaction from the click run, so the status dialog
            // fragment is attached by the time AppDriver.shown looks for it.
            ShadowLooper.idleMainLooper();
            EditStatusDialogFragment status = AppDriver.shown(me.get(), EditStatusDialogFragment.class);
            AlertDialog dialog = (AlertDialog) status.getDialog();
            // Chooses the driving preset. The positive button then sends the choice, and the test
            // polls user 101's record until its status reads "Driving".
            dialog.findViewById(R.id.status_driving).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("my status on the server", 10000, () -> "Driving".equals(server.store.find("users", 101).get("status")));
        }
    }

    @Test
    public void myDetailsAndPhotoSaved() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> me = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Me")).setup()) {
            MainActivity a = me.get();
            // As in the status test, the contact row is tested for null before isShown(), since
            // the lambda runs while the screen is still loading.
            AppDriver.await("my details", 10000, () -> a.findViewById(R.id.contact_content) != null && a.findViewById(R.id.contact_content).isShown());
            a.findViewById(R.id.contact_content).performClick();
            ShadowLooper.idleMainLooper();
            // The latest dialog is taken to be the contact dialog opened by the tap, so any dialog
            // shown after it would be picked up instead.
            AlertDialog contact = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) contact.findViewById(R.id.phone)).setText("095550101");
            contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("my phone on the server", 20000, () -> "095550101".equals(server.store.find("users", 101).get("phone")));
            // a change made while the previous one is on its way is lost when the server's copy replaces it
            AppDriver.awaitIdle("my phone's save");

            // The photo button opens the picture dialog. pickFromTheGallery then answers it with a
            // small JPEG that is offered through the app's FileProvider.
            a.findViewById(R.id.changePhoto).performClick();
            NotesTest.pickFromTheGallery(a, "ann.jpg");
            // back from the gallery, the dialog hands on the picture, which is saved at once
            me.pause().resume();
            AppDriver.await("my photo on the server", 20000, () -> server.store.find("users", 101).get("image") != null);
            // The image value ends in the stored file's name. The text after its last '/' is the
            // key the stub server files the upload under, so a value ending in /media/u101.jpg
            // reads key u101.jpg.
            String image = String.valueOf(server.store.find("users", 101).get("image"));
            byte[] sent = server.store.files.get(image.substring(image.lastIndexOf('/') + 1));
            // Both checked bytes, masked to 0..255, must match the JPEG start marker, so the photo
            // reached the server as a JPEG.
            assertEquals(0xFF, sent[0] & 0xFF);
            assertEquals(0xD8, sent[1] & 0xFF);
        }
    }
}
