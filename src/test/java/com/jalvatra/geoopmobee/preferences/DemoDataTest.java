/*
 * Checks both routes for deleting the account's demo data: the Demo data settings screen and the
 * drawer entry. Each test marks user 101 as having demo data in the StubServer store before
 * signing in, confirms the deletion dialog with its positive button, then polls the server store
 * and the drawer. offered reports whether the drawer still lists the delete entry.
 */
package com.jalvatra.geoopmobee.preferences;


import android.app.AlertDialog;
import android.content.DialogInterface;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.dialogs.DeleteDemoDataDialog;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account's demo data deleted, from the settings or from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DemoDataTest {

    static boolean offered(MainActivity main) {
        // Matches drawer items by their label, so it depends on the exact English text.
        return AppDriver.drawer(main).stream().anyMatch(i -> "Delete demo data".equals(i.label));
    }

    @Test
    public void demoDataDeletedFromTheSettings() {
        StubServer server = AppDriver.useStubServer();
        // The flag is set before openMain so the signed-in account has demo data from the start,
        // which puts the delete entry in the drawer.
        server.store.find("users", 101).put("demoData", "true");
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopPreferencesActivity> s = SettingsTest.settings(m.get());
             ActivityController<DemoDataPreference> d = Robolectric.buildActivity(DemoDataPreference.class, SettingsTest.tap(s.get(), "Demo data")).setup()) {
            SettingsTest.tap(d.get(), "Delete demo data");
            // Idling the main looper lets the confirmation dialog be shown before it is fetched as
            // the latest dialog.
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The settings route is checked by client 203 leaving the store, while the drawer
            // route below is checked by the user's demoData flag turning false.
            AppDriver.await("the demo data gone", 10000, () -> server.store.find("clients", 203) == null);
            AppDriver.await("the drawer without the entry", 10000, () -> !offered(m.get()));
        }
    }

    @Test
    public void demoDataDeletedFromTheDrawer() {
        StubServer server = AppDriver.useStubServer();
        server.store.find("users", 101).put("demoData", "true");
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Delete demo data")).setup()) {
            // The drawer tap yields an intent for MainActivity itself; the new activity shows a
            // DeleteDemoDataDialog fragment, whose dialog is confirmed.
            DeleteDemoDataDialog confirm = AppDriver.shown(d.get(), DeleteDemoDataDialog.class);
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.await("the demo data gone", 10000, () -> "false".equals(server.store.find("users", 101).get("demoData")));
            AppDriver.await("the drawer without the entry", 10000, () -> !offered(m.get()));
        }
    }
}
