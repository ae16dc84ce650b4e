/*
 * Runs location tracking as an Android service. It starts only for an authenticated session with
 * GPS tracking enabled, connects a GoogleApiClient, posts an ongoing notification, and asks the
 * fused provider for updates at the user's chosen interval and accuracy. Each fix is filtered by
 * session, distance and validity checks. The chosen location is then stored locally, copied onto
 * the current user's row, and followed by a remote update command run on an extra thread. The last
 * accepted fix is kept in a static field that getLastKnownLocation exposes. The static
 * startUpdateStopService and stopService helpers drive the lifecycle through intent actions, and
 * onDestroy releases the wake lock, removes updates and disconnects the client.
 */
package com.jalvatra.geoopmobee.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.locations.UpdateLocationRemoteCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.preferences.GPSTrackingPreference;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.Date;

import org.joda.time.DateTime;

import roboguice.util.Ln;

import timber.log.Timber;

/**
 * The service registers itself as the connection callback, the failure listener and the location
 * listener, so every registration below passes this.
 */
public class BackgroundTrackingService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * This is read when the class loads through GeoopApplication.instance(), so the application
     * object must already exist when the class is first touched.
     */
    public static final String LOCATION_TRACKING_TITLE = GeoopApplication.instance().getString(R.string.location_tracking);
    private static final String TAG = BackgroundTrackingService.class.getSimpleName();
    /**
     * The action handled in onStartCommand. It either connects and requests updates, or stops the
     * service when tracking is turned off.
     */
    private  static final String START_UPDATE_STOP_SERVICE = "START_UPDATE_STOP_SERVICE";
    private static final String STOP_SERVICE = "STOP_SERVICE";
    /**
     * The same id is used for notify, startForeground and cancel, so the stop path removes exactly
     * the notification that putServiceOnForeground posted.
     */
    private static final int ANDROID_NOTIFICATION_ID = 1;
    /**
     * A new fix must be strictly farther than this from lastKnownLocation to replace it.
     */
    private static final float DEFAULT_DISPLACEMENT_IN_METERS = 25;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * This field is static, so it outlives a single service instance and is shared with
     * getLastKnownLocation. It is null until the first fix is accepted.
     */
    private static Location lastKnownLocation;
    private PowerManager.WakeLock partialWakeLock;

    private GoogleApiClient mGoogleApiClient;

    /**
     * This check is repeated on every start action and on every fix, so turning the preference off
     * stops processing without unregistering.
     */
    public boolean decideToTrackLocations() {
        if(GeoopApplication.instance() == null) {
            return false;
        }

        if(!GPSTrackingPreference.isEnabled(this)) {
            return false;
        }

        return true;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public BackgroundTrackingService getService() {
            // Return this instance of LocalService so clients can call public methods
            return BackgroundTrackingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("onBind");
        return mBinder;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Ln.d("onConnected");
        // The foreground notification is posted only once the client has connected, not when the
        // start command arrives.
        putServiceOnForeground();

        setUpWakeLockAndLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        GeoopApplication.getBugTraker().logAndSendError(TAG, "onConnectionFailed --> connectionResult: " + connectionResult);
        // A failed connection ends tracking. A later start action builds a fresh client because
        // this one is neither connected nor connecting.
        stopForegroundAndStopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason.
        GeoopApplication.getBugTraker().logAndSendInfo("onConnectionSuspended --> cause: " + i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ln.d("onDestroy");

        // The wake lock is released before updates are removed and the client is disconnected.
        // Each step checks its own state, so they run safely even if tracking never started.
        releasePartialWakeLock();
        removeLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * This returns true when no earlier fix exists. For example, a fix 30 m from the previous one
     * passes, while one exactly 25 m away does not.
     */
    private boolean isNewLocationAboveDistanceThreshold(Location newLocation) {
        //do we have a location to compare this one to?
        if (lastKnownLocation == null) {
            return true;
        }

        //is this greater than minimum distance from the previous?
        float distanceInMeters = Utils.distanceBetweenTwoCoordinatesInMeters(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude());

        if (distanceInMeters > DEFAULT_DISPLACEMENT_IN_METERS) {
            Ln.d("isNewLocationAboveDistanceThreshold --> distanceInMeters: %f", distanceInMeters);
            return true;
        }

        return false;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (!decideToTrackLocations()) {
            // A disabled preference drops the fix silently but leaves the service and its updates
            // running.
            return;
        }

        if (lastKnownLocation != null) {
            Ln.d("onLocationChanged old: " +lastKnownLocation + " ---> "+newLocation);
        }

        // When the session is gone, isAuthenticated also stops the service, so later fixes stop
        // arriving.
        if(!isAuthenticated()) {
            return;
        }

        // The code starts from the previous fix. A new fix that is too close or invalid still
        // causes the previous position to be sent again with the new fix's time. For example, a
        // fix 10 m from A sends A again, stamped with the newer time.
        Location locationToBeSentToServer = lastKnownLocation;
        //is there data greater than threshold & valid?
        boolean newLocationAboveThreshold = isNewLocationAboveDistanceThreshold(newLocation);
        Ln.d("onLocationChanged --> newLocationAboveThreshold: " + newLocationAboveThreshold);
        if (newLocationAboveThreshold && Utils.isLocationValid(newLocation)) {
            //can use it
            lastKnownLocation = newLocation;
            locationToBeSentToServer = newLocation;
        }

        // This is invalid when no earlier fix exists and the new one was rejected. The error is
        // reported and nothing is stored or sent.
        boolean locationToBeSentToServerValid = Utils.isLocationValid(locationToBeSentToServer);
        Ln.d("onLocationChanged --> locationToBeSentToServerValid: " + locationToBeSentToServerValid);
        if (!locationToBeSentToServerValid) {
            GeoopApplication.getBugTraker().sendError(TAG, "onLocationChanged --> !locationToBeSentToServerValid -- locationToBeSentToServer(" +locationToBeSentToServer  + ") -- newLocation(" + newLocation + ") -- lastKnownLocation(" + lastKnownLocation+ ")");
            return;
        }

        try {
            // Keep the time reported by the newest location
            locationToBeSentToServer.setTime(newLocation.getTime());

            Location finalLocationToBeSentToServer = locationToBeSentToServer;

            com.jalvatra.geoopmobee.api.v2.models.Location location2 = com.jalvatra.geoopmobee.api.v2.models.Location.convertFromAndroidLocation(finalLocationToBeSentToServer);

            try {
                // A failed or empty insert is only reported. The user update and the remote
                // command still run.
                int numRowsCreated = GeoopApplication.dbFactory.getLocationRepository().create(location2);
                if(numRowsCreated <= 0) {
                    GeoopApplication.getBugTraker().logAndSendError(TAG, "numRowsCreated: " + numRowsCreated);
                }
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }

            //update geoop user location
            try {
                Dao repository1 = GeoopApplication.dbFactory.getUsersRepository();
                // The repository is a raw Dao, so the result is cast. If there is no user for the
                // session id, the user update is skipped.
                User user = (User) repository1.queryForId(GeoopSession.getUserId());
                if(user != null) {
                    Date datetimeNow = new Date();
                    datetimeNow.setTime(location2.getTime());
                    user.setLatitude(location2.getLatitude());
                    user.setLongitude(location2.getLongitude());
                    user.setTime(datetimeNow);
                    int numRowsUpdated = repository1.update(user);
                    if(numRowsUpdated != 1) {
                        GeoopApplication.getBugTraker().logAndSendError(TAG, "numRowsUpdated: " + numRowsUpdated);
                    }
                }
            } catch (SQLException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }

            // The command is built with no arguments and dispatched after both local writes, and
            // it is asked to run on an extra thread instead of inside the location callback.
            BaseAction updateLocationRemoteCommand = new UpdateLocationRemoteCommand();
            updateLocationRemoteCommand.setOnExtraThread(true);
            updateLocationRemoteCommand.dispatchAction();
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * This is more than a query: a missing or unauthenticated session also stops the service and
     * removes its notification.
     */
    private boolean isAuthenticated() {
        GeoopSession geoopSession = GeoopSession.getInstance();
        if(geoopSession == null || !geoopSession.isAuthenticated()) {
            stopForegroundAndStopSelf();
            return false;
        }

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.v("onStartCommand --> startId(" + startId + ")" + " - intent: " + intent);
        //manage service start, check if it is authenticated

        if(!isAuthenticated() || intent == null) {
            // START_STICKY is returned even here. After the system restarts the service it
            // delivers a null intent, and that restart does nothing until a new start action
            // arrives.
            return START_STICKY;
        }

        String action = intent.getAction();
        Ln.d("onStartCommand --> action: " + action);
        if(action != null) {
            switch(action) {
                case START_UPDATE_STOP_SERVICE:
                    // If a client is already connected, buildGoogleApiClient reapplies the wake
                    // lock and the location request, so a repeated start picks up changed
                    // preferences.
                    if(decideToTrackLocations()) {
                        buildGoogleApiClient();
                    } else {
                        stopForegroundAndStopSelf();
                    }
                    break;
                case STOP_SERVICE:
                    stopForegroundAndStopSelf();
                    break;
            }
        }

        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    private void putServiceOnForeground() {
        Ln.d("putServiceOnForeground");

        Intent intent = new Intent(this, LandActivity.class);
        intent.putExtra("show_settings", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens LandActivity with the show_settings extra. Request code 0
        // and FLAG_IMMUTABLE are required for the PendingIntent on newer platforms.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        //init notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.notification_channel_id))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.stat_bar_ic_g)
                .setWhen(DateTime.now().getMillis())
                .setContentTitle(LOCATION_TRACKING_TITLE)
                .setContentText("Tracking is on")
                .setOngoing(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(ANDROID_NOTIFICATION_ID, notificationBuilder.build());

        // Below O the service is never promoted to the foreground, and only the ongoing
        // notification posted above stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ANDROID_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            Timber.w("Unable to startForeground due to old versions: " + Build.VERSION.SDK_INT);
        }
    }

    private boolean isWakeLockHeld() {
        Ln.d("isWakeLockHeld");
        return partialWakeLock != null && partialWakeLock.isHeld();
    }

    /**
     * This follows the preference each time it is called. A new lock is created and acquired only
     * when none is held, so repeated calls never stack acquisitions.
     */
    private void acquireOrReleasePartialWakeLockIfApplicable() {
        Ln.d("acquireOrReleasePartialWakeLockIfApplicable");

        //acquire wake lock if needed by prefs
        if (GPSTrackingPreference.isKeepCPUAwake(this)) {
            if(!isWakeLockHeld()) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                partialWakeLock.acquire();
            }
        } else {
            releasePartialWakeLock();
        }
    }

    private void releasePartialWakeLock() {
        Ln.d("releasePartialWakeLock");

        //release wake lock if held
        if(isWakeLockHeld()) {
            partialWakeLock.release();
        }
    }

    private void stopForegroundAndStopSelf() {
        Ln.d("stopServiceInternal");

        try {
            // stopForeground(true) removes the notification only when the service was promoted.
            // The explicit cancel also covers older versions, where only notify was called.
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ANDROID_NOTIFICATION_ID);
            stopSelf();
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    private void removeLocationUpdates() {
        Ln.d("removeLocationUpdates");

        if(mGoogleApiClient != null) {
            try {
                // Any failure here, such as an unconnected client, is reported so that onDestroy
                // continues to disconnect.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }

    private int getLocationUpdateIntervalInMillisFromUserSettings() {
        Ln.d("getLocationUpdateIntervalInMillisFromUserSettings");

        int locationUpdateIntervalInMinutes = GPSTrackingPreference.getLocationUpdateIntervalInMinutes(this);
        // Minutes are converted to milliseconds. For example, 5 minutes gives 5 × 60000 = 300000
        // ms.
        int locationUpdateIntervalInMillis = locationUpdateIntervalInMinutes * 60000;

        Ln.d("getLocationUpdateIntervalInMillisFromUserSettings --> locationUpdateIntervalInMillis: %d", locationUpdateIntervalInMillis);
        return locationUpdateIntervalInMillis;
    }

    private void setUpLocationUpdates() {
        Ln.d("setUpLocationUpdates");

        // Create the location request to start receiving updates
        LocationRequest mLocationRequest;
        try {
            mLocationRequest = new LocationRequest();

            //interval of location updates based on user settings
            long locationUpdateIntervalInMillisFromUserSettings = getLocationUpdateIntervalInMillisFromUserSettings();
            mLocationRequest.setInterval(locationUpdateIntervalInMillisFromUserSettings);

            //fastest rate at which updates are handled
            mLocationRequest.setFastestInterval(locationUpdateIntervalInMillisFromUserSettings);

            //set accuracy based on user settings
            String accuracyValueFromUser = GPSTrackingPreference.getAccuracyValue(this);
            Ln.d("setUpLocationUpdates --> accuracyValueFromUser: " + accuracyValueFromUser);
            // Any other accuracy value leaves the request's default priority. A null value throws,
            // is reported, and returns before updates are requested.
            if(accuracyValueFromUser.equals(GPSTrackingPreference.HIGH_ACCURACY_VALUE)) {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else if(accuracyValueFromUser.equals(GPSTrackingPreference.LOW_ACCURACY_VALUE)) {
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }

        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
            return;
        }

        try {
            // This is reached from onConnected, or from buildGoogleApiClient when a client already
            // exists. In that case it may still be connecting, which is why the catch below checks
            // isConnecting.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            // failures to request updates are reported; the service stops unless a connection is still pending
            GeoopApplication.getBugTraker().logAndSendError(e);
            if (mGoogleApiClient == null || !mGoogleApiClient.isConnecting()) {
                stopForegroundAndStopSelf();
            }
        }
    }

    private void setUpWakeLockAndLocationUpdates() {
        Ln.d("setUpWakeLockAndLocationUpdates");

        // The wake lock is settled before the request, so the preference takes effect even if
        // requesting updates fails.
        acquireOrReleasePartialWakeLockIfApplicable();

        setUpLocationUpdates();
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        Ln.d("buildGoogleApiClient");

        try {
            //check if can use location services
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BackgroundTrackingService.this);
            // When Play services are unavailable, nothing is requested and the service stops.
            if (result != ConnectionResult.SUCCESS) {
                GeoopApplication.getBugTraker().logAndSendError(TAG, "Google Play Services Not Available! - code: " + result);
                stopForegroundAndStopSelf();
                return;
            } else if (mGoogleApiClient == null || (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())) {
                // A missing client or an idle one, neither connected nor connecting, is replaced
                // rather than reconnected. Updates are then requested from onConnected, so this
                // branch returns early.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

                mGoogleApiClient.connect();
                return;
            }
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }

        // This is reached when a client is already connected or connecting, or after an exception
        // in the checks above. Either way the wake lock and the request are applied again.
        setUpWakeLockAndLocationUpdates();
    }

    /**
     * This returns null until a fix has been accepted in this process.
     */
    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public static void startUpdateStopService() {
        Ln.d("startUpdateStopService");

        // The application context is used, so this can be called without an activity or a service
        // context.
        Context applicationContext = GeoopApplication.instance();
        Intent serviceIntent = new Intent(applicationContext, BackgroundTrackingService.class);
        serviceIntent.setAction(START_UPDATE_STOP_SERVICE);
        try {
            // Failures to start, such as platform limits on starting services, are only logged,
            // and tracking stays off.
            applicationContext.startService(serviceIntent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void stopService() {
        Ln.d("stopService");

        Context context = GeoopApplication.instance();
        final Intent serviceIntent = new Intent(context, BackgroundTrackingService.class);
        serviceIntent.setAction(STOP_SERVICE);

        // On O and later the service is stopped directly instead of being started with the stop action.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On O and later the stop action is never handled. Stopping goes straight to
            // onDestroy, which releases the wake lock, removes updates and disconnects.
            context.stopService(serviceIntent);
        } else {
            // Below O the action goes through onStartCommand, which calls
            // stopForegroundAndStopSelf. An unauthenticated session is stopped earlier by
            // isAuthenticated.
            context.startService(serviceIntent);
        }
    }
}
