/*
 * Exercises the clients section against the stub server. Each test logs in, opens the clients list
 * through the drawer, and follows the screens the app starts by building each started intent into
 * a new activity by hand. Changes made in the app are checked in the stub server's store after
 * waits or syncs, and records added to the store are checked in the app's lists. The PhoneContacts
 * provider answers contact queries so that the new-client form can be filled from a picked
 * contact.
 */
package com.jalvatra.geoopmobee.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** Clients: the list searched on the server and refreshed; a client's details: call, e-mail, SMS, a job added, its jobs; a client added. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /** Opens Mere Walker's details from the clients list. */
    static ActivityController<MainActivity> openMere(MainActivity clients) {
        ListView list = clients.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits until id 201 is among its row ids.
        AppDriver.await("the clients", 10000, () -> AppDriver.ids(list).contains(201L));
        // The row is clicked at the position that id currently holds, not at a fixed index.
        list.performItemClick(null, AppDriver.position(list, 201), 0);
        // The click only records the started intent, and building a MainActivity from it brings up
        // the details screen; the caller owns the returned controller and must close it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(clients).getNextStartedActivity()).setup();
    }

    /**
     * Checks the three contact actions on client 201's details. The mobile row must start a call
     * intent and the e-mail row a mailto intent. The SMS button opens a dialog whose send must
     * reach the server as a record addressed to the client's mobile number.
     */
    @Test
    public void clientCalledMailedAndTexted() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            try (ActivityController<MainActivity> c = openMere(clients.get())) {
                MainActivity client = c.get();
                // The e-mail row becoming visible marks the client's details as loaded.
                AppDriver.await("the client", 10000, () -> client.findViewById(R.id.customer_email_container).isShown());
                client.findViewById(R.id.customer_mobile_container).performClick();
                Intent call = AppDriver.nextScreen(client);
                assertEquals(Intent.ACTION_CALL, call.getAction());
                assertEquals("tel:0274444444", String.valueOf(call.getData()));
                client.findViewById(R.id.customer_email_container).performClick();
                Intent mail = AppDriver.nextScreen(client);
                assertEquals("mailto:mere@walkercafe.example", String.valueOf(mail.getData()));
                client.findViewById(R.id.customer_sms_button).performClick();
                // The dialog is shown through work posted to the main looper, so the looper is
                // drained before the dialog is looked up.
                ShadowLooper.idleMainLooper();
                SendSMSDialog sms = AppDriver.shown(client, SendSMSDialog.class);
                ((EditText) sms.getView().findViewById(R.id.message)).setText("On our way");
                sms.getView().findViewById(R.id.send).performClick();
                // The condition is met once the store holds any SMS record; syncUntil keeps
                // driving syncs until then.
                AppDriver.syncUntil(client, "the SMS sent", 20000, () -> !new ArrayList<>(server.store.all("sms")).isEmpty());
            }
            Map<String, Object> sent = server.store.all("sms").get(0);
            assertEquals("On our way", sent.get("message"));
            // The SMS must go to the mobile number the server holds for client 201, so the
            // expected value is read from the store rather than written into the test.
            assertEquals(server.store.find("clients", 201).get("mobileNumber"), sent.get("to"));
        }
    }

    /** Opens a section of the client form and fills its dialog's fields (id, text, id, text...). */
    static void fill(AddCustomerActivity a, int section, Object... fields) {
        // The section click opens its dialog through posted work, which is why the looper is idled
        // before the latest dialog is read.
        a.findViewById(section).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // fields alternates a view id and its text, so i steps by two; with an odd count, fields[i
        // + 1] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        // The positive button confirms the dialog, and the second idle lets the work it posts run
        // before the caller checks the form.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Edits only the phone of client 201 through the form's contact dialog. After syncs it checks
     * that the server has the new phone while keeping the company name and e-mail it already held.
     */
    @Test
    public void clientEdited() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup();
             ActivityController<MainActivity> c = openMere(clients.get())) {
            AppDriver.await("the client", 10000, () -> c.get().findViewById(R.id.customer_email_container).isShown());
            shadowOf(c.get()).clickMenuItem(R.id.edit);
            try (ActivityController<AddCustomerActivity> e = Robolectric.buildActivity(AddCustomerActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup()) {
                // Waiting until the company field shows the stored company name ensures the form
                // has loaded the client before the edit is made.
                AppDriver.await("the client's form", 10000, () -> "Walker Cafe".contentEquals(((android.widget.TextView) e.get().findViewById(R.id.company)).getText()));
                fill(e.get(), R.id.contact_container, R.id.phone, "093001234");
                shadowOf(e.get()).clickMenuItem(R.id.save);
                // The form finishing means the save was accepted; a refused save keeps the form
                // open, as the add-client test checks.
                org.junit.Assert.assertTrue(e.get().isFinishing());
            }
            AppDriver.syncUntil(c.get(), "the change on the server", 20000,
                    () -> "093001234".equals(server.store.find("clients", 201).get("phoneNumber")));
            assertEquals("Walker Cafe", server.store.find("clients", 201).get("companyName"));
            assertEquals("mere@walkercafe.example", server.store.find("clients", 201).get("emailAddress"));
        }
    }

    /**
     * Adds a client through the form's three section dialogs, then drives syncs until the server
     * has it, identified by its company name.
     */
    @Test
    public void clientAddedFromTheClientsList() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            shadowOf(clients.get()).clickMenuItem(R.id.add_client);
            try (ActivityController<AddCustomerActivity> c = Robolectric.buildActivity(AddCustomerActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup()) {
                // with no name and no address the form is refused and stays open
                shadowOf(c.get()).clickMenuItem(R.id.save);
                org.junit.Assert.assertFalse(c.get().isFinishing());
                fill(c.get(), R.id.details_container, R.id.first_name, "Hemi", R.id.last_name, "Parata", R.id.company, "Parata Motors");
                fill(c.get(), R.id.contact_container, R.id.email, "hemi@paratamotors.example");
                fill(c.get(), R.id.address_container, R.id.visit_label, "4 Dock Road", R.id.city, "Auckland");
                shadowOf(c.get()).clickMenuItem(R.id.save);
                org.junit.Assert.assertTrue(c.get().isFinishing());
            }
            // The test does not know the new client's id, so it matches the client on the server
            // by company name.
            AppDriver.syncUntil(clients.get(), "the client on the server", 20000, () -> new ArrayList<>(server.store.all("clients")).stream()
                    .anyMatch(x -> "Parata Motors".equals(x.get("companyName"))));
            Map<String, Object> added = new ArrayList<>(server.store.all("clients")).stream().filter(x -> "Parata Motors".equals(x.get("companyName"))).findFirst().get();
            assertEquals("hemi@paratamotors.example", added.get("emailAddress"));
            // The visit label typed into the address dialog must arrive as line1 of the address
            // map.
            assertEquals("4 Dock Road", ((Map<?, ?>) added.get("address")).get("line1"));
        }
    }

    /**
     * Starts a job from client 201's details. It checks that the job form comes prefilled with the
     * client's address, that saving opens the new job's screen, and that the job reaches the
     * server linked to client 201.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void jobAddedForTheClient() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            try (ActivityController<MainActivity> c = openMere(clients.get())) {
                // The null check stops the condition from throwing while the add-job button does
                // not exist yet.
                AppDriver.await("the client", 10000, () -> c.get().findViewById(R.id.add_job) != null && c.get().findViewById(R.id.add_job).isShown());
                c.get().findViewById(R.id.add_job).performClick();
                try (ActivityController<com.jalvatra.geoopmobee.jobs.AddJobActivity> j = Robolectric.buildActivity(
                        com.jalvatra.geoopmobee.jobs.AddJobActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup()) {
                    // the form comes with the client and the client's address
                    AppDriver.await("the client's address", 10000,
                            () -> "12 Quay Street".contentEquals(((android.widget.TextView) j.get().findViewById(R.id.visit_label)).getText()));
                    ((EditText) j.get().findViewById(R.id.job_title)).setText("Service the coffee machine's boiler");
                    shadowOf(j.get()).clickMenuItem(R.id.save);
                    org.junit.Assert.assertTrue(j.get().isFinishing());
                }
                // the new job's screen opens, and the job goes to the server
                try (ActivityController<MainActivity> job = Robolectric.buildActivity(MainActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup()) {
                    // Unlike the client tests, this wait polls the store without driving syncs.
                    AppDriver.await("the job on the server", 10000, () -> new ArrayList<>(server.store.all("jobs")).stream()
                            .anyMatch(x -> "Service the coffee machine's boiler".equals(x.get("title"))));
                }
            }
            Map<String, Object> job = new ArrayList<>(server.store.all("jobs")).stream()
                    .filter(x -> "Service the coffee machine's boiler".equals(x.get("title"))).findFirst().get();
            // String.valueOf makes the comparison hold whether the stored map keeps the id as an
            // Integer, a Long or a String.
            assertEquals("201", String.valueOf(((Map<String, Object>) job.get("client")).get("id")));
        }
    }

    /**
     * Opens client 201's jobs tab and expects job 301 in its list, with the jobs page shown in
     * place of the contact page.
     */
    @Test
    public void clientsJobsListed() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            try (ActivityController<MainActivity> c = openMere(clients.get())) {
                AppDriver.await("the client's jobs tab", 10000, () -> c.get().findViewById(R.id.jobs_image) != null && c.get().findViewById(R.id.jobs_image).isShown());
                c.get().findViewById(R.id.jobs_image).performClick();
                // Scoping the lookup to the jobs container picks that container's list instead of
                // the first view with the list id anywhere in the activity.
                ListView jobs = c.get().findViewById(R.id.customer_details_jobs).findViewById(R.id.list);
                AppDriver.await("Mere's job", 10000, () -> AppDriver.ids(jobs).contains(301L));
                // the jobs page is shown in place of the contact page
                assertTrue(jobs.isShown() && !c.get().findViewById(R.id.customer_email_container).isShown());
            }
        }
    }
    /**
     * Checks two ways a client that is missing from the list is brought in: a search with no local
     * match that is continued on the server, and a pull-to-refresh after a newer client is added
     * on the server.
     */
    @Test
    public void clientsSearchedOnTheServerAndRefreshed() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            MainActivity a = c.get();
            ListView list = a.findViewById(R.id.list);
            AppDriver.await("the clients", 10000, () -> AppDriver.ids(list).contains(201L));
            // a client without recent jobs is not synced, but a search continued on the server finds it
            long old = ((Number) server.store.add("clients", new java.util.HashMap<>(Map.of("firstName", "Aroha", "lastName", "Paewai",
                    "companyName", "Paewai Bakery", "deleted", false, "hasRecentJobs", false, "account", Map.of("id", 1)))).get("id")).longValue();
            // The options menu is built by hand into a RoboMenu through onCreatePanelMenu, so that
            // its Search item can be found by title and expanded.
            android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
            a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
            android.view.MenuItem search = null;
            for (int i = 0; i < menu.size(); i++) if ("Search".contentEquals(menu.getItem(i).getTitle())) search = menu.getItem(i);
            // If no item is titled Search, search stays null and this line throws.
            search.expandActionView();
            ((android.widget.SearchView) search.getActionView()).setQuery("Paewai", false);
            // The continue-search view is shown once the local list has no match for the query.
            AppDriver.await("no local match", 10000, () -> a.findViewById(R.id.continue_search).isShown());
            a.findViewById(R.id.continue_search).performClick();
            // The list must hold exactly the server's match and nothing else.
            AppDriver.await("the server's match", 10000, () -> AppDriver.ids(list).equals(java.util.List.of(old)));
            search.collapseActionView();
            // a client with recent jobs added elsewhere (stamped a minute ahead, past the list's cutoff) comes with a pull-to-refresh
            long added = ((Number) server.store.add("clients", new java.util.HashMap<>(Map.of("firstName", "Wiremu", "lastName", "Tane", "deleted", false,
                    "modified", java.time.Instant.now().plusSeconds(60).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(), "hasRecentJobs", true, "account", Map.of("id", 1)))).get("id")).longValue();
            // The pull gesture is produced by a helper from the job list tests, applied here to
            // the clients list's refresh view.
            com.jalvatra.geoopmobee.jobs.JobListTest.pull(a.findViewById(R.id.pull_to_refresh));
            AppDriver.await("the refreshed list", 10000, () -> AppDriver.ids(list).contains(added));
        }
    }

    /** The phone's contacts, as the contacts app answers for one picked contact (id 7). */
    public static class PhoneContacts extends android.content.ContentProvider {
        /**
         * Answers by URI path first. The contact row, phones, e-mails and postal data each get one
         * fixed row. For any other path, the kind given in args[0] selects the organization row or
         * the name row, and anything else gets an empty cursor with an _id column.
         */
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // With no selection arguments, kind is empty, so neither suffix check matches and the
            // empty cursor is returned.
            String kind = args != null ? args[0] : "";
            // Only contact 7 gets a row, and that row reports that the contact has a phone number.
            if (path.equals("/contacts/7")) return row(new String[]{"_id", "has_phone_number"}, "7", 1);
            if (path.equals("/data/phones")) return row(new String[]{"data1"}, "035551234");
            if (path.equals("/data/emails")) return row(new String[]{"data1"}, "aroha@roseflorist.example");
            // In ContactsContract these postal columns are street, city, region and postcode, in
            // that order.
            if (path.equals("/data/postals")) return row(new String[]{"data4", "data7", "data8", "data9"}, "7 Rose Lane", "Nelson", "Nelson", "7010");
            if (kind.endsWith("organization")) return row(new String[]{"data1"}, "Rose Florist");
            // data2 and data3 are the given and family names, which together make the display name
            // the test checks.
            if (kind.endsWith("name")) return row(new String[]{"data2", "data3"}, "Aroha", "Kereama");
            return row(new String[]{"_id"});
        }

        /**
         * Builds a cursor with the given columns and, when values are passed, exactly one row of
         * them; with no values the cursor is empty.
         */
        private static android.database.Cursor row(String[] columns, Object... values) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            if (values.length > 0) c.addRow(values);
            return c;
        }

        /**
         * Creation always succeeds, and the type and write methods return null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers PhoneContacts under the contacts authority and picks contact 7 from the new-client
     * form. It then checks that name, company, phone, e-mail and the start of the address are
     * copied into the form.
     */
    @Test
    public void clientFilledFromAContact() {
        AppDriver.useStubServer();
        Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<MainActivity> clients = Robolectric.buildActivity(MainActivity.class, AppDriver.tapDrawer(m.get(), "Clients")).setup()) {
            shadowOf(clients.get()).clickMenuItem(R.id.add_client);
            try (ActivityController<AddCustomerActivity> c = Robolectric.buildActivity(AddCustomerActivity.class, shadowOf(clients.get()).getNextStartedActivity()).setup()) {
                AddCustomerActivity a = c.get();
                shadowOf(a).clickMenuItem(R.id.pick);
                // The picker intent is found among the activities started for a result with
                // ACTION_PICK, through a helper from the notes tests.
                Intent picker = com.jalvatra.geoopmobee.notes.NotesTest.startedForResult(a, Intent.ACTION_PICK);
                assertEquals(android.provider.ContactsContract.Contacts.CONTENT_URI, picker.getData());
                // Returning contact 7's URI as the picker's result leads the form to read that
                // contact; the idle that follows lets the form's updates finish before the fields
                // are read.
                shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "7")));
                ShadowLooper.idleMainLooper();
                assertEquals("Aroha Kereama", text(a, R.id.display_name));
                assertEquals("Rose Florist", text(a, R.id.company));
                assertEquals("035551234", text(a, R.id.phone));
                assertEquals("aroha@roseflorist.example", text(a, R.id.email));
                // Only the leading street of the address field is checked, not the rest of its
                // text.
                org.junit.Assert.assertTrue(text(a, R.id.visit_label).startsWith("7 Rose Lane"));
            }
        }
    }

    /**
     * Returns a text view's content as a String; a missing view or a view that is not a TextView
     * makes it throw.
     */
    private static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }
}
