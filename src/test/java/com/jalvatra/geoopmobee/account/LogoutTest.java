/*
 * Drives a logout from the main screen's drawer. The drawer item yields an intent back to the main
 * screen, and delivering that intent opens a dialog. Its wipe-password checkbox is set as
 * requested and confirmed, and the test waits for the main screen to finish. The test in this
 * class logs out without wiping and expects the server to see a logout request while both the
 * account and the server's tokens remain.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out from the drawer, keeping the account (the password is not wiped). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Opens a main screen through a fresh login, logs out from it, and closes its controller when
     * done.
     */
    static void logOut(StubServer server, boolean wipe) {
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            logOut(m, wipe);
        }
    }

    /** Logs out from the drawer of that main screen, wiping the password or not. */
    public static void logOut(ActivityController<MainActivity> m, boolean wipe) {
        MainActivity a = m.get();
        Intent logoutIntent = AppDriver.tapDrawer(a, a.getString(R.string.logout_menu_title));
        assertEquals(MainActivity.class.getName(), AppDriver.target(logoutIntent));
        // newIntent delivers the logout intent to the main screen that is already running, rather
        // than building a second instance.
        m.newIntent(logoutIntent);
        // The dialog is polled for because it is not shown the moment the intent is delivered.
        AppDriver.await("the logout dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.wipe_password)).setChecked(wipe);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main screen finishing is taken as the sign that the logout has completed.
        AppDriver.await("the logout", 10000, a::isFinishing);
    }

    @Test
    public void logOutKeepsTheAccount() {
        StubServer server = AppDriver.useStubServer();
        logOut(server, false);
        AppDriver.await("logout.xml", 10000, () -> server.requests("/logout.xml") > 0);
        assertEquals(1, AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())
                .getAccountsByType("com.jalvatra.geoopmobee").length);
        assertFalse(server.store.tokens.isEmpty());
    }
}
