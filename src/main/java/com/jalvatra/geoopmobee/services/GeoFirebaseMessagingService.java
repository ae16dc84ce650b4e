package com.jalvatra.geoopmobee.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Notification;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.Utils;

import org.joda.time.DateTime;

import roboguice.util.Ln;

/**
 * Turns the data payload of each FCM message into a Notification model, then shows and stores it
 * on a background thread.
 */
public class GeoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public GeoFirebaseMessagingService() {}

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token overwrites the previous one under the same preference key.
        Preferences.setString(getResources().getString(R.string.fcm_token_key), getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Get reference to this app's package/context
        Context context = getApplicationContext();

        // Get notification for the intent if it exists
        final Notification notification = createNotificationFromIntent(remoteMessage, context);

        // Handle the notification off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Off the FCM callback thread: a sync (and a notes refresh when asked) runs first, and
                // its completion writes the notification and posts it.
                new GeoFirebaseMessagingServiceRunnable(GeoFirebaseMessagingService.this, notification).run();
            }
        }).start();
    }

    /**
     * Reads in the fields from the notification intent and stores them in a Geoop notification object
     * @param intent - the notification intent
     * @param context - Context of the app
     * @return The notification with its associated fields from intent
     */
    private Notification createNotificationFromIntent(RemoteMessage intent, Context context) {
        // Instantiate the notification.
        // Get notification title from notification message intent
        final String title = (String) intent.getData().get("title");
        // A missing title or message falls back to string resources; an empty string is kept as
        // is.
        String notificationTitle = title == null ? context.getString(R.string.geoop_notifications_default_title) : title;
        // Get notification message from notification message intent
        String message = (String) intent.getData().get("message");
        String notificationMessage = message == null ? context.getResources().getString(
                R.string.geoop_notifications_default_message) : message;
        // Get notification action from notification message intent
        String action = (String) intent.getData().get("action");
        // Get notification entity id from notification message intent & check against null
        String str_notificationEntityId = (String) intent.getData().get("entity_id");
        // A missing or empty id becomes 0; a non-numeric value throws NumberFormatException.
        long notificationEntityId = TextUtils.isEmpty(str_notificationEntityId) ? 0 : Long.parseLong(str_notificationEntityId);
        // Get notification entity type from notification message intent
        String notificationEntityType = (String) intent.getData().get("entity_type");
        // Get notification update notes from notification message intent & parse String to boolean
        String str_notificationUpdateNotes = (String) intent.getData().get("update_notes");
        // True only for "true" in any letter case; a missing value gives false.
        boolean notificationUpdateNotes = Boolean.parseBoolean(str_notificationUpdateNotes);
        // Get notification user from notification message intent & check against null
        String str_userID = (String) intent.getData().get("mobiuserid");
        // Same rule as the entity id: missing or empty gives 0, and non-numeric throws.
        long notificationUserId = TextUtils.isEmpty(str_userID) ? 0 : Long.parseLong(str_userID);
        // Get the current time for the database entry
        long currentTime = DateTime.now().getMillis();
        // Construct the new notification from the information
        Notification notification = new Notification();
        // Set the title
        notification.setTitle(notificationTitle);
        // Set the message
        notification.setMessage(notificationMessage);
        // Set the action
        notification.setAction(action);
        // Set the entity ID
        notification.setEntityId(notificationEntityId);
        // Set the entity type
        notification.setEntityType(notificationEntityType);
        // Set notes update
        notification.setUpdateNotes(notificationUpdateNotes);
        // Set the user
        notification.setUser(notificationUserId);
        // Set the time
        notification.setUpdated(currentTime);
        // Return the notification
        return notification;
    }

    /**
     * Checks whether the shared preference allows displaying notifications and, for
     * supported entity types, sends and displays a notification.
     */
    private void handleEntityNotification(Notification notification) {
        // Defaults to true when the preference was never set.
        boolean displayNotification = Preferences.getBoolean(getString(R.string.key_display_notification), this, true);
        if (displayNotification) {
            Notification.NotificationEntityType mNotificationEntityType = notification
                    .getNotificationEntityType();
            // Only Job, Visit and NewAppInvite are shown; other types are dropped without a
            // notification.
            switch (mNotificationEntityType) {
                case Job: case Visit:
                    showEntityNotification(notification);
                    break;
                case NewAppInvite:
                    /** Sets preference to true to show new app icon in layout **/
                    Preferences.setIsDoNotShowAgainInvite(false);
                    Preferences.setIsNewAppInviteNotification(true);
                    showEntityNotification(notification);
                    break;
                    default:
                    break;
            }
        }
    }

    /**
     * Determines whether or not the notification is a sync notification or an update notification.
     * If the notification is a sync notification, the notifications are not handled in the UI.
     * If the notification is a update notification asking for a latest version, then a notification is
     * put into the notification manager asking the user to update.
     * If the notification is not a sync one, or a version update one, it is passed to the HandleEntityNotification
     * method where the notification is further handled.
     * Also, the notification details are written to the database
     * @param notification - Notification being handled
     */
    final void performGUIOperationsOnNotification(final Notification notification) {
        // Get the notification action from the entity
        Notification.NotificationActionType notificationActionType = notification.getNotificationActionType();
        // Check if the notification is an update notification
        if (notificationActionType == Notification.NotificationActionType.UpdateApplication) {
            // Show a notification asking the user to update the version
            showUpdateApplicationNotification(notification);
        }
        // Check if the notification is not an update notification or Sync notification
        if ((notificationActionType != Notification.NotificationActionType.Sync)
                && (notificationActionType != Notification.NotificationActionType.UpdateApplication)) {
            // Boolean variable to see if the notification should display
            boolean displayNotification;
            try {
                displayNotification = notification.isDisplayNotification();
                // The row is created even when the display preference suppressed the system
                // notification. Sync and UpdateApplication actions are never stored.
                if (displayNotification) {
                    // Handle the notification
                    handleEntityNotification(notification);
                    // Update the notification table in the database
                    GeoopApplication.dbFactory.getNotificationsRepository().create(notification);
                }
            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }

    private android.app.Notification createAndroidNotification(Notification notification, String title, String message, Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Construct the notification for painting.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setWhen(notification.getUpdated());
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(launchIntent);
        // The channel is set here because the builder was made without a channel id.
        mBuilder.setChannelId(getResources().getString(R.string.notification_channel_id));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return mBuilder.build();
    }

    private void sendAndroidNotification(android.app.Notification notification) {
        NotificationManager notifier = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each notification replaces the previous one from this service. It does
        // not collide with the tracking notification's id 1.
        notifier.notify(0, notification);
    }

    /**
     * Constructs notification from intent built from notification object
     * Displays the notification on the screen
     */
    private void showEntityNotification(Notification notification) {
        try {
            // Build title for entity notification
            String title = notification.getTitle();
            // Build message for entity notification
            String message = notification.getMessage();

            sendAndroidNotification(
                    createAndroidNotification(
                            notification, title, message, DefaultContract.Notification.CONTENT_URI));
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Displays a notification if there is a new version available.
     */
    private void showUpdateApplicationNotification(Notification notification) {
        try {
            // Get the entity id from the notification
            long versionCode = notification.getEntityId();
            // Determine whether there is a new version
            if (versionCode > Utils.getVersionCode()) {
                String title = "Version Update";
                String message = "There is a new application version available. Please click here to update.";
                Uri notificationUri = Uri.parse("market://details?id=com.jalvatra.geoopmobee");
                sendAndroidNotification(
                        createAndroidNotification(notification, title, message, notificationUri));
            }
        } catch (Exception e) {
            // Failures are only logged locally, not sent.
            Ln.e(e);
        }
    }

    /**
     * Completion callback that ignores the action's result and re-runs the GUI handling for the stored
     * notification.
     */
    public static class SyncCompletedListener implements BaseAction.IBaseActionCompleted {
        public final GeoFirebaseMessagingService service;
        public final Notification notification;

        public SyncCompletedListener(GeoFirebaseMessagingService service, Notification notification) {
            this.service = service;
            this.notification = notification;
        }

        @Override
        public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
            this.service.performGUIOperationsOnNotification(this.notification);
        }
    }
}
