package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void seededUserLogsInAndReachesTheMainScreen() {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            a.findViewById(R.id.login).performClick();
            AppDriver.await("the login form", 5000, () -> a.findViewById(R.id.do_login) != null);
            ((EditText) a.findViewById(R.id.username)).setText("ann@harbour.example");
            ((EditText) a.findViewById(R.id.password)).setText("ann-secret-1");
            a.findViewById(R.id.do_login).performClick();
            final Intent[] started = new Intent[1];
            AppDriver.await("the main screen", 30000, () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(),
                    a.getPackageManager().resolveActivity(started[0], 0).activityInfo.name);
            assertEquals(1, AccountManager.get(a).getAccountsByType(a.getString(R.string.geoop_account_type)).length);
            AppDriver.await("the first sync", 10000, () -> count(Job.class) == 3);
        }
    }

    private static long count(Class<Job> type) {
        try {
            return GeoopApplication.dbFactory.getJobsRepository().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
