package com.jalvatra.geoopmobee.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.dialogs.SendSMSDialog;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A staff member's details: call, SMS, e-mail and their jobs. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /** Opens Bob's details, which open in the same staff screen. */
    static void openBob(MainActivity staff) {
        ListView list = staff.findViewById(R.id.list);
        AppDriver.await("the staff", 10000, () -> AppDriver.ids(list).contains(102L));
        list.performItemClick(null, AppDriver.position(list, 102), 0);
        AppDriver.await("Bob's details", 10000, () -> staff.findViewById(R.id.mobile_content) != null
                && staff.findViewById(R.id.mobile_content).getVisibility() == View.VISIBLE);
    }

    @Test
    public void staffMemberCalledAndTexted() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            MainActivity staff = s.get();
            openBob(staff);
            staff.findViewById(R.id.mobile_content).performClick();
            Intent call = AppDriver.nextScreen(staff);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:0212222222", String.valueOf(call.getData()));
            staff.findViewById(R.id.sms_button).performClick();
            ShadowLooper.idleMainLooper();
            SendSMSDialog sms = AppDriver.shown(staff, SendSMSDialog.class);
            ((EditText) sms.getView().findViewById(R.id.message)).setText("Can you take the 2 pm visit?");
            sms.getView().findViewById(R.id.send).performClick();
            AppDriver.syncUntil(staff, "the SMS sent", 20000, () -> !new ArrayList<>(server.store.all("sms")).isEmpty());
            assertEquals("0212222222", server.store.all("sms").get(0).get("to"));
            assertEquals("Can you take the 2 pm visit?", server.store.all("sms").get(0).get("message"));
        }
    }

    @Test
    public void staffMemberMailedAndTheirJobsListed() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> s = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Staff")).setup()) {
            MainActivity staff = s.get();
            openBob(staff);
            staff.findViewById(R.id.email_container).performClick();
            assertEquals("mailto:bob@harbour.example", String.valueOf(AppDriver.nextScreen(staff).getData()));
            staff.findViewById(R.id.status_image).performClick();
            ListView jobs = staff.findViewById(R.id.user_detail_jobs_tab).findViewById(R.id.list);
            AppDriver.await("Bob's jobs", 10000, () -> AppDriver.ids(jobs).contains(302L));
        }
    }
}
