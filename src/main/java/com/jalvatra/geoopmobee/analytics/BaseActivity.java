/*
 * Base for the app's activities: while resumed, it registers itself as the application's current
 * activity and as the notification delegate, and undoes both on pause and destroy. On each resume
 * it sends the user to the login screen when the device holds no account of the app's type, and it
 * shows or hides a bottom offline banner from the network state. On start it asks for fine and
 * coarse location, and a granted permission restarts the background tracking update service.
 * mMyApp is set in onCreate and used by every later lifecycle step.
 */
package com.jalvatra.geoopmobee.analytics;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;

public class BaseActivity extends RoboSherlockFragmentActivity implements
        View.OnTouchListener, PermissionsListner.IPermissionsListner {

    private GeoopApplication mMyApp;
    private View mOfflineView;

    /**
     * Clears the application's current activity only when it still points at this one, so a later
     * activity that has already registered itself is not wiped when this one pauses or is
     * destroyed afterwards.
     */
    private void clearReferences() {
        FragmentActivity currActivity = mMyApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            mMyApp.setCurrentActivity(null);
    }
    /**
     * Converts an intent into a {@link Bundle} suitable for use as fragment
     * arguments.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            // The intent's data URI is stored under the reserved "_uri" key, which fragments built
            // from these arguments resolve themselves; a null intent yields an empty bundle.
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    private void showLogin() {
        Intent i = new Intent(this, LandActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from the login screen
        // cannot return here; finish() also closes this activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the voice recognition request code is handled here; results for every other code go
        // to the superclass.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {

            ArrayList<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {

            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is cast to GeoopApplication here, and onResume, onPause and
        // onDestroy all rely on this field being set.
        mMyApp = (GeoopApplication) this.getApplicationContext();

    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        GeoopApplication.onActivityPaused();
        BackgroundTrackingService.startUpdateStopService();
        GopNotificationManager.removeNotificationDelegate(this);
        clearReferences();

    }

    @Override
    public void onResume() {
        super.onResume();
        GeoopApplication.onActivityResumed();

        mMyApp.setCurrentActivity(this);
        GopNotificationManager.setNotificationDelegate(this);

        AccountManager am = AccountManager.get(this);
        // Stays null if no AccountManager is returned, which the check below treats the same as
        // having no accounts.
        Account[] accounts = null;
        String accType = getString(R.string.geoop_account_type);
        if (am != null) {
            accounts = am.getAccountsByType(accType);
        }

        // Login is forced only when no account of the app's type exists and
        // checkForAccountPresence allows it; subclasses that return false skip the redirect.
        if ((accounts == null || accounts.length == 0)
                && checkForAccountPresence())
            showLogin();
        setOfflineMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        PermissionsUtilities.askForPermissions(this, this, fine, coarse);
    }

    public void openActivityOrFragment(Intent intent) {
        // Launch failures, such as no activity matching the intent, are reported to the bug
        // tracker instead of propagating to the caller.
        try {
            startActivity(intent);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Defaults to true so every activity requires an account; override to return false for screens
     * that must open without one.
     */
    public boolean checkForAccountPresence() {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events unconsumed, so normal view handling continues.
        return false;
    }

    public void setOfflineMode() {
        ViewGroup container = (ViewGroup) this
                .findViewById(android.R.id.content);
        if (GeoopApplication.isNetworkAvailable() == false) {
            // The banner is inflated once and reused, sized full width by 20 dp and pinned to the
            // bottom of the content frame.
            if (mOfflineView == null) {
                mOfflineView = View.inflate(this, R.layout.offline_view, null);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getPxFromDip(20.0F, this.getResources()));
                lp.gravity = Gravity.BOTTOM;
                mOfflineView.setLayoutParams(lp);
            }
            // Added only when it has no parent, because adding a view that already has one throws
            // IllegalStateException; repeated offline resumes therefore keep a single banner.
            if (mOfflineView.getParent() == null)
                container.addView(mOfflineView);
        } else {
            if (mOfflineView != null) {
                if (mOfflineView.getParent() != null) {
                    container.removeView(mOfflineView);
                }
            }
        }
        container.requestLayout();
    }

    @Override
    public void showPermissionGranted(String permission) {
        // Any granted permission restarts the background tracking update service so tracking can
        // use the new location access.
        BackgroundTrackingService.startUpdateStopService();
    }

    @Override
    public void showPermissionDenied(String permission, boolean isPermanentlyDenied) {

    }

    @Override
    public void showPermissionRationale(final PermissionToken token) {
        PermissionsUtilities.showRationalPermissionAlert(this,token);
    }
}
