package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.drawer.MenuItem;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out from the drawer, keeping the account (the password is not wiped). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    static void logOut(StubServer server, boolean wipe) {
        Intent main;
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            main = AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
        }
        try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, main).setup()) {
            MainActivity a = m.get();
            ListView drawer = a.findViewById(R.id.list);
            AppDriver.await("the drawer", 5000, () -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
            int logout = -1;
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                Object item = drawer.getAdapter().getItem(i);
                if (item instanceof MenuItem && a.getString(R.string.logout_menu_title).equals(((MenuItem) item).label)) logout = i;
            }
            drawer.performItemClick(null, logout, 0);
            Intent logoutIntent = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), AppDriver.target(logoutIntent));
            m.newIntent(logoutIntent);
            AppDriver.await("the logout dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) dialog.findViewById(R.id.wipe_password)).setChecked(wipe);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("the logout", 10000, a::isFinishing);
        }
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
