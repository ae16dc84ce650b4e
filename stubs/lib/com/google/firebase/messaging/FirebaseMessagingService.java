/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (FCM needs Google Play services, not here):
 * a service that takes a push message as the platform hands it, an intent whose extras are the message data, and
 * gives it to onMessageReceived on a worker thread. A run starts the app's service with such an intent
 * (action MESSAGING_EVENT). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Bundle;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        new Thread(() -> {
            try {
                onMessageReceived(new RemoteMessage(extras));
            } finally {
                stopSelf(startId);
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
