package com.jalvatra.geoopmobee.services;

import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;

/**
 * Completion callback that ignores the action's result and re-runs the GUI handling for the stored
 * notification.
 */
public class GeoFirebaseMessagingService$1 implements BaseAction.IBaseActionCompleted {
    public final GeoFirebaseMessagingService service;
    public final Notification notification;

    public GeoFirebaseMessagingService$1(GeoFirebaseMessagingService service, Notification notification) {
        this.service = service;
        this.notification = notification;
    }

    @Override
    public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
        this.service.performGUIOperationsOnNotification(this.notification);
    }
}
