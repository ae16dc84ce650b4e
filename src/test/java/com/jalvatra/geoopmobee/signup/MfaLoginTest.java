/*
 * Drives a password login for a user whose stub-server record holds an "mfa" map, and checks the
 * second-factor step through that map. The test submits the password and waits for the code screen
 * and for the code the server recorded under "sentCode". It tries a wrong code and expects the
 * refusal toast, then enters the recorded code. It then looks for a started intent that targets
 * MainActivity, and checks that the server's "trusted" list holds exactly one entry: the "otp_key"
 * the app saved in its shared preferences.
 */
package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.stubserver.StubServer;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A user with two-factor sign-in is asked for the code the server sends; the right code logs in. */
@RunWith(RobolectricTestRunner.class)
public class MfaLoginTest {

    @Test
    @SuppressWarnings("unchecked")
    public void codeSentByEmailLogsInAndTrustsTheDevice() {
        StubServer server = AppDriver.useStubServer();
        // The map is the server's live record for bob, so later reads of "sentCode" and "trusted"
        // see what the server wrote during the login.
        Map<String, Object> mfa = (Map<String, Object>) server.store.userByLogin("bob@harbour.example").get("mfa");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            AppDriver.submitLogin(a, "bob@harbour.example", "bob-secret-1");
            // The code screen alone is not enough: the server must also have stored a sent code,
            // since enterSentCode types that value in.
            AppDriver.await("the code screen and the code", 20000, () -> a.findViewById(R.id.et_otp_code) != null
                    && a.findViewById(R.id.et_otp_code).isShown() && mfa.get("sentCode") != null);
            ((EditText) a.findViewById(R.id.et_otp_code)).setText("not-it");
            a.findViewById(R.id.btn_confirm_code).performClick();
            AppDriver.await("the refusal", 10000, () -> "The code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
            AppDriver.enterSentCode(a, mfa, true);
            // A one-slot array lets the lambda keep the intent it found. getNextStartedActivity
            // removes each intent it returns, so intents for other screens are dropped on each
            // check until one targets MainActivity.
            final Intent[] started = new Intent[1];
            AppDriver.await("the main screen", 20000, () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null
                    && MainActivity.class.getName().equals(AppDriver.target(started[0])));
            String otpKey = SharedPrefUtils.getStringData(a, "otp_key");
            assertTrue(((List<Object>) mfa.get("trusted")).contains(otpKey));
            // A size of 1 means the refused code added no entry and only the accepted code's key
            // is trusted.
            assertEquals(1, ((List<Object>) mfa.get("trusted")).size());
        }
    }
}
