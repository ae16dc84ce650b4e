/*
 * Logs a staff user in through LandActivity, with the job-list start preference turned on and the
 * code sent from the stored user's mfa data. The intent started after login must have the path
 * /jobs. The MainActivity it builds must show only JobsListFragment, and the drawer entries with
 * intents must be the listed ten in that order. This list leaves out Staff and Unavailability,
 * which the administrator's drawer has.
 */
package com.jalvatra.geoopmobee.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.drawer.MenuItem;
import com.jalvatra.geoopmobee.jobs.JobsListFragment;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A staff user who chose the job list as the start screen: it opens there, and the drawer keeps to the user's permissions. */
@RunWith(RobolectricTestRunner.class)
public class StaffMainScreenTest {

    @Test
    @SuppressWarnings("unchecked")
    public void opensOnTheJobListWithTheEntriesTheStaffMayUse() {
        StubServer server = AppDriver.useStubServer();
        android.content.Context c = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is in place before the login screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.keyJobListDefault), true).commit();
        Intent main;
        try (ActivityController<LandActivity> l = Robolectric.buildActivity(LandActivity.class).setup()) {
            AppDriver.submitLogin(l.get(), "bob@harbour.example", "bob-secret-1");
            AppDriver.enterSentCode(l.get(), (Map<String, Object>) server.store.userByLogin("bob@harbour.example").get("mfa"), false);
            final Intent[] started = new Intent[1];
            // The assignment inside the condition keeps the first started intent that is not null.
            // The array carries it out of the lambda.
            AppDriver.await("the main screen", 30000, () -> (started[0] = shadowOf(l.get()).getNextStartedActivity()) != null);
            main = started[0];
        }
        assertEquals("/jobs", main.getData().getPath());
        try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, main).setup()) {
            assertEquals(List.of(JobsListFragment.class), MainScreenTest.screens(m.get()));
            List<String> labels = new ArrayList<>();
            for (MenuItem item : AppDriver.drawer(m.get())) if (item.intent != null) labels.add(item.label);
            // The labels are compared as a list, so their order is checked as well as their set.
            assertEquals(List.of("Schedule", "Jobs", "Recently viewed", "Add job", "Me", "Clients", "Add client", "Settings", "Support", "Log out"), labels);
        }
    }
}
