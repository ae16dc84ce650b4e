package com.jalvatra.geoopmobee.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.dialogs.SendSMSDialog;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A client's details: call, e-mail and SMS. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    @Test
    public void clientCalledMailedAndTexted() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            ListView list = clients.get().findViewById(R.id.list);
            AppDriver.await("the clients", 10000, () -> AppDriver.ids(list).contains(201L));
            list.performItemClick(null, AppDriver.position(list, 201), 0);
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup()) {
                MainActivity client = c.get();
                AppDriver.await("the client", 10000, () -> client.findViewById(R.id.customer_email_container).isShown());
                client.findViewById(R.id.customer_email_container).performClick();
                Intent mail = shadowOf(client).getNextStartedActivity();
                assertEquals("mailto:mere@walkercafe.example", String.valueOf(mail.getData()));
                client.findViewById(R.id.customer_sms_button).performClick();
                ShadowLooper.idleMainLooper();
                SendSMSDialog sms = (SendSMSDialog) client.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof SendSMSDialog).findFirst().get();
                ((EditText) sms.getView().findViewById(R.id.message)).setText("On our way");
                sms.getView().findViewById(R.id.send).performClick();
                AppDriver.syncUntil(client, "the SMS sent", 20000, () -> !new ArrayList<>(server.store.all("sms")).isEmpty());
            }
            Map<String, Object> sent = server.store.all("sms").get(0);
            assertEquals("On our way", sent.get("message"));
            assertEquals(server.store.find("clients", 201).get("mobileNumber"), sent.get("to"));
        }
    }
}
