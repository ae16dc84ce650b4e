/*
 * Routes intents to screens by matching the intent's action and URI to a fragment or dialog class,
 * then placing the result in one of three frames or showing it as a dialog. onCreate fills the
 * matchers, sets up the action bar, registers for back-stack changes and builds the side drawer,
 * then opens either the saved intent or the launch intent. Intents that arrive while the activity
 * is paused are kept and opened in onResumeFragments. The back-stack depth decides whether the
 * home button toggles the drawer or acts as back.
 */
package com.jalvatra.geoopmobee.main.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.FragmentUriMatcher;
import com.jalvatra.geoopmobee.GpDialogFragment;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.customers.CustomerDetailsFragment;
import com.jalvatra.geoopmobee.customers.CustomersListFragment;
import com.jalvatra.geoopmobee.dialogs.DeleteDemoDataDialog;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.LogoutDialog;
import com.jalvatra.geoopmobee.drawer.DrawerFragment;
import com.jalvatra.geoopmobee.jobs.JobDetailsWorkerFragment;
import com.jalvatra.geoopmobee.jobs.JobsListFragment;
import com.jalvatra.geoopmobee.jobs.JobsRecentFragment;
import com.jalvatra.geoopmobee.jobs.schedule.JobsScheduleFragment;
import com.jalvatra.geoopmobee.me.MeFragment;
import com.jalvatra.geoopmobee.notifications.NotificationsFragment;
import com.jalvatra.geoopmobee.unavailability.view.UnavailabilityListFragment;
import com.jalvatra.geoopmobee.users.UserDetailsFragment;
import com.jalvatra.geoopmobee.users.UsersListFragment;
import com.jalvatra.geoopmobee.utils.UIUtil;

import java.util.HashMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.main_activity)
public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Keyed by intent action and filled by initMatchers; an action with no entry yields a null
     * matcher, which fails inside the try block in openActivityOrFragment and is only logged.
     */
    private HashMap<String, FragmentUriMatcher> mMatches = new HashMap<String, FragmentUriMatcher>();
    /**
     * Saved in onSaveInstanceState so onCreate can reopen the same screen after recreation.
     */
    private Intent mLastIntent;

    private ActionBarDrawerToggle mDrawerToggle;
    @InjectView(R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;
    @InjectView(R.id.left_drawer)
    private FrameLayout mDrawerContainer;
    /**
     * Set by onNewIntent while mPaused is true, then consumed once by onResumeFragments.
     */
    private Intent mOpenDelayed;
    private boolean mPaused;

    private void initializeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.ic_g_logo);
    }

    private void initializeSideMenu() {
        // After recreation the fragment manager may already hold the drawer under the "drawer"
        // tag, so it is reused instead of being added a second time.
        DrawerFragment f = (DrawerFragment) getSupportFragmentManager().findFragmentByTag("drawer");
        if (f == null) {
            f = DrawerFragment.getInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.left_drawer, f, "drawer");
            transaction.commit();
        }
        // Runs for both a new and a restored drawer fragment, so the restored one also gets the
        // current layout.
        f.setDrawerLayout(mDrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.loading_more, R.string.loading_parts) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("");
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void initMatchers() {
        FragmentUriMatcher mainMatcher = new FragmentUriMatcher();

        // Each path under the shared authority maps to one class; "logout" maps to a dialog, and
        // the others map to fragments.
        mainMatcher.addFragment("com.geoop.android.api.authority", "jobs", JobsListFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "jobs/#", JobDetailsWorkerFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "visits", JobsScheduleFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "recent_jobs", JobsRecentFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "users", UsersListFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "users/#", UserDetailsFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "clients", CustomersListFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "clients/#", CustomerDetailsFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "authentication", MeFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "notifications", NotificationsFragment.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "logout", LogoutDialog.class);
        mainMatcher.addFragment("com.geoop.android.api.authority", "unavailibility", UnavailabilityListFragment.class);
        mMatches.put(Intent.ACTION_VIEW, mainMatcher);

        // Intents with the delete-demo-data action are matched only against the "accounts" path.
        FragmentUriMatcher syncMatcher = FragmentUriMatcher.newInstance("com.geoop.android.api.authority", "accounts", DeleteDemoDataDialog.class);
        mMatches.put("com.geoop.intent.action.delete_demo_data", syncMatcher);
    }


    @Override
    public void onBackStackChanged() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // On tablets one back-stack entry still shows the drawer icon; for example, with one entry
        // a phone gives 1 <= 0, which is false, so home acts as back, while a tablet gives 1 <= 1
        // and keeps the drawer.
        int level = UIUtil.isTabletActivity(this) ? 1 : 0;
        mDrawerToggle.setDrawerIndicatorEnabled(backStackCount <= level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMatchers();
        initializeActionBar();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Must run before the intent is opened below, because committed transactions trigger
        // onBackStackChanged, and that uses mDrawerToggle.
        initializeSideMenu();

        // After recreation the last routed intent is reopened instead of the launch intent.
        if (savedInstanceState != null) {
            Intent oldIntent = savedInstanceState.getParcelable("intent");
            openActivityOrFragment(oldIntent);
        } else {
            Intent i = getIntent();
            openActivityOrFragment(i);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Committing fragment transactions after state is saved throws IllegalStateException, so
        // while paused the intent is only stored.
        if (mPaused) {
            mOpenDelayed = intent;
            super.onNewIntent(intent);
        } else {
            openActivityOrFragment(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The indicator is enabled only at the top of the stack (see onBackStackChanged);
            // there home opens or closes the drawer, and deeper down it acts as back.
            if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
                    mDrawerLayout.closeDrawer(mDrawerContainer);
                } else {
                    mDrawerLayout.openDrawer(mDrawerContainer);
                }
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the drawer layout has restored its state, so the indicator matches an open
        // or closed drawer.
        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // Cleared after opening so the same intent is not reopened on the next resume.
        if (mOpenDelayed != null) {
            openActivityOrFragment(mOpenDelayed);
            mOpenDelayed = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so it is included in the bundle that onCreate reads back.
        outState.putParcelable("intent", mLastIntent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void openActivityOrFragment(Intent intent) {

        mLastIntent = intent;


        try {
            // Any failure during routing, such as an unknown action, is caught at the end and
            // logged through Ln.e, leaving the current screen unchanged.
            FragmentUriMatcher matcher = mMatches.get(intent.getAction());
            FragmentUriMatcher.FragmentMatch match = matcher.matchIntent(intent);
            if (match != null) {
                Object f = match.getInstance();

                if (f instanceof GpFragment) {
                    GpFragment gpf = (GpFragment) f;
                    gpf.setIntent(intent);

                    // A type 1 screen pops the previous item only when it is the same class, so
                    // opening user 5 over user 3 replaces it instead of stacking; every other type
                    // pops one entry unconditionally.
                    if (gpf.getType() == 1) {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(
                                R.id.item_frame);
                        if (currentFragment != null && currentFragment.getClass().equals(gpf.getClass())) {
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    } else {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();

                    int containerId = R.id.item_frame;
                    // Type 0 clears content_frame and goes into list_frame, type 1 stays in
                    // item_frame, type 2 clears both list_frame and item_frame and goes into
                    // content_frame, and any other type goes into content_frame.
                    switch (gpf.getType()) {
                        case 0:
                            removeFragment(R.id.content_frame, transaction);

                            containerId = R.id.list_frame;
                            break;
                        case 1:

                            // The count is read after the pop above, so on a phone the first item
                            // replaces the list on screen; since this transaction joins the back
                            // stack, pressing back brings the list back.
                            if (!UIUtil.isTabletActivity(this) && getSupportFragmentManager().getBackStackEntryCount() < 1) {
                                removeFragment(R.id.list_frame, transaction);
                            }
                            break;
                        case 2:
                            removeFragment(R.id.list_frame, transaction);
                            removeFragment(R.id.item_frame, transaction);

                            containerId = R.id.content_frame;
                            break;
                        default:
                            containerId = R.id.content_frame;
                            break;

                    }
                    transaction.replace(containerId, gpf);

                    // Only type 1 screens join the back stack, so its depth counts open item
                    // screens, which onBackStackChanged compares to its level.
                    if (gpf.getType() == 1) {
                        transaction.addToBackStack("item");
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else if (f instanceof GpDialogFragment) {
                    // Dialog classes bypass the frames and the back stack and go through
                    // DialogUtils.destroyAndShow.
                    DialogUtils.destroyAndShow(getSupportFragmentManager(),
                            (GpDialogFragment) f);

                }
            } else {
                super.openActivityOrFragment(intent);
            }
        } catch (Exception e) {
            Ln.e(e);
        }

    }

    public void removeFragment(int id, FragmentTransaction transaction) {
        Fragment f = getSupportFragmentManager().findFragmentById(id);
        // A JobsScheduleFragment is never removed by this helper; any other fragment is only
        // queued on the given transaction, which the caller commits.
        if (f != null && !(f instanceof JobsScheduleFragment)) {
            transaction.remove(f);
        }
    }


}
