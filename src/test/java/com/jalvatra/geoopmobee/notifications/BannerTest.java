/*
 * Checks that notices the stub server returns with a reply appear as tappable banners in the main
 * screen, and that tapping each one launches the expected screen. The test seeds two notices,
 * signs in, opens the Me screen from the drawer and changes the status so a server reply carries
 * them. The banner helper scans the window for a banner by its description text, and the test
 * polls for each banner before tapping it and reading the next launched intent.
 */
package com.jalvatra.geoopmobee.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.me.EditStatusDialogFragment;
import com.jalvatra.stubserver.StubServer;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The server's notices that come with a reply show as banners; tapping one opens its note or its web page. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /** The banner showing that description in the screen. */
    static View banner(MainActivity a, String description) {
        // Only touchable views are searched, and a match needs both the message_content id and a
        // description view under the same root with equal text.
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            View content = (View) v.getParent();
            // A parentless view yields no description, which skips it instead of throwing.
            TextView d = content == null ? null : content.getRootView().findViewById(R.id.description);
            if (v.getId() == R.id.message_content && d != null && description.contentEquals(d.getText())) return v;
        }
        // Null means no banner is showing yet, which the await calls keep polling on.
        return null;
    }

    @Test
    public void noticesShownAndOpened() {
        StubServer server = AppDriver.useStubServer();
        // The view.note action carries note id 501, which the note editor intent must receive as
        // note_id.
        server.store.add("notices", new HashMap<>(Map.of("user", 101, "message", "Note added", "description", "Mere's note", "action", "view.note.501", "level_code", 0, "duration", 0)));
        // The http_redirect: prefix should yield a view intent for the address after it.
        server.store.add("notices", new HashMap<>(Map.of("user", 101, "message", "Plan", "description", "Your plan renews soon", "action", "http_redirect:https://fieldapp.example/plan", "level_code", 1, "duration", 0)));
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> me = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Me")).setup()) {
            MainActivity a = me.get();
            // a reply (here to a status change) brings the notice
            AppDriver.await("my details", 10000, () -> a.findViewById(R.id.status_content) != null && a.findViewById(R.id.status_content).isShown());
            a.findViewById(R.id.status_content).performClick();
            // Idling the main looper lets the dialog fragment show before it is looked up.
            ShadowLooper.idleMainLooper();
            AlertDialog status = (AlertDialog) AppDriver.shown(a, EditStatusDialogFragment.class).getDialog();
            status.findViewById(R.id.status_driving).performClick();
            // Confirming sends the status change, whose reply brings the notices.
            status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("the banner", 10000, () -> banner(a, "Mere's note") != null);
            banner(a, "Mere's note").performClick();
            Intent note = AppDriver.nextScreen(a);
            assertEquals(com.jalvatra.geoopmobee.notes.edit.NoteEditActivity.class.getName(), note.getComponent().getClassName());
            assertEquals(501L, note.getLongExtra("note_id", 0));
            // then the next one, whose page opens in the browser
            AppDriver.await("the next banner", 10000, () -> banner(a, "Your plan renews soon") != null);
            banner(a, "Your plan renews soon").performClick();
            Intent page = AppDriver.nextScreen(a);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://fieldapp.example/plan", String.valueOf(page.getData()));
        }
    }
}
