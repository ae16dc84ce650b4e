/*
 * Checks what a first launch with no account shows, and where the web sign-up link leads. The
 * first test confirms that the test runtime uses GeoopApplication, then reads the landing screen's
 * two buttons once the main looper is idle. The second test takes the StubServer's url, so the
 * expected sign-up address is built on the same base the app was pointed at.
 */
package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheLandingScreenWithoutAnAccount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GeoopApplication);
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // Idling the main looper runs work the screen posted during setup before the buttons'
            // visibility and text are read.
            ShadowLooper.idleMainLooper();
            TextView login = c.get().findViewById(R.id.login);
            TextView newAccount = c.get().findViewById(R.id.new_account);
            assertEquals(View.VISIBLE, login.getVisibility());
            assertEquals("Log in", login.getText().toString());
            assertEquals(View.VISIBLE, newAccount.getVisibility());
            assertEquals("New account", newAccount.getText().toString());
        }
    }

    @Test
    public void webSignUpLinkOpensTheServersSignUpPage() {
        String server = AppDriver.useStubServer().url();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // The link starts an external VIEW intent. Its URL is the current server url followed
            // by the sign-up path, so it follows whichever server useStubServer installed.
            c.get().findViewById(R.id.not_having_an_account).performClick();
            Intent browser = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(server + "/console.php?s=signup", browser.getDataString());
        }
    }
}
