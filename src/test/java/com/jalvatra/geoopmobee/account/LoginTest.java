/*
 * Covers two ways into login. In the first, a seeded user signs in from the landing screen,
 * reaches the main screen, leaves one account and syncs four jobs into the local database. In the
 * second, the system asks the app's account authenticator to add an account and must get back an
 * intent for the landing screen. Two helpers read state outside the UI: the number of accounts of
 * the app's type and the row count of the jobs repository.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.services.GeoopSyncService;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An account job, from the landing screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static int accounts() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return AccountManager.get(c).getAccountsByType(c.getString(R.string.geoop_account_type)).length;
    }

    /**
     * The checked SQLException is wrapped as an AssertionError so that the count can be used
     * inside an await condition lambda, which cannot throw checked exceptions.
     */
    private static long jobs() {
        try {
            return GeoopApplication.dbFactory.getJobsRepository().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void seededUserLogsInSyncsAndReachesTheMainScreen() throws Exception {
        AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            Intent main = AppDriver.login(c.get(), "ann@harbour.example", "ann-secret-1");
            assertEquals(MainActivity.class.getName(), AppDriver.target(main));
            assertEquals(1, accounts());
            // The test expects the first sync to bring exactly four jobs; the count is polled
            // because it is reached after login returns.
            AppDriver.await("the first sync", 10000, () -> jobs() == 4);
        }
    }

    @Test
    public void anAccountAddedFromTheSystemSettingsOpensTheLogin() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // the system binds the app's authenticator for its account type and asks it to add one
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        // The authenticator binder comes from the sync service's onBind for the authenticator
        // action, so the same service class answers both for syncing and for account
        // authentication.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(GeoopSyncService.class, bind).create().get().onBind(bind));
        // The one-element array lets the anonymous callback hand its result back to the test,
        // since inner classes can capture only effectively final locals.
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Any error reported by the authenticator fails the test at once.
                throw new AssertionError(message);
            }
        }, app.getString(R.string.geoop_account_type), null, null, new Bundle());
        // The add-account reply carries the login screen under KEY_INTENT, which is how the
        // account manager asks its caller to start an activity.
        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LandActivity.class.getName(), login.getComponent().getClassName());
    }
}
