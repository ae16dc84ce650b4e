/*
 * Logs a two-factor user in, then opens the security screen through the MFA intent action and
 * edits that user's methods while reading the stub server's "mfa" map. The login runs in its own
 * LandActivity, which is closed before the second one starts. Menu choices go straight to the
 * screen's fragment through choose, not through the pop-up's own items. Making the mobile the
 * default must set "destination" to "mobile". Removing the e-mail may first ask for a code, which
 * the wait loop supplies, and must end with no "email" key. The back button must finish the
 * activity.
 */
package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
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

/** Two-factor methods managed from the security screen: make the mobile the default, remove the e-mail; back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MfaManageTest {

    /**
     * False both when the view is missing from the current layout and when it is hidden, so a
     * screen can be awaited before its views exist.
     */
    private static boolean shown(LandActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Opens a method's menu and picks an item of it, as the pop-up hands it to the screen. */
    private static void choose(LandActivity a, int more, int item) {
        // The click opens the method's pop-up. The item is then built from the same menu resource
        // in a fresh MenuBuilder, so it carries the id the screen expects.
        a.findViewById(more).performClick();
        MenuBuilder menu = new MenuBuilder(a);
        a.getMenuInflater().inflate(R.menu.menu_mfa_method, menu);
        // The fragment in the container must implement PopupMenu.OnMenuItemClickListener, or the
        // cast on the next line fails.
        Fragment screen = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((PopupMenu.OnMenuItemClickListener) screen).onMenuItemClick(menu.findItem(item));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void makeMobileDefaultThenRemoveEmail() {
        StubServer server = AppDriver.useStubServer();
        Map<String, Object> mfa = (Map<String, Object>) server.store.userByLogin("bob@harbour.example").get("mfa");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            AppDriver.submitLogin(a, "bob@harbour.example", "bob-secret-1");
            AppDriver.enterSentCode(a, mfa, true);
            // Any started activity marks the login as done; its target is not checked here.
            AppDriver.await("the login", 15000, () -> shadowOf(a).getNextStartedActivity() != null);
        }
        android.content.Intent security = new android.content.Intent("com.jalvatra.geoopmobee.intent.MFA");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class, security).setup()) {
            LandActivity a = c.get();
            // Both more buttons must be visible, so both methods are listed before either one is
            // changed.
            AppDriver.await("both methods", 5000, () -> shown(a, R.id.iv_more_email) && shown(a, R.id.iv_more_mobile));
            choose(a, R.id.iv_more_mobile, R.id.menu_make_default_mobile);
            AppDriver.await("the mobile as default", 10000, () -> "mobile".equals(mfa.get("destination")));
            choose(a, R.id.iv_more_email, R.id.menu_delete_email);
            // When the server already records "email" as removed, the code loop is not entered.
            if (!"email".equals(mfa.get("removed"))) {
                AppDriver.await("the e-mail removed", 20000, () -> {
                    // On each check, if the code screen is up and a code was sent, that code is
                    // entered; the loop ends once the server record no longer has the "email" key.
                    if (shown(a, R.id.et_otp_code) && mfa.get("sentCode") != null) AppDriver.enterSentCode(a, mfa, true);
                    return !mfa.containsKey("email");
                });
            }
            assertFalse(mfa.containsKey("email"));
            assertEquals("mobile", mfa.get("destination"));
            // back hides the keyboard, then leaves the screen
            AppDriver.await("the security screen", 10000, () -> shown(a, R.id.iv_back_button));
            a.findViewById(R.id.iv_back_button).performClick();
            // Runs the main-looper tasks due within the next 100 ms, so whatever the back click
            // posted has run before isFinishing is read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertTrue(a.isFinishing());
        }
    }
}
