/*
 * Drives the app's push handling end to end under Robolectric. Each test signs in through
 * AppDriver against a StubServer, then hands hand-built RemoteMessage payloads straight to
 * GeoFirebaseMessagingService.onMessageReceived. It then polls with AppDriver.await for effects
 * that arrive later on other threads: a posted notification, stored rows, server requests and
 * preference flags. The helpers push and shown build a payload from key/value pairs and read the
 * posted notification; stored, noteStored and entry read the notification and note repositories
 * and find a list row by its title. Server request logs are read from a size taken before the
 * push, so only requests made after that point are checked.
 */
package com.jalvatra.geoopmobee.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.notes.edit.NoteEditActivity;
import com.jalvatra.geoopmobee.services.GeoFirebaseMessagingService;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A push message: stored, shown, synced, and listed in the notifications screen, whose entry opens its job; the device's
 * push token goes to the server with the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Pairs the arguments as key, value, key, value into the data Bundle that RemoteMessage wraps,
     * so push("action", "update") gives data holding action=update. An odd count makes the last
     * key read past the array and throw ArrayIndexOutOfBoundsException.
     */
    static RemoteMessage push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    /**
     * Reads the notification posted with id 0 through the NotificationManager shadow. It is null
     * until one is posted, which is why the tests poll it in an await instead of asserting once.
     */
    static android.app.Notification shown(Context c) {
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void pushStoredShownSyncedAndOpened() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // The log size taken here marks where this push's requests begin; server.log(before)
            // then yields only the requests logged after it.
            int before = server.log().size();
            GeoFirebaseMessagingService service = Robolectric.setupService(GeoFirebaseMessagingService.class);
            // update_notes=true asks for the job's notes as well as a sync, and entity_id 301 is
            // the job whose screen the stored entry must open later.
            service.onMessageReceived(push("title", "Job updated", "message", "Mere added a note", "action", "update",
                    "entity_id", "301", "entity_type", "job", "update_notes", "true", "mobiuserid", "101"));
            // a sync and the job's notes first, then the notification
            AppDriver.await("the notification", 40000, () -> shown(m.get()) != null);
            // the notes and the sync's retrievals run on their own threads and may still be under way
            AppDriver.await("the job's notes and the sync's jobs", 10000, () -> server.log(before).contains("/notes.xml")
                    && server.log(before).stream().anyMatch(l -> l.startsWith("/jobs")));
            // The notification's PendingIntent is unwrapped through its shadow to the Intent it
            // holds. That intent must point at the notifications list rather than at the job.
            Intent open = shadowOf(shown(m.get()).contentIntent).getSavedIntent();
            assertEquals(DefaultContract.Notification.CONTENT_URI, open.getData());
            // Starting MainActivity with that intent shows the stored notifications; the adapter
            // can still be empty right after setup, so its count is awaited before clicking.
            try (ActivityController<MainActivity> n = Robolectric.buildActivity(MainActivity.class, open).setup()) {
                ListView list = n.get().findViewById(R.id.list);
                AppDriver.await("the stored notification", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
                // Clicking the first row must start a screen whose data is the URI for job 301,
                // taken from the push's entity_id.
                list.performItemClick(null, 0, 0);
                Intent job = shadowOf(n.get()).getNextStartedActivity();
                assertEquals(DefaultContract.Job.buildUriForId(301), job.getData());
            }
        }
    }

    @Test
    public void invitePushSetsTheInviteAndAnUpdatePushOffersANewerVersion() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // The do-not-show-again flag is set first, so the assertion after the invite push
            // shows that the push cleared it.
            com.jalvatra.geoopmobee.preferences.Preferences.setIsDoNotShowAgainInvite(true);
            GeoFirebaseMessagingService service = Robolectric.setupService(GeoFirebaseMessagingService.class);
            // entity_type new_app_invite marks this as the invite push; its effect is a preference
            // flag, polled below.
            service.onMessageReceived(push("title", "Try the new app", "action", "create", "entity_id", "1", "entity_type", "new_app_invite", "mobiuserid", "101"));
            AppDriver.await("the invite", 40000, () -> com.jalvatra.geoopmobee.preferences.Preferences.isNewAppInviteNotification());
            assertTrue(!com.jalvatra.geoopmobee.preferences.Preferences.isDoNotShowAgainInvite());

            // an update push names a version; only a newer one than this app's is offered
            service.onMessageReceived(push("action", "update_application", "entity_id", String.valueOf(com.jalvatra.geoopmobee.utils.Utils.getVersionCode() + 1)));
            // EXTRA_TITLE is a CharSequence, so it is compared with contentEquals; the version
            // sent is this app's code plus one, which counts as newer.
            AppDriver.await("the update offered", 10000, () -> shown(m.get()) != null && "Version Update".contentEquals(
                    shown(m.get()).extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
            // Tapping the update notification goes to the app's store listing through a market
            // URI.
            assertEquals("market://details?id=com.jalvatra.geoopmobee", String.valueOf(shadowOf(shown(m.get()).contentIntent).getSavedIntent().getData()));
        }
    }

    @Test
    public void theDeviceTokenGoesWithTheSignInAndANewOneWithTheNext() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // Signing in from the landing screen sends the device's push token; the controller is
            // closed before the server's user record is read.
            AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
        }
        // This map is kept and polled again later, so the final await relies on the store updating
        // this same map in place.
        Map<String, Object> ann = server.store.userByLogin("ann@harbour.example");
        // getResult reads the token Task directly, so the Task must already be complete by now, or
        // it throws IllegalStateException.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), ann.get("pushToken"));
        // onNewToken is called as Firebase calls it on a token refresh; the new value only needs
        // to reach the server afterwards.
        Robolectric.setupService(GeoFirebaseMessagingService.class).onNewToken("token-2");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            // Opening the landing screen again with the account signed in is when the new token is
            // expected to arrive, so the same user map is polled for it.
            AppDriver.await("the new token on the server", 15000, () -> "token-2".equals(ann.get("pushToken")));
        }
    }

    @Test
    public void aVisitEntryOpensItsVisitANoteEntryItsNoteAndAMissingJobSaysSo() throws Exception {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            GeoFirebaseMessagingService service = Robolectric.setupService(GeoFirebaseMessagingService.class);
            service.onMessageReceived(push("title", "Visit moved", "action", "update", "entity_id", "401", "entity_type", "visit", "mobiuserid", "101"));
            // Each push is awaited by the stored count before the next is sent, so the counts 1 to
            // 4 tell the pushes apart.
            AppDriver.await("the first stored", 40000, () -> stored() == 1);
            // The entry for job 9999 must later bring up the missing-job message instead of
            // opening a job.
            service.onMessageReceived(push("title", "Job removed", "action", "update", "entity_id", "9999", "entity_type", "job", "mobiuserid", "101"));
            AppDriver.await("the second stored", 40000, () -> stored() == 2);
            // the job's notes come with a push that asks for them; a note's push then names one of them
            service.onMessageReceived(push("title", "Notes updated", "action", "update", "entity_id", "301", "entity_type", "job",
                    "update_notes", "true", "mobiuserid", "101"));
            // The note push below names note 501, so this job push with update_notes must have
            // stored that note first; the await waits for both the count and the note.
            AppDriver.await("the job's notes", 40000, () -> stored() == 3 && noteStored(501));
            service.onMessageReceived(push("title", "Note added", "action", "create", "entity_id", "501", "entity_type", "note", "mobiuserid", "101"));
            AppDriver.await("the fourth stored", 40000, () -> stored() == 4);
            // A plain VIEW intent on the notifications URI opens the same list that a notification
            // tap would.
            Intent open = new Intent(Intent.ACTION_VIEW, DefaultContract.Notification.CONTENT_URI);
            try (ActivityController<MainActivity> n = Robolectric.buildActivity(MainActivity.class, open).setup()) {
                ListView list = n.get().findViewById(R.id.list);
                // All four entries must be listed before rows are picked, because rows are found
                // by title and their order is not assumed.
                AppDriver.await("the entries", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
                // Each click is checked right after it, against the activity it started or the
                // dialog it showed.
                list.performItemClick(null, entry(list, "Visit moved"), 0);
                assertEquals(DefaultContract.Visit.buildVisitIdUri(401), shadowOf(n.get()).getNextStartedActivity().getData());
                list.performItemClick(null, entry(list, "Job removed"), 0);
                // A missing job shows an alert dialog instead of starting a screen.
                assertEquals("Job does not exist.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                list.performItemClick(null, entry(list, "Note added"), 0);
                Intent note = shadowOf(n.get()).getNextStartedActivity();
                // A note entry opens NoteEditActivity with the note id as a long extra. 0 is what
                // the assertion would read if the extra were absent.
                assertEquals(NoteEditActivity.class.getName(), AppDriver.target(note));
                assertEquals(501L, note.getLongExtra("note_id", 0));
            }
        }
    }

    private static long stored() {
        try {
            // SQLException is wrapped as an AssertionError so this can be called from the await
            // lambdas, which cannot throw checked exceptions.
            return GeoopApplication.dbFactory.getNotificationsRepository().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean noteStored(long id) {
        try {
            // Same wrapping as stored, for the notes repository's idExists.
            return GeoopApplication.dbFactory.getNotesRepository().idExists(id);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the position of the first row whose Notification title equals title, casting each
     * adapter item. If nothing matches, the test fails with the missing title named.
     */
    private static int entry(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((com.jalvatra.geoopmobee.api.v2.models.Notification) list.getAdapter().getItem(i)).getTitle())) return i;
        }
        throw new AssertionError("no entry " + title);
    }
}
