package com.jalvatra.geoopmobee.utils;

import com.jalvatra.geoop.api.ApiNotification;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.api.v2.models.ApiError;
import com.jalvatra.geoopmobee.login.models.OAuth2Error;

/**
 * Error builders use level code 2 and icon 2. Network and informative ones use level code 1.
 */
public class InfoNotificationUtils {

    /**
     * Error on a network call to build an Api Notification object.
     * Shows this with icon 1, level code 1, duration 0 seconds.
     *
     * @return the network info api notification object
     */
    public static ApiNotification apiNetworkErrorNotification() {
        ApiNotification apiNotification = new ApiNotification(new Values());
        apiNotification.setMessage("Network error");
        apiNotification.setDescription("Your internet connection appears to be down.");
        apiNotification.setIcon(1);
        apiNotification.setLevelCode(1);
        // All error builders use duration 0.
        apiNotification.setDurationInSeconds(0);
        return apiNotification;
    }

    /**
     * Api notification error to build an Api Notification object.
     * Shows this with icon error, level code Error, duration 0 seconds.
     *
     * @return the error api notification object
     */
    public static ApiNotification apiNotificationError(String description, String title) {
        ApiNotification notification = new ApiNotification(new Values());
        notification.setAction(null);
        notification.setMessage("Error");
        notification.setDescription(description);
        notification.setLevelCode(2);
        notification.setDurationInSeconds(0);
        notification.setIcon(2);
        // The title parameter is stored as the action, not the message. The message is always
        // "Error".
        notification.setAction(title);
        return notification;
    }

    /**
     * Api notification error from an ApiError from the v2 api
     * Shows this with icon error, level code Error, duration 0 seconds.
     *
     * @param apiError the error to show
     * @return the api error to show as a notification
     */
    public static ApiNotification apiNotificationFromApiError(ApiError apiError) {
        ApiNotification notification = new ApiNotification(new Values());
        notification.setAction(null);
        // A null type still builds a message, as "null error".
        notification.setMessage(apiError.getType() + " error");
        notification.setDescription(apiError.getMessage());
        notification.setLevelCode(2);
        notification.setDurationInSeconds(0);
        notification.setIcon(2);
        return notification;
    }

    /**
     * Api notification error from an login error from the oauth Api
     * Shows this with icon error, level code Error, duration 0 seconds.
     *
     * @param error the error to show
     * @return the api error to show as a notification
     */
    public static ApiNotification apiNotificationFromOAuthError(OAuth2Error error) {
        // The message is fixed, and only the description comes from the OAuth error.
        ApiNotification notification = new ApiNotification(new Values());
        notification.setAction(null);
        notification.setMessage("Authentication error");
        notification.setDescription(error.getDescription());
        notification.setLevelCode(2);
        notification.setDurationInSeconds(0);
        notification.setIcon(2);
        return notification;
    }

    /**
     * Builds a notification object with an informative icon(4),
     * no action, durations: 2 second, level code: Warning (1).
     *
     * @param messageToShow the message to show in the notification)
     * @return api notification object
     */
    public static ApiNotification informativeNotification(String messageToShow) {
        ApiNotification notification = new ApiNotification(new Values());
        notification.setDescription(messageToShow);
        notification.setIcon(4);
        notification.setDurationInSeconds(2);
        notification.setAction(null);
        notification.setLevelCode(1);
        return notification;
    }

    /**
     * Builds a notification object with duration: 3 seconds and a success icon (0)
     *
     * @param message the message to show in the notification
     * @param action the action of the notification
     * @return api notification object
     */
    public static ApiNotification successNotification(String message, String action) {
        // Unlike the other builders, no level code is set here.
        ApiNotification notification = new ApiNotification(new Values());
        notification.setDescription(message);
        notification.setIcon(0);
        notification.setDurationInSeconds(3);
        notification.setAction(action);
        return notification;
    }
}
