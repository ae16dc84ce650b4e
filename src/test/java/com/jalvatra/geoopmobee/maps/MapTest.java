/*
 * Drives the app under Robolectric against the stub server to check which markers each map screen
 * shows, and that a marker's info window leads back to its job. Each test signs in through
 * AppDriver, reaches a screen that offers a map, taps its map control, and passes the started
 * intent to open(), which checks the target class before building the map screen. Markers arrive
 * asynchronously, so the tests poll titles(), which reads the marker rows off the map fragment's
 * view tree through markers(), until the list matches the expected titles in order.
 */
package com.jalvatra.geoopmobee.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.dialogs.MapDialog;
import com.jalvatra.geoopmobee.jobs.JobDetailsTest;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The map: a job's, today's visits', all staff's and a client's markers, and a marker's window opening the job. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** The markers' rows on the stand-in map, by title. */
    private static List<TextView> markers(GPMapActivity map) {
        // Walks a fixed path through the map fragment's view: its root, that root's second child,
        // then the first child of that, whose children are the marker rows. Any other layout makes
        // one of these casts or index lookups throw.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(1)).getChildAt(0);
        List<TextView> found = new ArrayList<>();
        // Every child is cast to TextView, so a row of another view type fails with a
        // ClassCastException rather than being skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            found.add((TextView) rows.getChildAt(i));
        }
        return found;
    }

    /**
     * Keeps the rows' view order, so comparing the result with List.of(...) checks the markers'
     * order as well as which markers are present.
     */
    private static List<String> titles(GPMapActivity map) {
        List<String> titles = new ArrayList<>();
        markers(map).forEach(m -> titles.add(m.getText().toString()));
        return titles;
    }

    /**
     * Checking the component class first makes an intent for some other screen fail clearly,
     * instead of building GPMapActivity from an unrelated intent. An intent with no explicit
     * component throws on getComponent(). setup() then takes the map screen through create, start
     * and resume.
     */
    private static ActivityController<GPMapActivity> open(Intent intent) {
        assertEquals(GPMapActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GPMapActivity.class, intent).setup();
    }

    @Test
    public void jobMarkerWindowOpensTheJob() {
        // Opens job 301's details screen from the intent that JobDetailsTest.openFromList builds
        // from the main list. The map control is tapped only after it is visible, then the test
        // follows the marker, its info window and the dialog's details button.
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, JobDetailsTest.openFromList(m.get(), 301)).setup()) {
            AppDriver.await("the job", 10000, () -> d.get().findViewById(R.id.map).isShown());
            d.get().findViewById(R.id.map).performClick();
            try (ActivityController<GPMapActivity> map = open(shadowOf(d.get()).getNextStartedActivity())) {
                GPMapActivity a = map.get();
                // Exactly one marker is expected, titled with the job's own title.
                AppDriver.await("the job's marker", 10000, () -> titles(a).equals(List.of("Replace hot water cylinder")));
                // Tapping the only marker row shows its info window. Its title joins the job's
                // title, the client's name and the business with " - " between them.
                markers(a).get(0).performClick();
                TextView window = a.findViewById(R.id.balloon_item_title);
                assertEquals("Replace hot water cylinder - Mere Walker - Walker Cafe", window.getText().toString());
                ((View) window.getParent()).performClick();
                // Tapping the window's parent adds a MapDialog as a child fragment of the map
                // fragment. Idling the main looper lets that transaction commit before the child
                // fragment list is read. get(0) assumes the dialog is the only child fragment.
                ShadowLooper.idleMainLooper();
                MapDialog dialog = (MapDialog) a.getSupportFragmentManager().findFragmentById(R.id.map).getChildFragmentManager().getFragments().get(0);
                dialog.getView().findViewById(R.id.view_details).performClick();
                Intent job = shadowOf(a).getNextStartedActivity();
                // The dialog's details button must start a view intent whose data is the provider
                // URI built for job 301.
                assertEquals(Intent.ACTION_VIEW, job.getAction());
                assertEquals(DefaultContract.Job.buildUriForId(301), job.getData());
            }
        }
    }

    @Test
    public void todaysVisitsStaffAndClient() {
        StubServer server = AppDriver.useStubServer();
        // The visit is given user 101 in the server store before openMain runs, so the data
        // fetched at sign-in already carries that assignment.
        server.store.find("visits", 402).put("user", Map.of("id", 101));
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // The main screen's map menu item opens the map of today's visits. Each map screen is
            // closed by its own try block before the next screen is built.
            shadowOf(m.get()).clickMenuItem(R.id.map);
            try (ActivityController<GPMapActivity> map = open(shadowOf(m.get()).getNextStartedActivity())) {
                AppDriver.await("today's visit", 10000, () -> titles(map.get()).equals(List.of("Clear drain")));
            }
            // tapDrawer yields the intent of the drawer's Staff entry, which is built into its own
            // MainActivity. The action bar item on that screen opens the staff map, and the
            // expected list fixes both the two names and their order.
            try (ActivityController<MainActivity> staff = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
                shadowOf(staff.get()).clickMenuItem(R.id.action_show_map);
                try (ActivityController<GPMapActivity> map = open(shadowOf(staff.get()).getNextStartedActivity())) {
                    AppDriver.await("the staff with a place", 10000, () -> titles(map.get()).equals(List.of("Ann Reid", "Bob Tane")));
                }
            }
            try (ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
                ListView list = clients.get().findViewById(R.id.list);
                // Client 201 has to be in the list before its position can be computed and the row
                // tapped.
                AppDriver.await("the clients", 10000, () -> AppDriver.ids(list).contains(201L));
                list.performItemClick(null, AppDriver.position(list, 201), 0);
                try (ActivityController<MainActivity> client = Robolectric.buildActivity(MainActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup()) {
                    AppDriver.await("the client", 10000, () -> client.get().findViewById(R.id.customer_address_content).isShown());
                    // Tapping the address on the client screen opens a map whose single marker is
                    // titled with the client's name and business.
                    client.get().findViewById(R.id.customer_address_content).performClick();
                    try (ActivityController<GPMapActivity> map = open(shadowOf(client.get()).getNextStartedActivity())) {
                        AppDriver.await("the client's marker", 10000, () -> titles(map.get()).equals(List.of("Mere Walker - Walker Cafe")));
                    }
                }
            }
        }
    }
}
