/*
 * Checks that a completed login survives into the next launch: a second landing screen, built
 * after the first has been closed, must start the main screen by itself within the wait.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {

    @Test
    public void nextLaunchRestoresTheSession() {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // The returned intent is not needed; only the state the login leaves behind matters to
            // the second launch.
            AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
        }
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            final Intent[] started = new Intent[1];
            // The assignment inside the condition keeps the intent that was found, because
            // getNextStartedActivity removes each intent from the queue as it returns it.
            AppDriver.await("the main screen", 15000, () -> (started[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), AppDriver.target(started[0]));
        }
    }
}
