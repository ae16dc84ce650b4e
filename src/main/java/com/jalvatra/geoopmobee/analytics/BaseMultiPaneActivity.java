package com.jalvatra.geoopmobee.analytics;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * A {@link BaseActivity} subclass that supports multiple "panes." A pane can
 * consist of a single {@link Fragment} or multiple {@link Fragment} instances.
 *
 * Subclasses should override {@link #onSubstituteFragmentForActivityLaunch} if
 * they wish to support Activity launches in multiple-pane mode.
 */
public class BaseMultiPaneActivity extends BaseActivity {

    /**
     * Encapsulates the information necessary to replace one fragment with
     * another on screen.
     */
    public class FragmentReplaceInfo {
        /**
         * The class is created through newInstance, so it needs a public no-argument constructor
         * and must be a Fragment.
         */
        private final Class<?> mFragmentClass;
        private final String mFragmentTag;
        private final int mContainerId;

        public FragmentReplaceInfo(Class<?> fragmentClass, String fragmentTag, int containerId) {
            mFragmentClass = fragmentClass;
            mFragmentTag = fragmentTag;
            mContainerId = containerId;
        }

        public Class<?> getFragmentClass() {
            return mFragmentClass;
        }

        public String getFragmentTag() {
            return mFragmentTag;
        }

        public int getContainerId() {
            return mContainerId;
        }
    }

    /**
     * Called by {@link BaseMultiPaneActivity#openActivityOrFragment} when a
     * fragment needs to be substituted for an Activity. Subclasses can
     * override this method to replace fragments for activity "launches."
     *
     * Subclasses should return an array of all {@link FragmentReplaceInfo}s
     * containing the necessary information needed to replace fragments on
     * screen. The default implementation returns null.
     */
    public FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(Intent intent) {
        return null;
    }

    /**
     * Called in {@link #openActivityOrFragment} when
     * {@link #onSubstituteFragmentForActivityLaunch} returns a non-null array.
     * Subclasses should override this method to build and set up additional
     * animations to use in place of default animations for the transaction.
     */
    public void onBeforeReplacingFragments(FragmentTransaction ft) {
    }

    /**
     * Called in {@link #openActivityOrFragment} before a
     * {@link FragmentReplaceInfo} is about to be committed. Subclasses can
     * override this method to do additional bookkeeping before the transaction
     * is committed.
     */
    public void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft,
            Fragment fragment) {
    }

    /**
     * {@inheritDoc}
     *
     * Before onSubstituteFragmentForActivityLaunch is called to switch
     * fragments, the intent's data is stored inside of each created fragment's
     * arguments with the reserved key '_uri'. It is up to each individual
     * fragment subclass to resolve this uri in its own onCreate method.
     */
    @Override
    public void openActivityOrFragment(Intent intent) {
        // A null result means no substitution, so the intent is launched as an activity through
        // super.
        FragmentReplaceInfo[] fri = onSubstituteFragmentForActivityLaunch(intent);
        if (fri != null) {
            // All new fragments in this call receive the same argument bundle.
            final Bundle args = intentToFragmentArguments(intent);
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Runs before any add, so animations set here apply to the whole transaction.
            onBeforeReplacingFragments(ft);

            try {
                for (FragmentReplaceInfo f : fri) {

                    // fragment already in view
                    if (fm.findFragmentByTag(f.getFragmentTag()) != null) {
                        continue;
                    }

                    // Creation errors are rethrown as IllegalStateException before commit, so no
                    // fragment from this call is added.
                    Fragment newFragment = (Fragment) f.getFragmentClass().newInstance();
                    newFragment.setArguments(args);
                    ft.add(f.getContainerId(), newFragment, f.getFragmentTag());
                    onBeforeCommitReplaceFragment(fm, ft, newFragment);
                }

                // One commit covers every add. It still runs when every fragment was skipped.
                ft.commit();
            } catch (InstantiationException ie) {
                throw new IllegalStateException("Error creating new fragment.", ie);
            } catch (IllegalAccessException iae) {
                throw new IllegalStateException("Error creating new fragment.", iae);
            }

            return;
        }
        super.openActivityOrFragment(intent);
    }

    /**
     * The options bundle is ignored.
     */
    public void openActivityOrFragment(Intent intent, Bundle options) {
        openActivityOrFragment(intent);
    }
}
