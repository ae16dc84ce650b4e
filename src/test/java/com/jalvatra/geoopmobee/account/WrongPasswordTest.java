/*
 * Submits a known login with a wrong password and checks that the app refuses it without leaving
 * the landing screen. A toast must report the failure, no activity may be started, and no account
 * may be created.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {

    private static int accounts() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return AccountManager.get(c).getAccountsByType(c.getString(R.string.geoop_account_type)).length;
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            AppDriver.submitLogin(a, "ann@harbour.example", "not-her-password");
            // The login button being enabled again, together with a toast having been shown, is
            // taken as the end of the failed attempt.
            AppDriver.await("the refusal", 15000, () -> a.findViewById(R.id.do_login).isEnabled()
                    && ShadowToast.getLatestToast() != null);
            assertEquals("Cannot login.", ShadowToast.getTextOfLatestToast());
            // A null next-started activity means that no screen at all, main or otherwise, was
            // launched.
            assertNull(shadowOf(a).getNextStartedActivity());
            // Zero accounts of the app's type confirms that the refused login stored nothing in
            // the account manager.
            assertEquals(0, accounts());
        }
    }
}
