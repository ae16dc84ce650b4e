/*
 * Application subclass that, when the process starts, sets up Firebase, crash logging, image
 * loading, the database factory, sync account settings, server hosts and a connectivity receiver,
 * and then keeps app-wide static state: the instance, database factory, bug tracker, server URLs
 * and foreground flag. After a login, handleAuthenticationPerformed stops any running services and
 * queues initializeBackgroundService on a single-thread executor. That task dispatches the
 * background sync and parts retrieval. Each completed sync cycle posts to the UI thread, which
 * runs permission detection and handleLoginCompleted; a flag lets only the first cycle open the
 * default list. handleLogoutPerformed undoes this, optionally wiping data and accounts. The static
 * helpers read _instance, so they need onCreate to have run first.
 */
package com.jalvatra.geoopmobee.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.newrelic.agent.android.NewRelic;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.analytics.BugTracker;
import com.jalvatra.geoopmobee.analytics.CrashlyticsBugTracker;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory;
import com.jalvatra.geoopmobee.api.v2.service.Api;
import com.jalvatra.geoopmobee.api.v2.service.Background.BackgroundSynchronizationActionSimple;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Clients.RetrieveMissingClientsQuery;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.RetrieveMissingJobsAction;
import com.jalvatra.geoopmobee.api.v2.service.Parts.RetrievePartsAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.api.v2.service.authentication.LogoutCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.permissions.DetectPermissionsChangedAction;
import com.jalvatra.geoopmobee.jobs.JobsFilter;
import com.jalvatra.geoopmobee.preferences.CacheAndSyncPreference;
import com.jalvatra.geoopmobee.preferences.DeveloperPreference;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.CustomUILDownloader;
import com.jalvatra.geoopmobee.utils.SharedPrefUtils;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.UIUtil;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.base.AbstractInstant;

import roboguice.util.Ln;

import timber.log.Timber;

public class GeoopApplication extends MultiDexApplication {
    /**
     * The three server roles that getUrl resolves; setHttpServer also matches the developer
     * endpoint setting against these names.
     */
    public enum SERVERS {
        WWW, API, LOGIN
    }

    /**
     * This method only removes cached data that is less usable for the
     * application helping to keep db light.
     */
    public static void cleanUpTemporaryData() {
        // The deletes run on a new thread so they don't block onCreate, which calls this method at
        // startup.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Dao dao = dbFactory.getVisitsRepository();
                    AbstractInstant cacheOffset = Utils.getCacheOffset();
                    // Visits whose endTime falls before the cache offset are the ones removed.
                    Date past = cacheOffset != null ? cacheOffset.toDate() : null;
                    QueryBuilder qb = dao.queryBuilder();
                    qb.where().lt("endTime", past);
                    PreparedQuery query = qb.prepare();
                    // Matching rows are loaded first and then deleted as one batch through the
                    // same DAO.
                    List results = dao.query(query);
                    dao.delete(results);

                    // Orphan cleanup: first recent-job rows whose job no longer exists, then
                    // metadata rows that no job references.
                    dbFactory.getRecentJobsRepository().executeRawNoArgs("DELETE FROM recent_jobs WHERE jobid NOT IN (SELECT id FROM jobs);");
                    dbFactory.getJobMetadataRepository().executeRawNoArgs("DELETE FROM job_metadata WHERE _id NOT IN (SELECT metadata_id FROM jobs);");
                } catch (Exception ex) {
                    // An exception here skips every step after it, so a failed visit delete also
                    // skips both orphan deletes; the error is only logged.
                    Ln.w(ex);
                }
            }
        }).start();
    }

    /**
     * Returns the tracker that onCreate sets, so it is null until onCreate has run.
     */
    public static BugTracker getBugTraker() {
        return mBugTracker;
    }

    /**
     * The history is kept as one string under "username_history" and split by Utils.getArray;
     * retainUsername writes it.
     */
    public static List<String> getRetainedUsernames() {
        String set = Preferences.getString("username_history", _instance, null);
        return Utils.getArray(set);
    }

    /**
     * Returns the value that setHttpServer last assigned, which is null before its first call.
     */
    public static String getUrl(SERVERS i) {
        switch (i) {
            case API:
                return urlAPI;
            case WWW:
                return urlWWW;
            case LOGIN:
                return urlLogin;
            default:
                return urlWWW;
        }
    }

    /**
     * For example, SDK 30, version code 120 and language "en" give "GeoOPClient/2.0
     * (android;30;120;en)". onCreate stores the result in WebApi.USER_AGENT.
     */
    public static String getUserAgent() {
        StringBuilder builder = new StringBuilder();
        builder.append("GeoOPClient/2.0 (android;");
        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        builder.append(sdk);
        builder.append(";").append(Utils.getVersionCode()).append(";");
        builder.append(Locale.getDefault().getLanguage()).append(")");
        return builder.toString();
    }

    /**
     * A single flag shared by all activities. A pause of one activity followed by the resume of
     * the next leaves it true.
     */
    private static boolean _foreground;

    /**
     * Runs only when the flag is false and a background service exists. stopBackgroundService
     * clears the flag, so each new login session gets exactly one pass.
     */
    private void handleLoginCompleted(final Activity activity,
                                      boolean invokedFromRegister) {
        // can be called more than once; only the first call after login proceeds.
        if (_hasPerformedLogin || _backgroundService == null)
            return;
        else
            _hasPerformedLogin = true;
        Preferences.setBoolean("defaults_loaded", activity, true);
        boolean isJobList = Preferences.getBoolean(
                activity.getString(R.string.keyJobListDefault), activity, false);
        Uri defaultUri;
        // The preference chooses the job list; when it is unset, the default false picks the visit
        // list.
        defaultUri = isJobList ? DefaultContract.Job.CONTENT_URI
                : DefaultContract.Visit.CONTENT_URI;
        String category = UIUtil.getIntentCategory(activity);
        // In the registration flow the current screen is kept. Otherwise the default list opens as
        // a VIEW intent with the category from UIUtil, and the calling activity finishes.
        if (!invokedFromRegister) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(category);
            i.setData(defaultUri);
            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Static entry point. It works through _instance, so it can be called without an activity;
     * removeAccount passes null.
     */
    public static void handleLogoutPerformed(Activity context,
                                             boolean removeAccount) {
        _instance.stopBackgroundService();
        // Saves the removeAccount choice under "wipe_password".
        Preferences.setBoolean("wipe_password", _instance, removeAccount);
        String username = "";
        String password = "";
        // The credentials are read before a full wipe clears the session below, so the logout
        // action still receives them. If reading fails, empty strings are sent and the error is
        // reported.
        try {
            LoggedUser loggedUser = GeoopSession.getInstance().getLoggedUser();
            username = loggedUser.getUsername();
            password = loggedUser.getPassword();
        } catch (Exception ex) {
            mBugTracker.logAndSendError(ex);
        }

        BackgroundTrackingService.stopService();

        // A full wipe resets the jobs filter, cached permissions, all tables, the session, the
        // service queue, image caches and the first-sync flag, and removes every account of the
        // app's type.
        if (removeAccount) {
            JobsFilter.reset();
            lastKnownPermissions = null;
            dbFactory.clearAllTables();
            GeoopSession.setInstance(null);
            SharedPrefUtils.saveData(instance(), "has_limit_records", false);
            ServiceManager.clearQueue();
            UILUtils.clearAllCaches(instance());
            Preferences.setBoolean(instance().getString(R.string.key_sync_first_time_default), instance(), true);
            AccountManager manager = AccountManager.get(_instance);
            if (manager != null) {
                Account[] accounts = manager.getAccountsByType(_instance.getString(R.string.geoop_account_type));
                if (accounts.length > 0) for (Account a : accounts)
                    manager.removeAccount(a, null, null);
            }

        }

        // The logout action is dispatched in both cases, after the local cleanup.
        LogoutCommandAction service = new LogoutCommandAction(username, password);
        service.dispatchAction();

        if (context!=null) {
            context.finish();
        }


    }

    /**
     * Posted to the UI thread because completion callbacks may arrive on a worker thread and
     * handleLoginCompleted starts an activity.
     */
    private void handleNetworkServiceCompleted(final Activity activity, final boolean invokedFromRegister) {
        Utils.postOnUI(new Runnable() {
            @Override
            public void run() {
                // Permission detection runs on every call, even when handleLoginCompleted then
                // returns early at its guard.
                runDetectPermissionsServiceOnce();
                handleLoginCompleted(activity, invokedFromRegister);
            }
        });
    }

    private void initializeBackgroundService(final Activity activity, final boolean initialize, final boolean invokedFromRegister) {
        // Runs on the shared single-thread executor, so the caller returns at once.
        Callable<Void> run = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Tasks run one at a time, so a service created by an earlier task is stopped here.
                stopBackgroundService();
                // Resets the jobs filter to 0 before the first sync of the new session.
                JobsFilter.getInstance().setShowJobsFor(0);
                _backgroundService = new BackgroundSynchronizationActionSimple(GeoopApplication.this);
                _backgroundService.setOnExtraThread(initialize);
                _backgroundService
                        .setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                            @Override
                            public void onBaseActionCompleted(BaseAction bs,
                                                              BaseActionResult result) {
                                Ln.d("Background Service Cycle Completed");
                                try {
                                    // Cycles after the first one run with the extra-thread setting
                                    // on, whatever value initialize set.
                                    _backgroundService.setOnExtraThread(true);
                                    // Every completed cycle arrives here; only the first passes
                                    // the login guard in handleLoginCompleted.
                                    handleNetworkServiceCompleted(activity, invokedFromRegister);
                                } catch (Exception ex) {
                                    Ln.e("Background error " + ex.toString());
                                }
                            }

                        });
                _backgroundService.dispatchAction();

                // Parts retrieval is dispatched alongside the sync and clears its own field on
                // completion; stopBackgroundService does not stop it.
                _partsService = new RetrievePartsAction();

                _partsService.setOnExtraThread(false);
                _partsService
                        .setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                            @Override
                            public void onBaseActionCompleted(BaseAction result,
                                                              BaseActionResult result2) {
                                Ln.d("onBaseActionCompleted");
                                _partsService = null;
                            }
                        });
                _partsService.dispatchAction();

                // For a background start, login completes without waiting for the first cycle;
                // that cycle's later completion then stops at the guard.
                if (initialize) {
                    handleNetworkServiceCompleted(activity, invokedFromRegister);
                }
                return null;
            }
        };

        // The executor has one thread, so queued initializations run one after another in
        // submission order.
        ExecutorService executor = _backgroundExecutor;
        executor.submit(run);
    }

    public static GeoopApplication instance() {
        return _instance;
    }

    public static boolean isBackground() {
        return !_foreground;
    }

    /**
     * The demo flag is kept in preferences, so it survives restarts until setDemoMode changes it.
     */
    public static boolean isDemoMode() {
        return Preferences.getBoolean("demo_mode", _instance, false);
    }

    public static boolean isForeground() {
        return _foreground;
    }

    /**
     * When checking current connectivity, it's important to understand that a
     * connection may come and go unexpectedly. An app should not simply check
     * connectivity once and assume it can perform network operations for the
     * remainder of the lifetime of an Activity. The number of transitions
     * between connectivity and non-connectivity for a given device throughout
     * the normal course of daily usage is surprisingly high. Therefore, apps
     * should always check for connectivity before attempting any network
     * operations.
     */
    public static boolean isNetworkAvailable() {
        // Reads the active network at call time; a null result counts as unavailable.
        ConnectivityManager cm = (ConnectivityManager) _instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo a = cm.getActiveNetworkInfo();
        boolean b = (a != null && a.isConnected());
        return b;
    }

    public static void onActivityPaused() {
        _foreground = false;
    }

    public static void onActivityResumed() {
        _foreground = true;
    }

    /**
     * Registered once in onCreate and kept for the life of the process.
     */
    private void registerNetworkStateChangeListener() {
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
    }

    /**
     * Posted to the UI thread because it may show an alert and start an activity.
     */
    public static void removeAccount(final boolean logOut) {
        Utils.postOnUI(new Runnable() {

            @Override
            public void run() {
                final Activity current = _instance.getCurrentActivity();
                // The alert appears only when logOut is true and an activity is on screen. The
                // wipe below runs at once and does not wait for the user to dismiss it.
                if (logOut && current != null) {
                    Utils.alert(
                            current,
                            isDemoMode() ? "Demo account expired. Please start new session"
                                    : "Username or Password no longer valid. Please login again",
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(current,
                                            LandActivity.class);
                                    // CLEAR_TOP so the landing screen replaces the activities
                                    // above it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    current.startActivity(intent);
                                    current.finish();
                                }
                            });
                }
                // Always a full wipe with no activity to finish.
                handleLogoutPerformed(null, true);

            }
        });
    }

    /**
     * Duplicates are skipped. For example, history a,b plus b stays a,b, while plus c it becomes
     * a,b,c, rewritten through Utils.toCommaSeparated.
     */
    public static void retainUsername(String username) {
        String array = Preferences.getString("username_history", _instance,
                null);
        ArrayList<String> as = Utils.getArray(array);
        if (!as.contains(username))
            as.add(username);
        String history = Utils.toCommaSeparated(as);
        Preferences.setString("username_history", _instance, history);
    }

    /**
     * Creates and dispatches a new action on every call, and handleNetworkServiceCompleted calls
     * this after each completed sync cycle.
     */
    private void runDetectPermissionsServiceOnce() {
        BaseAction detectPermissionsAction = new DetectPermissionsChangedAction();
        detectPermissionsAction.setOnExtraThread(false);
        detectPermissionsAction.dispatchAction();
    }

    public static void setBugTracker(BugTracker bugTracker) {
        GeoopApplication.mBugTracker = bugTracker;
    }

    public static void setDemoMode(boolean demo) {
        Preferences.setBoolean("demo_mode", _instance, demo);
    }

    /**
     * Asynchronous. The token is saved under FCM_TOKEN only on success; a failure is logged and
     * the previously stored value is left as it is.
     */
    private void setFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Ln.w(task.getException(), "Fetching FCM registration token failed");
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    Preferences.setString(UserPreferencesContract.FCM_TOKEN, _instance, token);
                });
    }

    public static void setHttpServer(SharedPreferences prefs) {
        // The production hosts, assigned on every call; the developer's test server below may replace them.
        urlWWW = "https://console.fieldapp.example/";


        urlAPI = "https://api.fieldapp.example";
        urlLogin = "https://login.fieldapp.example";

        // The developer's test server: the address its branch setting holds replaces the hosts that
        // its endpoint setting names (WWW, API, LOGIN; all of them when empty). WWW keeps its
        // trailing slash.
        String address = prefs.getString(DeveloperPreference.KEY_SERVER_BRANCH_SETTINGS, "");
        // The override applies only when the server setting equals TEST_INDEX as a string and the
        // address is non-empty. Trailing slashes are stripped, so an address ending in two slashes
        // loses both. The endpoint setting is uppercased and substring-matched: "api,login"
        // replaces API and LOGIN and leaves WWW on production.
        if (String.valueOf(DeveloperPreference.TEST_INDEX).equals(prefs.getString(DeveloperPreference.KEY_SERVER_SETTINGS, null))
                && !TextUtils.isEmpty(address)) {
            address = address.replaceAll("/+$", "");
            String endpoints = prefs.getString(DeveloperPreference.KEY_SERVER_ENDPOINT_TO_APPLY_BRANCH, "").toUpperCase();
            if (endpoints.isEmpty() || endpoints.contains(SERVERS.WWW.name())) urlWWW = address + "/";
            if (endpoints.isEmpty() || endpoints.contains(SERVERS.API.name())) urlAPI = address;
            if (endpoints.isEmpty() || endpoints.contains(SERVERS.LOGIN.name())) urlLogin = address;
        }


        // Pushes the new API host into the session's existing service, if there is one.
        Api service = GeoopSession.getApiService();
        if (service != null) {
            service.setUrl(getUrl(SERVERS.API));
        }
        Ln.d("Login Server Address: " + getUrl(SERVERS.LOGIN));
        Ln.d("Api Server Address: " + getUrl(SERVERS.API));
        Ln.d("WWW Server Address: " + getUrl(SERVERS.WWW));
    }

    /**
     * Needs the "username" preference to build the account. With auto sync on, which is the
     * default, the account becomes syncable and syncs automatically. With it off, only syncable is
     * set to 0 and the automatic-sync flag is left untouched.
     */
    public static void setSync() {
        try {
            String account = Preferences.getString("username", _instance, null);
            if (account != null) {
                String type = _instance.getString(R.string.geoop_account_type);
                Account mAccount = new Account(account, type);
                String authority = _instance.getString(R.string.app_coredata);
                boolean autoSync = Preferences.getBoolean(CacheAndSyncPreference.SYNC, _instance, true);
                if (autoSync) {
                    ContentResolver.setIsSyncable(mAccount, authority, 1);
                    ContentResolver.setSyncAutomatically(mAccount, authority, true);
                } else {
                    ContentResolver.setIsSyncable(mAccount, authority, 0);
                }
            } else {
                Ln.e("Username was not found. To create an account, the account name must be valid.");
            }
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Stops the sync service and both missing-data actions and clears their fields. It also resets
     * the login flag, so the next completed cycle can finish login again.
     */
    private void stopBackgroundService() {
        if (_backgroundService != null) {
            _backgroundService.stop();
            _backgroundService = null;
        }

        if (_missingJobsService != null) {
            _missingJobsService.stop();
            _missingJobsService = null;
        }

        if (_missingClientsQuery != null) {
            _missingClientsQuery.stop();
            _missingClientsQuery = null;
        }

        _hasPerformedLogin = false;
    }

    /**
     * Removes handler for network state changes.
     */
    private void unregisterNetworkStateChangeListener() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // only logged here.
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException ex) {
            Ln.e(ex);
        }
    }

    public static final int RESULT_OK = 0;
    public static final String ACCOUNT = "Developer";
    public static final String ACCOUNT_TYPE = "developer.geoop.com";
    public static final String AUTHORITY = "com.jalvatra.geoopmobee.developer.provider";
    public static String BUILD_PHASE = "";
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.jalvatra.geoopmobee.service";
    public static final String BUILD_RELEASE = "";
    public static final String BUILD_BETA = "build_125";
    /**
     * Evaluated once when the class loads, so later writes to the non-final BUILD_PHASE do not
     * change it. With the values shown, the empty phase does not match BUILD_BETA, so DEBUG is
     * false.
     */
    public static final boolean DEBUG = BUILD_PHASE
            .equalsIgnoreCase(BUILD_BETA);
    private BackgroundSynchronizationActionSimple _backgroundService;
    private RetrieveMissingJobsAction _missingJobsService;
    private RetrieveMissingClientsQuery _missingClientsQuery;
    private RetrievePartsAction _partsService;
    /**
     * Serializes initializeBackgroundService tasks so two sessions' setup never overlaps.
     */
    private final ExecutorService _backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Assigned in onCreate; every static helper reads it.
     */
    private static GeoopApplication _instance;
    private FragmentActivity mCurrentActivity = null;
    private boolean _hasPerformedLogin;
    // Database.
    public static DefaultFactory dbFactory;
    /**
     * Cleared on a full logout so permissions are compared from scratch in the next session.
     */
    public static String lastKnownPermissions;
    private static String urlAPI;
    private static String urlLogin;
    private static String urlWWW;
    private static BugTracker mBugTracker;
    /**
     * On each connectivity change it puts the current BaseActivity into offline mode and notifies
     * ServiceManager. If a session is authenticated and the network is up, it also requests an
     * immediate sync.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCurrentActivity instanceof BaseActivity)
                ((BaseActivity) mCurrentActivity).setOfflineMode();
            ServiceManager.onNetworkStateChanged();
            GeoopSession session = GeoopSession.getInstance();
            if (session != null && session.isAuthenticated()) {
                if (isNetworkAvailable()) {
                    requestImmediateBackgroundSync();
                }
            }
        }
    };

    /**
     * Called only when DEBUG is on. If the account can't be added, the existing one is returned
     * only when exactly one of this type exists; zero or several give null.
     */
    public Account createSyncAccount() {
        // Create the account type and default account
        Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) this
                .getSystemService(ACCOUNT_SERVICE);
        /*
         * Add the account and account type, no password or user data If
         * successful, return the Account object, otherwise report an error.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            /*
             * If you don't set android:syncable="true" in in your <provider>
             * element in the manifest, then call context.setIsSyncable(account,
             * AUTHORITY, 1) here.
             */
            return newAccount;
        } else {
            /*
             * The account exists or some other error occurred. Log this,
             * report it, or handle it internally.
             */
            Account[] accounts = accountManager
                    .getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length == 1)
                return accounts[0];
            else
                return null;

        }
    }

    public FragmentActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * The null check comes first. Services are stopped here on the caller's thread, and again
     * inside the queued task.
     */
    public void handleAuthenticationPerformed(Activity activity,
                                              boolean backgroundStart, boolean invokedFromRegister) {
        if (activity == null)
            throw new IllegalArgumentException(
                    "Invalid argument: activity. The activity parameter must not be null.");
        {
            // Ensures multiple background services cannot be run even if there
            // are multiple login attempts
            stopBackgroundService();
            initializeBackgroundService(activity, backgroundStart,
                    invokedFromRegister);
        }
    }

    /**
     * Channels exist only from API 26; below that nothing is created. Two channels are made: the
     * service channel with the constant id and the download channel with an id from resources.
     */
    public void initChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel
                    (new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE,
                            "App Service",
                            NotificationManager.IMPORTANCE_DEFAULT));
            mNotificationManager.createNotificationChannel
                    (new NotificationChannel(getResources()
                            .getString(R.string.notification_channel_id),
                            "Download Info",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized before the Crashlytics tree is planted, because that tree calls
        // FirebaseCrashlytics on every log.
        FirebaseApp.initializeApp(this);
        Timber.plant(new CrashReportingTree());
        initChannel();
        // Set after initChannel, which uses this directly. Every static helper called later in
        // this method needs it.
        _instance = this;
        _hasPerformedLogin = false;
        WebApi.USER_AGENT = getUserAgent();
        // Raw offset in seconds, ignoring daylight saving: a UTC+10 zone gives 36000000 ms / 1000,
        // that is "36000".
        WebApi.TIMEZONE = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        WebApi.KEEP_ALIVE = true;

        // Images are cached on disk but not in memory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new CustomUILDownloader(this)) // customized
                .build();
        ImageLoader.getInstance().init(config);
        setBugTracker(new CrashlyticsBugTracker(this));
        // Ln logs from WARN upward unless DEBUG raises it to VERBOSE.
        Ln.Config config1 = Ln.getConfig();
        config1.setLoggingLevel(Log.WARN);

        if (DEBUG) {
            config1.setLoggingLevel(Log.VERBOSE);
            createSyncAccount();
        }


        // With readAgain false, the XML defaults are written only if they have never been applied,
        // so the user's saved values are kept.
        PreferenceManager.setDefaultValues(_instance,
                R.xml.geoop_prefrences, false);

        // The factory must exist before cleanUpTemporaryData, whose thread reads dbFactory.
        dbFactory = new DefaultFactory(this);
        setSync();
        cleanUpTemporaryData();
        // Server hosts come from the saved developer settings before any request is made.
        setHttpServer(PreferenceManager.getDefaultSharedPreferences(_instance));
        Preferences.setString("geoop_support_url", instance(), "https://support.fieldapp.example/");
        registerNetworkStateChangeListener();
        setFCMToken();
    }

    public void requestImmediateBackgroundSync() {
        requestImmediateBackgroundSync(false);
    }

    public void setCurrentActivity(FragmentActivity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Creates the service lazily when none exists, for example after a logout has stopped it.
     */
    public void syncVisitsAction() {
        if (_backgroundService == null) {
            _backgroundService = new BackgroundSynchronizationActionSimple(this);
        }
        _backgroundService.syncVisitsAction();
    }

    /**
     * Same lazy creation; forced is passed straight to startImmediately.
     */
    public void requestImmediateBackgroundSync(boolean forced) {
        if (_backgroundService == null)
            _backgroundService = new BackgroundSynchronizationActionSimple(this);
        _backgroundService.startImmediately(forced);
    }

    /**
     * Timber tree that sends INFO and higher logs to Crashlytics and also reports Exceptions to
     * NewRelic. Its constructor is private, so only the enclosing class creates it, as onCreate
     * does.
     */
    public static class CrashReportingTree extends Timber.Tree {
        private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
        private static final String CRASHLYTICS_KEY_TAG = "tag";
        private static final String CRASHLYTICS_KEY_MESSAGE = "message";

        private CrashReportingTree() {
        }

        @Override
        public void log(int priority, String tag, @NonNull String message, Throwable t) {
            // VERBOSE and DEBUG are dropped; INFO and everything above pass.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // The custom keys are overwritten on each log, so a crash report carries the last
            // logged priority, tag and message.
            crashlytics.setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority);
            crashlytics.setCustomKey(CRASHLYTICS_KEY_TAG, tag);
            crashlytics.setCustomKey(CRASHLYTICS_KEY_MESSAGE, message);
            crashlytics.log(message);
            if (t != null) {
                crashlytics.recordException(t);
                if (t instanceof Exception) {
                    try {
                        // An OutOfMemoryError from NewRelic is caught and logged through Timber.
                        // That call re-enters this tree at WARN with no throwable, so it cannot
                        // recurse.
                        NewRelic.recordHandledException((Exception) t);
                    } catch (OutOfMemoryError e) {
                        Timber.w("NewRelic: Unable to record exception: " + e.getMessage());
                    }
                }
            }
        }
    }
}
