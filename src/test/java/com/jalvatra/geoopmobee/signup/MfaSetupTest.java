/*
 * Turns two-factor sign-in on and then off for a user who logs in without it, through the security
 * screen opened by the MFA intent action. The login runs in a first LandActivity, which is closed
 * before the security screen's activity starts. Enabling passes a confirmation dialog, the method
 * choice, the e-mail form and the code the stub server recorded. The server's "mfa" map must then
 * show "enabled" true and "email" as the destination. Once the same button reads as the disable
 * action, a second click and confirmation turn two-factor off again.
 */
package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Two-factor setup from the settings' security entry: enable with an e-mail code, then disable. */
@RunWith(RobolectricTestRunner.class)
public class MfaSetupTest {

    private static boolean shown(LandActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /**
     * Clicks the positive button of the AlertDialog shown most recently; getLatestAlertDialog
     * gives null if none was shown, and the test then fails here.
     */
    private static void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void enableWithAnEmailCodeThenDisable() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
        }
        // The user record is held so that its "mfa" entry can be read while the setup runs.
        Map<String, Object> ann = server.store.userByLogin("ann@harbour.example");
        Intent security = new Intent("com.jalvatra.geoopmobee.intent.MFA");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class, security).setup()) {
            LandActivity a = c.get();
            AppDriver.await("the security screen", 5000, () -> shown(a, R.id.btn_enable_mfa));
            a.findViewById(R.id.btn_enable_mfa).performClick();
            // Enabling asks for confirmation before the method choice appears.
            confirmLatestDialog();
            AppDriver.await("the method choice", 10000, () -> shown(a, R.id.cv_email));
            a.findViewById(R.id.cv_email).performClick();
            AppDriver.await("the e-mail form", 5000, () -> shown(a, R.id.et_email));
            ((EditText) a.findViewById(R.id.et_email)).setText("ann@harbour.example");
            a.findViewById(R.id.btn_send_code).performClick();
            // The "mfa" map is looked up afresh on each check and is kept in a local only once a
            // code has been sent.
            AppDriver.await("the code", 10000, () -> shown(a, R.id.et_otp_code) && ((Map<String, Object>) ann.get("mfa")).get("sentCode") != null);
            Map<String, Object> mfa = (Map<String, Object>) ann.get("mfa");
            AppDriver.enterSentCode(a, mfa, false);
            AppDriver.await("two-factor on", 10000, () -> Boolean.TRUE.equals(mfa.get("enabled")));
            assertEquals("email", mfa.get("destination"));
            // The enable button is reused: its text must equal the disable string before it is
            // clicked again.
            AppDriver.await("the security screen again", 10000, () -> shown(a, R.id.btn_enable_mfa)
                    && a.getString(R.string.action_disable_mfa).contentEquals(((android.widget.TextView) a.findViewById(R.id.btn_enable_mfa)).getText()));
            a.findViewById(R.id.btn_enable_mfa).performClick();
            confirmLatestDialog();
            // Boolean.FALSE.equals does not match while the flag is absent, so the wait needs an
            // explicit false on the server.
            AppDriver.await("two-factor off", 10000, () -> Boolean.FALSE.equals(mfa.get("enabled")));
        }
    }
}
