/*
 * Checks that a password change on the server ends the session on the device. The test logs in
 * from the landing screen and reopens the main screen with the intent the login returned. It then
 * changes the stored password in the stub server's store and drives syncs until no account of the
 * app's type remains.
 */
package com.jalvatra.geoopmobee.account;


import android.accounts.AccountManager;
import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** When the server stops accepting the stored credentials, the next sync logs the user out. */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @Test
    public void authenticationErrorRemovesTheAccount() {
        StubServer server = AppDriver.useStubServer();
        Intent main;
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // main is assigned inside the first block so that the second block can start the main
            // screen from it after the landing screen has been closed.
            main = AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
        }
        try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, main).setup()) {
            AccountManager accounts = AccountManager.get(m.get());
            server.store.userByLogin("ann@harbour.example").put("password", "changed-elsewhere");
            // The password changes only after login, so the credentials the app already holds no
            // longer match the server; the exit condition given to syncUntil is that no account of
            // the app's type is left.
            AppDriver.syncUntil(m.get(), "the forced logout", 30000,
                    () -> accounts.getAccountsByType(m.get().getString(R.string.geoop_account_type)).length == 0);
        }
    }
}
