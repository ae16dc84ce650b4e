/*
 * Keeps process-wide static state for the signed-in user: the first account of the app's account
 * type, an Api client built from the access token stored in that account's "token" user data, and
 * a singleton session that holds the logged-in user. Legacy username and password entries in
 * default shared preferences are moved into the account manager before accounts are looked up in
 * getInstance, loadSession and the fallback path of getApiService. loadSession decodes the token,
 * builds the Api client and runs an authentication action before it reports to one stored
 * listener. getInstance and loadSession also turn on automatic sync for the account.
 */
package com.jalvatra.geoopmobee.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.service.Api;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.authentication.AuthenticationCommandAction;
import com.jalvatra.geoopmobee.login.models.TokenInfo;

import java.io.IOException;

import roboguice.util.Ln;

import timber.log.Timber;

/**
 * Instances carry only the logged-in user; the account, client, singleton and listener are static
 * and shared across the process.
 */
public class GeoopSession {

    /**
     * Singleton returned by getInstance. setInstance replaces it, and loadSession installs a fresh
     * unauthenticated session before authentication runs.
     */
    private static GeoopSession geoopSession;

    /**
     * Cached first account of the app's account type, filled by getInstance, loadSession,
     * getApiService or getGeoOPAccount.
     */
    private static Account sGeoopAccount;

    /**
     * Api client built from the stored access token; it stays null until loadSession,
     * createApiServiceInstance or setApiService sets it.
     */
    private static Api sApiService;

    private LoggedUser loggedUser;


    /**
     * When no session is cached, this returns null if there is no account manager or no account.
     * Otherwise it runs an AuthenticationCommandAction with the stored name and password and its
     * extra-thread option off, then returns the static instance, which this method never assigns
     * itself.
     */
    public static synchronized GeoopSession getInstance() {

        if (geoopSession == null) {
            Context context = GeoopApplication.instance();
            AccountManager am = AccountManager.get(context);
            if (am == null) {
                return null;
            }
            migrateAccountInfoForLegacySupport(context, am);

            Account[] accounts = am.getAccountsByType(context.getString(R.string.geoop_account_type));

            // With no account of this type there is nothing to authenticate, so callers get null
            // and have to handle it.
            if (accounts.length <= 0) {
                return null;
            }
            sGeoopAccount = accounts[0];
            checkSyncStatus(context, sGeoopAccount);

            final String userName = sGeoopAccount.name;
            final String password = am.getPassword(sGeoopAccount);
            AuthenticationCommandAction action = new AuthenticationCommandAction(userName, password, true);
            action.setOnExtraThread(false);
            action.start();
        }
        return geoopSession;
    }

    /**
     * Turns on automatic sync and marks the account syncable for the core-data authority only when
     * auto-sync is off, so repeated calls do nothing.
     */
    private static void checkSyncStatus(Context context, Account newAccount) {
        final String authority = context.getString(R.string.app_coredata);
        if (!ContentResolver.getSyncAutomatically(newAccount, authority)) {
            ContentResolver.setSyncAutomatically(newAccount, authority, true);
            ContentResolver.setIsSyncable(newAccount, authority, 1);
        }
    }


    /**
     * Returns -1 when there is no session, it is not authenticated or it has no user. Because
     * getInstance may authenticate, this call can start a login action.
     */
    public static long getUserId() {
        GeoopSession session = getInstance();
        if (session != null && session.isAuthenticated() && session.getLoggedUser() != null) {
            return session.getLoggedUser().getId();
        } else {
            return -1;
        }
    }


    public static void setInstance(GeoopSession instance) {
        geoopSession = instance;
    }

    /**
     * One listener is shared by all loadSession calls and each call replaces it, so notifyListener
     * reaches the most recent caller; it must be set before notifyListener runs.
     */
    private static OnSessionLoadedListener mListener;

    private static void notifyListener(boolean result) {
        mListener.onSessionLoaded(result);
    }

    /**
     * Each failure path reports false and returns: no account manager, no account, no stored
     * token, or a token that can't be read or isn't valid.
     */
    public static void loadSession(OnSessionLoadedListener listener) {
        mListener = listener;
        Context context = GeoopApplication.instance();
        AccountManager am = AccountManager.get(context);
        if (am == null) {
            notifyListener(false);
            return;
        }
        migrateAccountInfoForLegacySupport(context, am);

        Account[] accounts = am.getAccountsByType(context.getString(R.string.geoop_account_type));
        if (accounts.length == 0) {
            notifyListener(false);
            return;
        }
        sGeoopAccount = accounts[0];
        String serializedTokenInfo = am.getUserData(sGeoopAccount, "token");

        if (serializedTokenInfo == null) {
            // An account with no token data is removed before false is reported, so later lookups
            // won't find it.
            am.removeAccount(sGeoopAccount, null, null);
            notifyListener(false);
            return;
        }

        // Unlike createApiServiceInstance, this mapper keeps Jackson's default of failing on
        // unknown properties, so extra fields in the stored token reach the catch and end as
        // false.
        ObjectMapper mapper = new ObjectMapper();
        TokenInfo ti = null;
        try {
            ti = mapper.readValue(serializedTokenInfo, TokenInfo.class);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        if (ti == null) {
            notifyListener(false);
            return;
        }
        if (!ti.isAccessTokenValid()) {
            notifyListener(false);
            return;
        }
        // A valid token replaces any earlier Api client before authentication starts.
        sApiService = new Api(ti.getAccessToken(), GeoopApplication.getUrl(GeoopApplication.SERVERS.API));
        checkSyncStatus(context, sGeoopAccount);
        final String userName = sGeoopAccount.name;
        final String password = am.getPassword(sGeoopAccount);
        BaseAction action = new AuthenticationCommandAction(userName, password);
        // A session that is already authenticated reports true at once; the action is still
        // dispatched below, but without a completion listener.
        if (geoopSession != null && geoopSession.isAuthenticated()) {
            notifyListener(true);
        } else {
            // A fresh session is installed first, and it is cleared again if it still has no
            // logged user when the action completes. The listener gets true in both cases, so
            // callers check the session to see whether login worked.
            setInstance(new GeoopSession());
            action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                @Override
                public void onBaseActionCompleted(BaseAction action, BaseActionResult result) {
                    if (!geoopSession.isAuthenticated()) {
                        setInstance(null);
                    }
                    notifyListener(true);
                }
            });
        }
        action.dispatchAction();
    }


    /**
     * Builds the client lazily. When the account manager and the cached or looked-up account both
     * exist, they are used directly. Otherwise it creates the sync account if the manager is
     * missing, migrates legacy credentials and takes the first account. It can still return null
     * when no account or token is found.
     */
    public static Api getApiService() {
        if (sApiService == null) {
            AccountManager am = AccountManager.get(GeoopApplication.instance());
            Account account = getGeoOPAccount();
            Timber.i("am != null = " + (am != null) + "/ account != null = " + (account != null));
            if (am == null || account == null) {
                if (am == null) {
                    GeoopApplication.instance().createSyncAccount();
                    am = AccountManager.get(GeoopApplication.instance());
                }
                Timber.i("newAm != null = " + (am != null));
                migrateAccountInfoForLegacySupport(GeoopApplication.instance(), am);
                Account[] accounts = am.getAccountsByType(GeoopApplication.instance().getString(R.string.geoop_account_type));
                Timber.i("accounts.length > 0 = " + (accounts.length > 0));
                if (accounts.length > 0) {
                    sGeoopAccount = accounts[0];
                    createApiServiceInstance(am, accounts[0]);
                }
            } else {
                createApiServiceInstance(am, account);
            }
        }
        return sApiService;
    }

    /**
     * Leaves sApiService unchanged when the token data is missing or fails to parse; unknown JSON
     * fields are ignored here.
     */
    private static void createApiServiceInstance(AccountManager am, Account account) {
        String serializedTokenInfo = am.getUserData(account, "token");
        if (serializedTokenInfo == null) {
            Timber.i("createApiServiceInstance = no token");
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        TokenInfo ti = null;
        try {
            ti = mapper.readValue(serializedTokenInfo, TokenInfo.class);
        } catch (IOException e) {
            Ln.e(e);
            Timber.i("createApiServiceInstance = " + e.getMessage());
            return;
        } finally {
            Timber.i("ti != null = " + (ti != null));
        }

        if (ti != null)
            sApiService = new Api(ti.getAccessToken(), GeoopApplication.getUrl(GeoopApplication.SERVERS.API));
    }


    /**
     * Looks up the first account of the app's type when none is cached. When none exists it caches
     * null, so the next call looks again.
     */
    public static Account getGeoOPAccount() {
        // an account added by a login in this process is known from the account manager
        if (sGeoopAccount == null) {
            Context c = GeoopApplication.instance();
            Account[] accounts = AccountManager.get(c).getAccountsByType(c.getString(R.string.geoop_account_type));
            sGeoopAccount = accounts.length > 0 ? accounts[0] : null;
        }
        return sGeoopAccount;
    }

    public static void setApiService(Api apiService) {
        GeoopSession.sApiService = apiService;
    }

    /**
     * Moves credentials stored under lusername and lpassword in default shared preferences into a
     * new account, then blanks both keys so the move happens only once. Nothing happens when the
     * stored password is empty or missing; an empty stored name gives an account with an empty
     * name.
     */
    private static void migrateAccountInfoForLegacySupport(Context context, AccountManager am) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoopApplication.instance());
        final String lPassword = prefs.getString("lpassword", null);
        if (!TextUtils.isEmpty(lPassword)) {
            final String lUsername = prefs.getString("lusername", "");
            Account newAccount = new Account(lUsername, context.getString(R.string.geoop_account_type));
            am.addAccountExplicitly(newAccount, lPassword, null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lpassword", null);
            editor.putString("lusername", null);
            editor.commit();
        }
    }


    /**
     * Authenticated means only that a logged user has been set; token validity isn't checked here.
     */
    public boolean isAuthenticated() {
        return this.loggedUser != null;
    }

    public LoggedUser getLoggedUser() {
        return loggedUser;
    }

    public void setLoggedUser(LoggedUser loggedUser) {
        this.loggedUser = loggedUser;
    }



    /**
     * Needs getApiService to return a client, which requires an account with a readable stored
     * token.
     */
    public String getToken() {
        return getApiService().getToken();
    }

    /**
     * Gets the outcome of loadSession: false when no usable account or token exists, true once
     * authentication has finished or a session was already authenticated.
     */
    public interface OnSessionLoadedListener {
        void onSessionLoaded(boolean result);
    }

}
