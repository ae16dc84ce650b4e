package com.jalvatra.geoopmobee.me;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** My own screen: my status. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Test
    public void myStatusSetFromAPreset() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> me = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Me")).setup()) {
            AppDriver.await("my details", 10000, () -> me.get().findViewById(R.id.status_content) != null && me.get().findViewById(R.id.status_content).isShown());
            me.get().findViewById(R.id.status_content).performClick();
            ShadowLooper.idleMainLooper();
            EditStatusDialogFragment status = AppDriver.shown(me.get(), EditStatusDialogFragment.class);
            AlertDialog dialog = (AlertDialog) status.getDialog();
            dialog.findViewById(R.id.status_driving).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.await("my status on the server", 10000, () -> "Driving".equals(server.store.find("users", 101).get("status")));
        }
    }
}
