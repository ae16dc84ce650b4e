/*
 * Logs in an administrator and checks the main screen and its drawer. The schedule must be the
 * only screen shown, with visit 401 as its current row, and the whole window must draw without
 * throwing. The Schedule count must reach 3. Every drawer entry with an intent is then tapped: an
 * entry that starts another activity must target the expected class, and one that restarts
 * MainActivity must show exactly the expected fragment. screens reports the fragments of a main
 * screen for this test and for the staff test.
 */
package com.jalvatra.geoopmobee.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Visit;
import com.jalvatra.geoopmobee.customers.AddCustomerActivity;
import com.jalvatra.geoopmobee.customers.CustomersListFragment;
import com.jalvatra.geoopmobee.dialogs.LogoutDialog;
import com.jalvatra.geoopmobee.drawer.MenuItem;
import com.jalvatra.geoopmobee.jobs.AddJobActivity;
import com.jalvatra.geoopmobee.jobs.JobsListFragment;
import com.jalvatra.geoopmobee.jobs.JobsRecentFragment;
import com.jalvatra.geoopmobee.jobs.schedule.JobsScheduleFragment;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.me.MeFragment;
import com.jalvatra.geoopmobee.preferences.GeoopPreferencesActivity;
import com.jalvatra.geoopmobee.preferences.GeoopSupportActivity;
import com.jalvatra.geoopmobee.unavailability.view.UnavailabilityListFragment;
import com.jalvatra.geoopmobee.users.UsersListFragment;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen after an administrator's login: the schedule, then the drawer and where each entry leads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The screens a main screen shows: its fragments, dialogs included, but not the drawer nor the image loader's headless one. */
    static List<Class<?>> screens(MainActivity a) {
        // Fragments keep the order given by getFragments. Callers compare the result with List.of,
        // so an extra fragment, including a dialog fragment, fails their assertions.
        FragmentManager fm = a.getSupportFragmentManager();
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (!"drawer".equals(f.getTag()) && !f.getClass().getName().startsWith("com.bumptech.glide.")) shown.add(f.getClass());
        }
        return shown;
    }

    @Test
    public void opensOnTheScheduleAndEachDrawerEntryOpensItsScreen() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = m.get();
            assertEquals(List.of(JobsScheduleFragment.class), screens(a));
            ListView current = a.findViewById(R.id.current_list);
            AppDriver.await("Ann's visit of tomorrow", 10000, () -> current.getAdapter().getCount() == 1);
            assertEquals(401L, ((Visit) current.getAdapter().getItem(0)).getId());
            // the screen draws with the schedule's rows under their pinned section header
            View screen = a.getWindow().getDecorView();
            // Draws the decor view into an ARGB_8888 bitmap of the window's size. There is no
            // assertion: the step fails only if drawing throws.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

            Map<String, Long> counts = new LinkedHashMap<>();
            // On each try the map is refilled with the label and count of every drawer item that
            // has an intent, until Schedule reaches 3. Items with a null intent are left out.
            AppDriver.await("the counts", 10000, () -> {
                for (MenuItem item : AppDriver.drawer(a)) if (item.intent != null) counts.put(item.label, item.count);
                return counts.get("Schedule") == 3;
            });
            assertEquals(Long.valueOf(0), counts.get("Recently viewed"));

            Map<String, Class<?>> expected = new LinkedHashMap<>();
            expected.put("Schedule", JobsScheduleFragment.class);
            expected.put("Jobs", JobsListFragment.class);
            expected.put("Recently viewed", JobsRecentFragment.class);
            expected.put("Add job", AddJobActivity.class);
            expected.put("Me", MeFragment.class);
            expected.put("Clients", CustomersListFragment.class);
            expected.put("Staff", UsersListFragment.class);
            expected.put("Add client", AddCustomerActivity.class);
            expected.put("Settings", GeoopPreferencesActivity.class);
            expected.put("Support", GeoopSupportActivity.class);
            expected.put("Log out", LogoutDialog.class);
            expected.put("Unavailability", UnavailabilityListFragment.class);
            // The labels are compared as sets, so only the entries matter and not their order.
            assertEquals(expected.keySet(), new java.util.HashSet<>(counts.keySet()));
            for (Map.Entry<String, Class<?>> e : expected.entrySet()) {
                // Unavailability is tapped last, after the loop, because it changes the screen of
                // this same activity.
                if (e.getKey().equals("Unavailability")) continue;
                Intent started = AppDriver.tapDrawer(a, e.getKey());
                String target = AppDriver.target(started);
                // An entry that targets another activity is checked by that class name alone. An
                // entry that restarts MainActivity is built and must show only its fragment. The
                // entry's label serves as the assertion message.
                if (!target.equals(MainActivity.class.getName())) {
                    assertEquals(e.getKey(), e.getValue().getName(), target);
                    continue;
                }
                try (ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class, started).setup()) {
                    assertEquals(e.getKey(), List.of(e.getValue()), screens(other.get()));
                }
            }
            // unavailability opens in place, in the same main screen
            AppDriver.tapDrawer(a, "Unavailability");
            assertEquals(List.of(UnavailabilityListFragment.class), screens(a));
        }
    }
}
