package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static int accounts() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return AccountManager.get(c).getAccountsByType(c.getString(R.string.geoop_account_type)).length;
    }

    private static long jobs() {
        try {
            return GeoopApplication.dbFactory.getJobsRepository().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void seededUserLogsInSyncsAndReachesTheMainScreen() throws Exception {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            Intent main = AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
            assertEquals(MainActivity.class.getName(), AppDriver.target(main));
            assertEquals(1, accounts());
            AppDriver.await("the first sync", 10000, () -> jobs() == 4);
        }
    }
}
