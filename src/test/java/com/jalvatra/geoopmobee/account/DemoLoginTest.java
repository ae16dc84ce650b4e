/*
 * Logs in from the landing screen with the demo login and checks two outcomes. The intent the
 * login produces must target the main screen, and the account manager must then hold an account of
 * the app's type named after that login.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DemoLoginTest {

    @Test
    public void demoUserGetsTheDemoAccount() {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            Intent main = AppDriver.login(c.get(), "demo", "any");
            assertEquals(MainActivity.class.getName(), AppDriver.target(main));
            // Index 0 assumes the login added an account of this type; an empty array throws here
            // instead of failing the assertion.
            assertEquals("demo", AccountManager.get(c.get()).getAccountsByType(c.get().getString(R.string.geoop_account_type))[0].name);
        }
    }
}
