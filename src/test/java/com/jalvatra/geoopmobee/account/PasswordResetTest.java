/*
 * Walks the forgotten-password path from end to end. From the landing screen's login form the test
 * reaches the trouble form, and its e-mail request makes the stub server record a reset code. A
 * view intent built like the e-mailed link then goes to the redirect handler, and the
 * reset-password intent that handler starts opens the landing screen's new password form.
 * Submitting a matching pair must change the stored password and leave no reset codes on the
 * server.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.ApiRedirectActivityHandler;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Test
    public void forgottenPasswordIsResetFromTheEmailedLink() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            a.findViewById(R.id.login).performClick();
            // Each form appears only after a click, so before every tap the test waits for a view
            // that only the next form contains.
            AppDriver.await("the login form", 5000, () -> a.findViewById(R.id.trouble) != null);
            a.findViewById(R.id.trouble).performClick();
            AppDriver.await("the trouble form", 5000, () -> a.findViewById(R.id.to_email) != null);
            ((EditText) a.findViewById(R.id.email)).setText("bob@harbour.example");
            a.findViewById(R.id.to_email).performClick();
            // The request completes asynchronously; the code the server stores is what the test
            // uses to build the link below.
            AppDriver.await("the reminder", 10000, () -> server.store.resetCodes.containsKey("bob@harbour.example"));
        }
        String code = server.store.resetCodes.get("bob@harbour.example");
        // The link percent-encodes the at sign of the e-mail and carries the stored reset code as
        // the confirmnew parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "geoop://redirect?type=password&action=reset&email=bob%40harbour.example&confirmnew=" + code));
        Intent reset;
        try (ActivityController<ApiRedirectActivityHandler> r = Robolectric.buildActivity(ApiRedirectActivityHandler.class, link).setup()) {
            reset = shadowOf(r.get()).getNextStartedActivity();
            // The handler may start other activities first, so started intents are taken in order
            // until one carries the reset-password action.
            while (!"com.jalvatra.geoopmobee.intent.ACTION_RESET_PASSWORD".equals(reset.getAction())) {
                reset = shadowOf(r.get()).getNextStartedActivity();
            }
        }
        assertEquals(LandActivity.class.getName(), AppDriver.target(reset));
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class, reset).setup()) {
            LandActivity a = c.get();
            // The reset intent must bring up the new password form, which is recognised by its
            // submit button.
            AppDriver.await("the new password form", 5000, () -> a.findViewById(R.id.submit) != null);
            ((EditText) a.findViewById(R.id.new_password)).setText("bob-secret-2");
            ((EditText) a.findViewById(R.id.confrim_new_password)).setText("bob-secret-2");
            a.findViewById(R.id.submit).performClick();
            Map<String, Object> bob = server.store.userByLogin("bob@harbour.example");
            // The new password reaches the server asynchronously, so the stored user record is
            // polled until its password field matches.
            AppDriver.await("the new password", 10000, () -> "bob-secret-2".equals(bob.get("password")));
        }
        // Once it has been used, the reset code must be gone, and the user must still be found
        // under the same login.
        assertTrue(server.store.resetCodes.isEmpty());
        assertNotNull(server.store.userByLogin("bob@harbour.example"));
    }
}
