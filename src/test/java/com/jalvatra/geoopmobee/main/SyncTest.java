/*
 * Checks the app's sync against the StubServer's request log and the local database. After login
 * the first request for each resource must come in a fixed order. A sync from the menu must then
 * send only requests for items modified since the last sync, and must drop a job deleted on the
 * server and a visit no longer assigned to the user. A second test drives the sync through the
 * service bound the way the system binds sync adapters. A third test checks that dependency steps
 * do not wait on each other.
 */
package com.jalvatra.geoopmobee.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.Clients.RetrieveMissingClientsQuery;
import com.jalvatra.geoopmobee.api.v2.service.Dependency.DependencyAction;
import com.jalvatra.geoopmobee.api.v2.service.Events.RetrieveUserChangedEventsAction;
import com.jalvatra.geoopmobee.api.v2.service.Visits.RetrieveAllVisitsAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.services.GeoopSyncService;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The background sync: its order on login, then a sync from the menu that asks only for changes and drops what was removed;
 * the system's sync of the account runs it too.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Returns the index of the first entry equal to the path or starting with the path and "?". So
     * "/jobs" matches "/jobs?where=..." but not "/jobsx". It throws with the whole log when no
     * entry matches.
     */
    private static int first(List<String> log, String path) {
        for (int i = 0; i < log.size(); i++) if (log.get(i).equals(path) || log.get(i).startsWith(path + "?")) return i;
        throw new AssertionError(path + " was not asked for: " + log);
    }

    /**
     * For jobs, true when a row with the id exists that is not marked deleted. For visits, true
     * when the stored visit still has a user.
     */
    private static boolean stored(String table, long id) throws Exception {
        return table.equals("jobs")
                ? GeoopApplication.dbFactory.getJobsRepository().queryBuilder().where().idEq(id).and().eq("deleted", false).countOf() > 0
                : GeoopApplication.dbFactory.getVisitsRepository().queryForId(id).getUser() != null;
    }

    @Test
    public void syncPullsInOrderThenOnlyChangesAndDropsRemovedItems() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = m.get();
            List<String> all = server.log();
            // the sync starts with the permissions check (the login's own calls come before it)
            List<String> log = all.subList(first(all, "/permissions.xml"), all.size());
            int permissions = first(log, "/permissions.xml"), users = first(log, "/mobileusers.xml"),
                    statuses = first(log, "/statuses"), clients = first(log, "/clients"), jobs = first(log, "/jobs"),
                    visits = first(log, "/visits"), events = first(log, "/events");
            // The chain of comparisons requires a strict order of the first requests. For example,
            // with permissions at 0 and users at 1, statuses must come later than 1.
            assertTrue(log.toString(), permissions < users && users < statuses && statuses < clients && clients < jobs
                    && jobs < visits && visits < events);
            // Both items must be stored before the server is edited, so that their absence
            // afterwards comes from the sync.
            assertTrue(stored("jobs", 303) && stored("visits", 401));

            // on the server, job 303 is deleted and Ann's visit 401 is taken from her
            Map<String, Object> deleted = new HashMap<>();
            deleted.put("deleted", true);
            server.store.edit("jobs", 303, deleted);
            // A HashMap is used because the edit must hold a null value for "user", and Map.of
            // rejects nulls.
            Map<String, Object> unassigned = new HashMap<>();
            unassigned.put("user", null);
            server.store.edit("visits", 401, unassigned);

            int before = server.log().size();
            AppDriver.syncUntil(a, "the changes", 30000, () -> {
                try {
                    return !stored("jobs", 303) && !stored("visits", 401);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            List<String> next = server.log(before);
            // Both requests must be filtered by "modified >", which shows the sync asked only for
            // items modified since its last run.
            assertTrue(next.toString(), next.stream().anyMatch(l -> l.startsWith("/jobs?where=") && l.contains("modified >")));
            assertTrue(next.toString(), next.stream().anyMatch(l -> l.startsWith("/visits?where=") && l.contains("modified >")));
            ListView current = a.findViewById(R.id.current_list);
            // The adapter can lag behind the database, so the test waits for the list to empty
            // before asserting its count.
            AppDriver.await("the schedule without the visit", 10000, () -> current.getAdapter().getCount() == 0);
            assertEquals(0, current.getAdapter().getCount());
        }
    }

    @Test
    public void theSystemSyncOfTheAccountRunsTheAppSync() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            MainActivity a = m.get();
            // the login's account syncs on its own, through the app's sync adapter service
            Account account = AccountManager.get(a).getAccountsByType(a.getString(R.string.geoop_account_type))[0];
            String authority = a.getString(R.string.app_coredata);
            assertTrue(ContentResolver.getSyncAutomatically(account, authority));
            // Sync adapters are bound with the "android.content.SyncAdapter" action. The assertion
            // checks that GeoopSyncService answers that action within this package.
            Intent bind = new Intent("android.content.SyncAdapter").setPackage(a.getPackageName());
            assertTrue(a.getPackageManager().queryIntentServices(bind, 0).stream().anyMatch(r -> r.serviceInfo.name.equals(GeoopSyncService.class.getName())));
            // The service's binder is wrapped as an ISyncAdapter, so startSync reaches the app
            // through the same interface the system calls.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(GeoopSyncService.class, bind).create().get().onBind(bind));
            // the system's sync manager is the caller
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            int before = server.log().size();
            // the system asks again while the login's own sync still runs (that request is dropped)
            AppDriver.repeatUntil("the app's sync", 30000, () -> {
                try {
                    adapter.startSync(null, authority, account, new Bundle());
                } catch (android.os.RemoteException e) {
                    throw new AssertionError(e);
                }
            }, () -> server.log(before).stream()
                    .anyMatch(l -> l.startsWith("/jobs?where=") && l.contains("modified >")));
            AppDriver.awaitSyncEnd(server, before);
        }
    }

    /**
     * A sync starts its steps side by side: the step that fetches events once jobs and visits are in runs while the step
     * that fetches missing clients once jobs and clients are in still waits.
     */
    @Test
    public void theEventsStepRunsWhileTheMissingClientsStepWaits() throws Exception {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // The latch holds the stub jobs step inside execute until it is counted down. This
            // keeps the missing clients step, which depends on that step, waiting.
            CountDownLatch jobsIn = new CountDownLatch(1);
            PagedAction jobs = new PagedAction() {
                @Override
                public ActionPageResult execute(int page) throws Exception {
                    jobsIn.await();
                    return new ActionPageResultSuccess("jobs");
                }
            };
            jobs.setOnExtraThread(false);
            DependencyAction missingClients = new DependencyAction(new RetrieveMissingClientsQuery(), new ArrayList<>(List.of(jobs)));
            // Each step runs on its own thread, so the test thread stays free to poll while the
            // step waits.
            new Thread(missingClients::dispatchAction).start();
            // The wait requires the missing clients step to be under way before the events step is
            // started.
            AppDriver.await("the missing clients step waiting", 10000, missingClients::isExecuting);
            int before = server.log().size();
            PagedAction visits = new RetrieveAllVisitsAction();
            visits.setOnExtraThread(false);
            // The events step depends on a real RetrieveAllVisitsAction and not on the blocked
            // stub, so it can go ahead.
            DependencyAction events = new DependencyAction(new RetrieveUserChangedEventsAction(GeoopSession.getUserId()), new ArrayList<>(List.of(visits)));
            new Thread(events::dispatchAction).start();
            try {
                // The latch is released in finally, so the thread blocked in the stub's execute
                // ends even when the wait fails.
                AppDriver.await("the events", 30000, () -> server.log(before).stream().anyMatch(l -> l.startsWith("/events")));
            } finally {
                jobsIn.countDown();
            }
        }
    }
}
