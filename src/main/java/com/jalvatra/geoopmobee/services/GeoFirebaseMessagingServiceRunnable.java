/*
 * Handles one push notification when run: it polls once a second, up to 30 times, until the
 * background synchronisation reports no conflicting actions running or queued, then waits two more
 * seconds and dispatches that synchronisation with a completion listener built from the service
 * and the notification. If the notification asks for a notes update, the notes for its entity are
 * also fetched. Any exception along the way is logged as a warning and the run ends.
 */
package com.jalvatra.geoopmobee.services;

import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.service.Background.BackgroundSynchronizationActionSimple;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.notes.RetrieveNotesAction;
import com.jalvatra.geoopmobee.utils.Utils;

import timber.log.Timber;

public final class GeoFirebaseMessagingServiceRunnable implements Runnable {

    public final GeoFirebaseMessagingService service;

    public final Notification notification;

    public GeoFirebaseMessagingServiceRunnable(GeoFirebaseMessagingService service, Notification notification) {

        this.service = service;
        this.notification = notification;
    }

    @Override
    public void run() {
        try {
            BackgroundSynchronizationActionSimple simple = new BackgroundSynchronizationActionSimple(service.getApplicationContext());
            // wait up to 30 seconds for conflicting actions to finish
            int i = 0;
            // The counter rises only after a sleep completes, so an interrupted or failed sleep
            // retries without using up one of the 30 attempts.
            while (i < 30 && simple.conflictingBaseActionsRunningOrQueued()) {
                try {
                    Thread.sleep(1000L);
                    i++;
                } catch (Exception e) {}
            }
            Utils.sleep(2000);
            simple.setBaseActionCompletedListener(new GeoFirebaseMessagingService.SyncCompletedListener(service, notification));
            simple.setOnExtraThread(true);
            simple.dispatchAction();
            if (notification.isUpdateNotes()) {
                long entityId = notification.getEntityId();
                // An entity id of zero or below skips the notes request, while the sync dispatched
                // above still runs.
                if (entityId > 0L) {
                    BaseAction action = new RetrieveNotesAction(entityId);
                    action.setOnExtraThread(true);
                    action.dispatchAction();
                }
            }
        } catch (Exception e) {
            Timber.w("Error was encountered: " + e.getMessage());
        }
    }
}
